/*
 * Reads default rules against the schema registry in two steps that must run in order. `head`
 * turns a rule head into a RuleHead (its scope key, the scopes it applies to and the properties it
 * may set). `body` then uses that RuleHead to read each property of the block into a Fact. Record
 * blocks, union record branches and extension activations are read by recursing into `body` with a
 * narrower RuleHead. Their facts nest under the parent fact. Values and container descriptors come
 * from one evaluator. Every error lands in the shared `errors` list, which this class never
 * clears.
 */
package xdcl.defaults

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.headText
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListDescriptor
import xdcl.eval.MapDescriptor
import xdcl.eval.QName
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.TraitMembers
import xdcl.eval.declaredProperties
import xdcl.eval.internal.EvaluatorImpl
import xdcl.eval.recordBranchNamed

/** What a rule head names: its scope key, the scopes it applies to and the properties it may set. */
internal class RuleHead(
    val key: ScopeKey,
    val scopes: List<ExtensibleScope>,
    val properties: List<ResolvedProperty>,
)

/** One property a rule body sets, located at its name. Nested facts apply one step further down. */
internal sealed interface Fact {
    /**
     * Composition.cells groups placements by path and this name, so two facts with the same name
     * at one path compete for one cell.
     */
    val name: String
    val loc: Int
    val endLoc: Int
}

internal class ValueFact(override val name: String, val value: EffectiveValue, override val loc: Int, override val endLoc: Int) : Fact

/**
 * Either `scalar` is set, `branch` is its type and `nested` is empty, or `scalar` is null and
 * `branch` is a record whose properties `nested` holds.
 */
internal class UnionFact(
    override val name: String, val scalar: EffectiveValue?, val branch: ResolvedType, val nested: List<Fact>,
    override val loc: Int, override val endLoc: Int,
) : Fact

internal class RecordFact(
    override val name: String, val record: ResolvedRecord, val nested: List<Fact>, override val loc: Int, override val endLoc: Int,
) : Fact

/**
 * Lists and maps keep a descriptor rather than a value, so that the composer can fold their steps
 * in authority order.
 */
internal class ListFact(
    override val name: String, val descriptor: ListDescriptor, val type: ResolvedList, override val loc: Int, override val endLoc: Int,
) : Fact

internal class MapFact(
    override val name: String, val descriptor: MapDescriptor, val type: ResolvedMap, override val loc: Int, override val endLoc: Int,
) : Fact

/**
 * An extension activated by a block, with `nested` holding the facts set inside the extension.
 */
internal class ActivationFact(
    override val name: String, val ext: ResolvedExtension, val nested: List<Fact>, override val loc: Int, override val endLoc: Int,
) : Fact

/**
 * Reads default rules against the registry: resolves a rule's head to its scope and evaluates its
 * body, value by value, through the evaluator as a [xdcl.eval.BodyEvaluator]. Errors collect in
 * [errors] under the document name `config`; the caller attributes them.
 */
internal class RuleReader(private val registry: SchemaRegistry) {
    /**
     * The evaluator has an empty config file; it only evaluates standalone values and extracts
     * list and map descriptors.
     */
    private val evaluator = EvaluatorImpl(registry, ConfigFile(emptyList()))
    /**
     * Errors pile up over every head and body call until the caller clears them.
     */
    val errors = ArrayList<EvalError>()

    /** The scope [head] names, or null after reporting an unknown head with the registry's suggestions. */
    fun head(head: List<QualifiedName>, loc: Int, endLoc: Int, report: Boolean = true): RuleHead? {
        // With several names, the head is a trait conjunction, and any name that is not a trait
        // makes the whole head unknown.
        if (head.size > 1) {
            // `A & B` names the scopes carrying every one of the traits.
            val traits = head.map { trait(it) ?: return unknown(it.text, it.loc, it.endLoc, report) }
            // For example, traits carried by {x, y} and {y, z} give scope {y}; an empty
            // intersection gives a head with no scopes rather than an error.
            val scopes = traits.map { registry.scopesWithTrait(it).toSet() }.reduce { a, b -> a intersect b }.toList()
            // Properties are the union over the traits, deduplicated by name, so the first trait's
            // declaration wins.
            return RuleHead(ScopeKey.Trait(TraitMembers.of(traits.map { it.qname })), scopes, traits.flatMap { it.properties }.distinctBy { it.name })
        }
        val name = head.single()
        val parts = name.parts.map { it.name }
        // Each lookup must be unique (singleOrNull), so an ambiguous name falls through to the
        // next lookup; the simple-name fallback applies only to unqualified names.
        val template = (if (name.isQualified) registry.templatesAtTopLevel(parts) else registry.templatesWithRootName(name.last.name)).singleOrNull()
            ?: registry.resolveTemplateByQName(QName(parts))
            ?: registry.templatesWithSimpleName(name.last.name).singleOrNull()?.takeUnless { name.isQualified }
        // Templates are tried before extensions, traits and records, so a name matching several
        // kinds resolves as a template.
        if (template != null) return scopeHead(ScopeKey.Template(template.rootName), template)
        val ext = registry.resolveExtensionByQName(QName(parts))
            ?: (registry.findExtensionsByRootName(name.last.name).singleOrNull() ?: registry.extensionsWithSimpleName(name.last.name).singleOrNull())
                ?.takeUnless { name.isQualified }
        if (ext != null) return scopeHead(ScopeKey.Extension(ext.rootName), ext)
        // A single trait applies to every scope that carries it.
        trait(name)?.let { t ->
            return RuleHead(ScopeKey.Trait(TraitMembers.of(t.qname)), registry.scopesWithTrait(t), t.properties)
        }
        val record = registry.resolveRecord(QName(parts)) ?: registry.recordsWithSimpleName(name.last.name).singleOrNull()?.takeUnless { name.isQualified }
        if (record != null) return scopeHead(ScopeKey.Record(record.qname), record)
        return unknown(head.headText(), loc, endLoc, report)
    }

