/*
 * Holds the resolved schema model (templates, records, extensions, traits and type aliases) and
 * answers lookup, rule-head and diagnostic queries over it. The companion hands schemas to
 * RegistryBuilder, which builds an instance from the resulting maps. At construction it
 * precomputes two views: the keys each scope accepts, used to score union record branches, and the
 * set of records that can reach themselves through property types. Simple-name indexes are built
 * lazily on first use. Error text for unknown properties combines collision data, extension
 * targeting rules and name suggestions.
 */
package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.internal.RegistryBuilder
import xdcl.eval.internal.TemplateRootNames
import xdcl.eval.internal.formatLocation
import xdcl.eval.internal.oxfordList
import xdcl.eval.internal.sortedByDeclarationSite
import xdcl.text.SourceMap

class SchemaRegistry(
    private val templatesByRootName: Map<String, List<ResolvedTemplate>>,
    private val recordsByQName: Map<QName, ResolvedRecord>,
    private val applicableExtensions: Map<ExtensibleScope, List<ResolvedExtension>>,
    private val extensionsByRootName: Map<String, List<ResolvedExtension>>,
    private val collidingByScope: Map<ExtensibleScope, Map<String, List<ResolvedExtension>>>,
    private val warnings: List<RegistryWarning>,
    private val schemaSourceMaps: Map<String, SourceMap>,
    private val traitsByQName: Map<QName, ResolvedTrait>,
    private val scopesByTrait: Map<ResolvedTrait, List<ExtensibleScope>>,
    private val typeAliasesByQName: Map<QName, ResolvedType>
) {
    /**
     * Several traits may share a last name part, so each simple name maps to a list in declaration
     * order.
     */
    private val traitsBySimpleName by lazy { traitsByQName.values.groupBy { it.qname.last } }
    private val recordsBySimpleName by lazy { recordsByQName.values.groupBy { it.qname.last } }
    // Indexes by simple name, built on first use.
    private val templatesByTypeName by lazy {
        // A template appears under its own simple type name here even when its root name is
        // shared, which is what lets knownRuleHeadNames still list it.
        templatesByRootName.values.flatten().groupBy { it.qname.last }
    }
    private val extensionsByTypeName by lazy {
        extensionsByRootName.values.flatten().groupBy { it.qname.last }
    }
    // Keys valid on each scope (declared properties plus applicable extension root names), used
    // when picking among union record branches.
    private val acceptableKeysByScope: Map<ExtensibleScope, Set<String>>

    // Records that can reach themselves through their property types.
    private val selfReferentialRecordQNames: Set<QName>

    init {
        // If one scope object occurs in more than one source list, associateWith keeps a single
        // entry, built the same way each time.
        acceptableKeysByScope = (
            templatesByRootName.values.flatten() +
            recordsByQName.values +
            extensionsByRootName.values.flatten()
        ).associateWith { scope ->
            val declared = scope.declaredProperties
            // Only extensions already found applicable to this scope add keys; colliding or
            // inapplicable ones do not.
            val exts = applicableExtensions.get(scope).orEmpty()
            buildSet(declared.size + 4) {
                for (prop in declared) add(prop.name)
                for (ext in exts) add(ext.rootName)
            }
        }
        // Record-to-record references found in each record's property types.
        val adjacency = HashMap<QName, LinkedHashSet<QName>>(recordsByQName.size)
        for ((qName, record) in recordsByQName) {
            val refs = LinkedHashSet<QName>()
            for (prop in record.properties) collectRecordRefs(prop.type, refs)
            adjacency[qName] = refs
        }
        // A record is self-referential if a walk from its direct references leads back to it.
        selfReferentialRecordQNames = buildSet {
            // Each record gets its own depth-first walk with a fresh seen set. For example, with
            // A→B and B→A, the walk from A pops B, pushes A, then pops A and marks A. A record
            // whose property types name it directly is caught on the first pop.
            for (start in recordsByQName.keys) {
                val seen = HashSet<QName>()
                val stack = ArrayDeque<QName>(adjacency[start].orEmpty())
                var reachesSelf = false
                while (stack.isNotEmpty()) {
                    val n = stack.removeLast()
                    if (n == start) { reachesSelf = true; break }
                    // The seen set stops the walk from looping on cycles that do not pass through
                    // start.
                    if (seen.add(n)) stack.addAll(adjacency[n].orEmpty())
                }
                if (reachesSelf) add(start)
            }
        }
    }

    /**
     * Descends only through lists, map keys and values, and union branches. Refinements,
     * templates, extensions, primitives and default rules end the walk, so a record reached only
     * through them does not count as a reference.
     */
    private fun collectRecordRefs(type: ResolvedType, out: MutableSet<QName>) {
        when (type) {
            is ResolvedRecord -> out.add(type.qname)
            is ResolvedList -> collectRecordRefs(type.element, out)
            is ResolvedMap -> {
                collectRecordRefs(type.key, out)
                collectRecordRefs(type.value, out)
            }
            is ResolvedUnion -> type.branches.forEach { collectRecordRefs(it, out) }
            is ResolvedRefinement,
            is ResolvedPrimitive,
            is ResolvedTemplate,
            is ResolvedExtension,
            ResolvedDefaultRule -> Unit
        }
    }

    /**
     * Reads the set precomputed in init, so each call is a single lookup.
     */
    fun isSelfReferentialRecord(record: ResolvedRecord): Boolean = record.qname in selfReferentialRecordQNames

    /**
     * Returns null both when no template has this root name and when two or more share it.
     */
    fun resolveTemplate(rootName: String): ResolvedTemplate? =
        templatesByRootName[rootName]?.singleOrNull()

    fun templatesWithRootName(rootName: String): List<ResolvedTemplate> =
        templatesByRootName[rootName].orEmpty()

    // Matches a dotted head against the declarations' qualified names: the last part is the
    // root name, the leading parts must equal the declaration's package.
    fun templatesAtTopLevel(parts: List<String>): List<ResolvedTemplate> {
        // Throws if parts is empty, so callers must pass at least one part.
        val declarers = templatesWithRootName(parts[parts.size - 1])
        if (parts.size == 1) return declarers
        val pkg = parts.subList(0, parts.size - 1)
        // For parts ["a","b","Foo"], this keeps templates with root name Foo whose qualified name
        // has exactly three parts starting with a and b.
        return declarers.filter { it.qname.parts.size == parts.size && it.qname.parts.subList(0, pkg.size) == pkg }
    }

    // A dotted head is resolved by its parts, a plain one by its root name.
    fun templateAtTopLevel(text: String): ResolvedTemplate? {
        if (!text.contains('.')) return resolveTemplate(text)
        // More than one match is treated as no match.
        return templatesAtTopLevel(text.split('.')).singleOrNull()
    }

    // The rule-head spelling of a template, given the templates sharing its root name.
    fun qualifiedRootNameOf(template: ResolvedTemplate): String? =
        TemplateRootNames.spellingOf(template, templatesWithRootName(template.rootName))

    /**
     * Returns the first property, in the body's order, whose schema type is a list of default
     * rules. Properties the template does not declare are skipped, and an ambiguous or unknown
     * sole name yields null.
     */
    fun defaultRuleProperty(body: NamedBlock, host: ResolvedTemplate? = null): PropertyAssignment? {
        // Without a host, the template comes from the block's sole name; a block without one has none.
        val template = host ?: body.soleName?.let {
            if (it.isQualified) templatesAtTopLevel(it.parts.map { part -> part.name })
                .singleOrNull()
            else resolveTemplate(it.last.name)
        } ?: return null
        for (prop in body.properties) {
            val schemaProp = template.rootProperties.find { it.name == prop.name.name } ?: continue
            if (schemaProp.type is ResolvedList && schemaProp.type.element == ResolvedDefaultRule) {
                return prop
            }
        }
        return null
    }

    // Same scan as defaultRuleProperty(), for a map property whose values are default rules.
    fun prefabRuleProperty(body: NamedBlock, host: ResolvedTemplate? = null): PropertyAssignment? {
        val template = host ?: body.soleName?.let {
            if (it.isQualified) templatesAtTopLevel(it.parts.map { part -> part.name })
                .singleOrNull()
            else resolveTemplate(it.last.name)
        } ?: return null
        for (prop in body.properties) {
            val schemaProp = template.rootProperties.find { it.name == prop.name.name } ?: continue
            // Only a map's value type is checked. The key type plays no part in the match.
            if (schemaProp.type is ResolvedMap && schemaProp.type.value == ResolvedDefaultRule) {
                return prop
            }
        }
        return null
    }

    // Finds the first property on the body's template whose declared type satisfies `matches`.
    private inline fun ruleProperty(
        body: NamedBlock,
        host: ResolvedTemplate?,
        matches: (ResolvedType) -> Boolean
    ): PropertyAssignment? {
        val template = host ?: body.soleName?.let {
            if (it.isQualified) templatesAtTopLevel(it.parts.map { part -> part.name })
                .singleOrNull()
            else resolveTemplate(it.last.name)
        } ?: return null
        for (prop in body.properties) {
            val schemaProp = template.rootProperties.find { it.name == prop.name.name } ?: continue
            if (matches(schemaProp.type)) return prop
        }
        return null
    }

    /**
     * An exact key lookup. Unlike the template and extension lookups below, it does not go through
     * a simple-name index.
     */
    fun resolveRecord(qname: QName): ResolvedRecord? =
        recordsByQName[qname]

    // Matches by qualified-name equality.
    fun resolveTemplateByQName(qname: QName): ResolvedTemplate? =
        templatesWithSimpleName(qname.last).firstOrNull { it.qname == qname }

    fun resolveExtensionByQName(qname: QName): ResolvedExtension? =
        extensionsWithSimpleName(qname.last).firstOrNull { it.qname == qname }

    fun resolveTrait(qname: QName): ResolvedTrait? = traitsByQName[qname]

    fun knownTemplateRootNames(): List<String> =
        templatesByRootName.keys.sorted()

    /**
     * Sorted by root name, with the qualified-name string breaking ties among templates that share
     * one.
     */
    fun allTemplates(): List<ResolvedTemplate> =
        templatesByRootName.values.flatten()
            .sortedWith(compareBy({ it.rootName }, { it.qname.toString() }))

    /**
     * distinct drops an extension that shows up in more than one root-name list.
     */
    fun allExtensions(): List<ResolvedExtension> =
        extensionsByRootName.values.flatten().distinct()
            .sortedBy { it.qname.toString() }

    fun allTraits(): List<ResolvedTrait> =
        traitsByQName.values.sortedBy { it.qname.toString() }

    fun allRecords(): List<ResolvedRecord> =
        recordsByQName.values.sortedBy { it.qname.toString() }

    fun typeAliases(): Map<QName, ResolvedType> = typeAliasesByQName

    fun extensionsFor(scope: ExtensibleScope): List<ResolvedExtension> =
        applicableExtensions.get(scope).orEmpty()

    // Picks the record branch that accepts every key and accepts the most of them; a tie for
    // the best score yields null.
    fun selectUniqueBestRecordBranch(union: ResolvedUnion, configKeys: Set<String>): ResolvedRecord? {
        var best: ResolvedRecord? = null
        // Starting at -1 lets a branch scoring 0 (empty configKeys) still become best.
        var bestScore = -1
        var tied = false
        for (i in union.branches.indices) {
            val branch = union.branches[i]
            if (branch !is ResolvedRecord) continue
            val keys = acceptableKeysByScope[branch] ?: continue
            if (!keys.containsAll(configKeys)) continue
            val score = configKeys.count { it in keys }
            if (score > bestScore) {
                best = branch
                bestScore = score
                tied = false
            } else if (score == bestScore) {
                tied = true
            }
        }
        return if (tied) null else best
    }

    /**
     * False when the record has no key set at all, even for empty configKeys.
     */
    fun recordBranchAcceptsKeys(configKeys: Set<String>, record: ResolvedRecord): Boolean =
        acceptableKeysByScope[record]?.containsAll(configKeys) == true

    // The number of configKeys the record accepts; 0 for a record without a key set.
    fun recordBranchScore(configKeys: Set<String>, record: ResolvedRecord): Int =
        acceptableKeysByScope[record]?.let { acceptable -> configKeys.count { it in acceptable } } ?: 0

    fun findExtensionsByRootName(rootName: String): List<ResolvedExtension> =
        extensionsByRootName[rootName].orEmpty()

    fun templatesWithSimpleName(name: String): List<ResolvedTemplate> =
        templatesByTypeName[name].orEmpty()

    fun extensionsWithSimpleName(name: String): List<ResolvedExtension> =
        extensionsByTypeName[name].orEmpty()

    fun traitsWithSimpleName(name: String): List<ResolvedTrait> = traitsBySimpleName[name].orEmpty()

    // Traits usable as rule-head names: those not restricted to quotation use.
    fun ruleHeadTraitsWithSimpleName(name: String): List<ResolvedTrait> =
        traitsWithSimpleName(name).filterNot { it.isQuotationOnly }

    fun scopesWithTrait(trait: ResolvedTrait): List<ExtensibleScope> =
        scopesByTrait[trait].orEmpty()

    fun recordsWithSimpleName(name: String): List<ResolvedRecord> = recordsBySimpleName[name].orEmpty()

    fun knownTraitNames(): List<String> =
        traitsBySimpleName.keys.sorted()

    /**
     * Shared template root names are left out, because resolveTemplate cannot pick one declarer
     * for them.
     */
    fun knownRuleHeadNames(): List<String> =
        // Template root names count only where a single template declares them.
        (unsharedTemplateRootNames() + templatesByTypeName.keys +
            extensionsByRootName.keys + extensionsByTypeName.keys +
            ruleHeadTraitNames() + recordsBySimpleName.keys).distinct().sorted()

    // Root names declared by exactly one template.
    private fun unsharedTemplateRootNames(): List<String> =
        templatesByRootName.mapNotNull { (rootName, declarers) -> rootName.takeIf { declarers.size == 1 } }

    // Trait names with at least one trait usable as a rule head.
    private fun ruleHeadTraitNames(): List<String> =
        traitsBySimpleName.keys.filter { ruleHeadTraitsWithSimpleName(it).isNotEmpty() }

    // Like knownRuleHeadNames(), without trait names.
    fun knownConcreteRuleHeadNames(): List<String> =
        (unsharedTemplateRootNames() + templatesByTypeName.keys + extensionsByRootName.keys +
            extensionsByTypeName.keys +
            recordsBySimpleName.keys).distinct().sorted()

    fun knownExtensionRootNames(): List<String> =
        extensionsByRootName.keys.sorted()

    /**
     * Null, rather than an empty list, means this scope has no collision recorded for the root
     * name.
     */
    fun findCollidingExtensions(scope: ExtensibleScope, rootName: String): List<ResolvedExtension>? =
        collidingByScope[scope]?.get(rootName)

    fun warnings(): List<RegistryWarning> = warnings

    fun schemaSourceMaps(): Map<String, SourceMap> = schemaSourceMaps

    fun unknownPropertyMessage(
        name: String,
        recordType: ResolvedType,
        extraCandidates: List<String> = emptyList()
    ): String {
        // Non-scope types give the bare message. A collision on this scope takes precedence over
        // any suggestion or applicability reason.
        if (recordType !is ExtensibleScope) return "unknown property '$name'"
        findCollidingExtensions(recordType, name)?.let { return collisionMessage(name, it) }
        val candidates = findExtensionsByRootName(name)
        // Only when no extension anywhere uses this root name is a did-you-mean suffix added. The
        // suffix comes from the same rules as unknownPropertySuggestions.
        if (candidates.isEmpty()) return "unknown property '$name'" +
            DidYouMean.formatSuffix(unknownPropertySuggestions(name, recordType, extraCandidates)).orEmpty()
        // Extensions with this root name exist, but none applies to this scope.
        val reasons = candidates.joinToString("; ") { applicabilityFailureReason(it, recordType) }
        return "unknown property '$name'; $reasons"
    }

    fun unknownPropertySuggestions(
        name: String,
        recordType: ResolvedType,
        extraCandidates: List<String> = emptyList()
    ): List<String> {
        // These early returns mirror unknownPropertyMessage's branches, so suggestions exist only
        // where that message would show them.
        if (recordType !is ExtensibleScope) return emptyList()
        if (findCollidingExtensions(recordType, name) != null) return emptyList()
        if (findExtensionsByRootName(name).isNotEmpty()) return emptyList()
        // Candidates: declared properties, applicable extension root names, then the caller's extras.
        return DidYouMean.suggestNames(
            name,
            recordType.declaredProperties.map { it.name } +
                extensionsFor(recordType).map { it.rootName } +
                extraCandidates
        )
    }

    /**
     * Null means the extension is already listed as applicable to the scope. Otherwise the reason
     * text is built by applicabilityFailureReason.
     */
    fun extensionApplicabilityError(ext: ResolvedExtension, scope: ExtensibleScope): String? =
        if (ext in extensionsFor(scope)) null else applicabilityFailureReason(ext, scope)

    /**
     * Orders extensions by declaration site before listing them. The message says both for exactly
     * two declarers and all otherwise, each named with its simple name and source location.
     */
    private fun collisionMessage(rootName: String, colliding: List<ResolvedExtension>): String {
        val sorted = sortedByDeclarationSite(colliding)
        val quantifier = if (sorted.size == 2) "both" else "all"
        return buildString {
            append("extension '")
            append(rootName)
            append("' is invalid: ")
            val parts = sorted.map { buildString {
                append("'")
                append(it.qname.last)
                append("' (at ")
                append(formatLocation(it, schemaSourceMaps))
                append(")")
            }}
            append(oxfordList(parts))
            append(" ")
            append(quantifier)
            append(" declare this root name")
        }
    }

    fun applicabilityFailureReason(ext: ResolvedExtension, scope: ExtensibleScope): String = buildString {
        // A closed scope rejects every extension, so this check comes before traits or target
        // scopes are looked at.
        if (scope.closed) {
            append("extension '")
            append(ext.qname.last)
            append("' cannot be activated on closed ")
            append(scope.kindLabel)
            append(" '")
            append(scope.qname.last)
            append("'")
            return@buildString
        }
        // The set difference leaves only the target traits the scope lacks. An extension with no
        // target scopes matches any scope.
        val missingTraits = ext.targetTraits - scope.traits
        val scopeMatches = ext.targetScopes.isEmpty() || ext.targetScopes.contains(scope)

        // A scope mismatch and missing traits are reported together when both apply; otherwise
        // only the one that fails is named.
        when {
            missingTraits.isNotEmpty() && !scopeMatches -> {
                val traitWord = if (missingTraits.size == 1) "trait" else "traits"
                append("extension '")
                append(ext.qname.last)
                append("' is only applicable to ")
                append(formatTargetScopes(ext))
                append(" and requires ")
                append(traitWord)
                append(" ")
                append(formatNameSet(missingTraits.map { it.qname.last }))
            }
            missingTraits.isNotEmpty() -> {
                val traitWord = if (missingTraits.size == 1) "trait" else "traits"
                append("extension '")
                append(ext.qname.last)
                append("' requires ")
                append(traitWord)
                append(" ")
                append(formatNameSet(missingTraits.map { it.qname.last }))
                append(" which ")
                append(scope.kindLabel)
                append(" '")
                append(scope.qname.last)
                append("' does not declare")
            }
            !scopeMatches -> {
                append("extension '")
                append(ext.qname.last)
                append("' is only applicable to ")
                append(formatTargetScopes(ext))
            }
            else -> {
                // Fallback if the extension is applicable
                append("extension '")
                append(ext.qname.last)
                append("' should be applicable")
            }
        }
    }

    /**
     * Lists templates, then records, then extensions, one group per kind that is present. That
     * gives at most three groups, which explains the initial capacity.
     */
    private fun formatTargetScopes(ext: ResolvedExtension): String {
        val groups = ArrayList<String>(3)
        formatTargetScopesGroup(groups, ext.targetScopes.filterIsInstance<ResolvedTemplate>())
        formatTargetScopesGroup(groups, ext.targetScopes.filterIsInstance<ResolvedRecord>())
        formatTargetScopesGroup(groups, ext.targetScopes.filterIsInstance<ResolvedExtension>())
        return oxfordList(groups)
    }

    private fun formatNameSet(names: Collection<String>): String =
        names.joinToString(", ") { "'$it'" }

    private fun formatTargetScopesGroup(groups: ArrayList<String>, scopes: List<ExtensibleScope>) {
        // Each group is labelled with its first member's kindLabel, followed by the quoted simple
        // names of all its members.
        if (scopes.isNotEmpty()) groups.add("${scopes[0].kindLabel} ${formatNameSet(scopes.map { it.qname.last })}")
    }

    companion object {
        /**
         * Parses and builds from raw named schemas.
         */
        fun build(schemas: List<NamedSchema>): RegistryBuildResult =
            RegistryBuilder(schemas).build()

        // Builds from already parsed schemas.
        fun buildFromParsed(schemas: List<ParsedNamedSchema>): RegistryBuildResult =
            RegistryBuilder(preParsed = schemas).build()
    }
}