    private fun scopeHead(key: ScopeKey, scope: ExtensibleScope) = RuleHead(key, listOf(scope), scope.declaredProperties)

    private fun trait(name: QualifiedName): ResolvedTrait? =
        if (name.isQualified) registry.resolveTrait(QName(name.parts.map { it.name }))
        else registry.ruleHeadTraitsWithSimpleName(name.last.name).singleOrNull()

    private fun unknown(text: String, loc: Int, endLoc: Int, report: Boolean): RuleHead? {
        // With `report` false, a miss returns null silently, so callers can probe whether a head
        // names any scope.
        if (!report) return null
        val suggestions = DidYouMean.suggestNames(text, registry.knownRuleHeadNames())
        // The suggestion code and data are attached only when suggestions exist.
        errors += EvalError(
            loc, "config", "unknown rule head '$text'; a rule names a template, extension, trait or record" +
                (DidYouMean.formatSuffix(suggestions) ?: ""),
            endLoc, if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
        )
        return null
    }

    /** The facts [block] sets on [head]'s scopes; a value that fails is reported and left out. */
    fun body(block: Block, head: RuleHead): List<Fact> {
        val facts = ArrayList<Fact>()
        for (a in block.properties) {
            val name = a.name.name
            // Declared properties are matched first; only a name that matches none is tried as an
            // extension.
            val rp = head.properties.firstOrNull { it.name == name }
            val fact = if (rp != null) propertyFact(name, a.value, rp.type, a.loc, a.endLoc) else {
                // An extension applies only when it applies to every scope the head names.
                val ext = head.scopes.firstOrNull()?.let { s -> registry.extensionsFor(s).firstOrNull { it.rootName == name } }
                    ?.takeIf { e -> head.scopes.all { e in registry.extensionsFor(it) } }
                val value = a.value
                when {
                    ext != null && value is AnonymousBlock ->
                        ActivationFact(name, ext, body(value, RuleHead(ScopeKey.Extension(ext.rootName), listOf(ext), ext.rootProperties)), a.loc, a.endLoc)
                    ext != null -> {
                        // An extension named with a plain value is reported at the value, and no
                        // fact is produced.
                        errors += EvalError(value.loc, "config", "extension '$name' must be activated with a '{ ... }' block", value.endLoc)
                        null
                    }
                    else -> {
                        val scope = head.scopes.singleOrNull()
                        // Only a single scope gets the registry's message; with several scopes or
                        // none, the message is generic.
                        val message = if (scope != null) registry.unknownPropertyMessage(name, scope as ResolvedType) else "unknown property '$name'"
                        errors += EvalError(a.name.loc, "config", message, a.name.endLoc)
                        null
                    }
                }
            }
            // A failed value is dropped while the rest are kept in source order, and the composer
            // numbers placements by that order.
            if (fact != null) facts += fact
        }
        // The evaluator's errors are drained after every body, nested ones included, so each error
        // is collected once.
        errors += evaluator.takeErrors()
        return facts
    }

    private fun propertyFact(name: String, value: xdcl.data.ast.Value, type: ResolvedType, loc: Int, endLoc: Int): Fact? = when {
        // A descriptor that cannot be extracted yields null, which drops the property.
        type is ResolvedList -> evaluator.extractListDescriptor(value, type)?.let { ListFact(name, it, type, loc, endLoc) }
        type is ResolvedMap -> evaluator.extractMapDescriptor(value, type)?.let { MapFact(name, it, type, loc, endLoc) }
        // A record block sets the record's own properties one step further down.
        type is ResolvedRecord && value is AnonymousBlock ->
            RecordFact(name, type, body(value, RuleHead(ScopeKey.Record(type.qname), listOf(type), type.properties)), loc, endLoc)
        type is ResolvedUnion && value is Block -> {
            // A named block picks its branch by its sole name, while an anonymous block picks the
            // unique best record branch for its property names.
            val branch = (value as? NamedBlock)?.soleName?.let { type.recordBranchNamed(it) }
                ?: (value as? AnonymousBlock)?.let { b -> registry.selectUniqueBestRecordBranch(type, b.properties.map { it.name.name }.toSet()) }
            // When no branch is found, the whole block is evaluated as a union value and the
            // fact's branch becomes that value's type.
            if (branch == null) evaluator.evaluateStandalone(value, type)?.let { UnionFact(name, it, it.type, emptyList(), loc, endLoc) }
            else UnionFact(name, null, branch, body(value, RuleHead(ScopeKey.Record(branch.qname), listOf(branch), branch.properties)), loc, endLoc)
        }
        // A union written without a block is evaluated as a standalone value.
        type is ResolvedUnion -> evaluator.evaluateStandalone(value, type)?.let { UnionFact(name, it, it.type, emptyList(), loc, endLoc) }
        else -> evaluator.evaluateStandalone(value, type)?.let { ValueFact(name, it, loc, endLoc) }
    }
}
