package xdcl.eval

import xdcl.eval.internal.oxfordList
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts
import xdcl.text.DocReferenceSite
import xdcl.text.SourceMap
import xdcl.text.findDocReferenceSites

/** The kind of declaration a doc reference names; every kind but [TransparentAlias] has a generated type. */
public enum class DocDeclKind { Record, Trait, Template, Extension, Union, Refinement, TransparentAlias }

/** What a doc reference names. */
public sealed interface DocTarget {
    /** A declaration. */
    public data class Decl(public val qname: QName, public val kind: DocDeclKind) : DocTarget

    /** A property, named through its owner. */
    public data class Property(
        public val ownerQName: QName,
        public val ownerKind: DocDeclKind,
        public val name: String,
        public val type: ResolvedType,
    ) : DocTarget

    /** A branch of a union, named through the union. */
    public data class Branch(public val unionQName: QName, public val branchType: ResolvedType) : DocTarget
}

/** The outcome of resolving one doc reference. */
public sealed interface DocResolution {
    /** Exactly one declaration, property or union branch answers the name. */
    public data class Resolved(public val target: DocTarget) : DocResolution

    /** Nothing answers the name. */
    public data object Unresolved : DocResolution

    /** Several things answer the name. */
    public data class Ambiguous(public val targets: List<DocTarget>) : DocResolution
}

/**
 * What a doc reference is resolved against: the package and imports of the file the doc comment is in,
 * and the declaration it documents (or whose property it documents), whose properties may be named bare.
 */
public data class DocScope(
    public val packageParts: List<String>,
    public val imports: List<List<String>>,
    public val enclosingDecl: QName?,
) {
    public companion object {
        /** The scope of a doc comment in [file] on [enclosingDecl] or one of its properties. */
        public fun of(file: SchemaFile, enclosingDecl: QName?): DocScope =
            DocScope(file.packageParts, file.imports.map { imp -> imp.name.parts.map { it.name } }.distinct(), enclosingDecl)
    }
}

/**
 * Resolves the references written in schema doc comments (`[Name]`, `[text][Name]`) against [registry].
 * Names resolve as type references do: a simple name in the own package, else in the imports; a qualified
 * name as written. A property is named through its owner (or bare, in its owner's docs), a union branch
 * through its union.
 *
 * @param files the parsed schemas the registry was built from. Only they tell which aliases are transparent
 *   (written as neither a union nor a refinement), because the registry stores `type A = B` with B a union as
 *   a union named A; without them an alias is classified by its registry type.
 */
public class XdslDocResolver(private val registry: SchemaRegistry, files: List<SchemaFile> = emptyList()) {
    // Each alias's written type and the scope its names resolve in.
    private val writtenAliases: Map<QName, Pair<TypeExpr, DocScope>> = buildMap {
        for (file in files) {
            val scope = DocScope.of(file, null)
            for (decl in file.decls) {
                if (decl is TypeAliasDecl) put(QName(file.packageParts + decl.name.name), decl.type to scope)
            }
        }
    }

    /**
     * One warning per reference in [file]'s doc comments that resolves to nothing
     * ([DiagnosticCodes.W_DOC_UNRESOLVED_REFERENCE]) or to several things
     * ([DiagnosticCodes.W_DOC_AMBIGUOUS_REFERENCE]), located at the reference in the document. The
     * locations are offsets; callers resolve them with [sourceMap].
     */
    public fun warningsFor(documentName: String, file: SchemaFile, sourceMap: SourceMap): List<RegistryWarning> {
        val warnings = ArrayList<RegistryWarning>()
        fun check(docs: List<DocComment>, scope: DocScope) {
            for (doc in docs) for (site in findDocReferenceSites(doc.text)) {
                val (code, message) = when (val r = resolve(site, scope)) {
                    is DocResolution.Resolved -> continue
                    DocResolution.Unresolved -> DiagnosticCodes.W_DOC_UNRESOLVED_REFERENCE to
                        "doc reference '${site.name}' names no declaration, property or union branch"
                    is DocResolution.Ambiguous -> DiagnosticCodes.W_DOC_AMBIGUOUS_REFERENCE to
                        "doc reference '${site.name}' is ambiguous: it names ${oxfordList(r.targets.map { "'${it.label()}'" })}"
                }
                warnings += RegistryWarning(doc.loc + site.start, documentName, message, doc.loc + site.end, code)
            }
        }
        for (decl in file.decls) {
            val scope = DocScope.of(file, QName(file.packageParts + decl.name.name))
            check(decl.docs, scope)
            val properties: List<PropertyDecl> = when (decl) {
                is RecordDecl -> decl.properties
                is TraitDecl -> decl.properties
                is TemplateDecl -> decl.root.properties
                is ExtensionDecl -> decl.root.properties
                is TypeAliasDecl -> emptyList()
            }
            for (p in properties) check(p.docs, scope)
        }
        return warnings
    }

    /** Resolves [site]'s name in [scope]: [DocResolution.Resolved] when exactly one thing answers it. */
    public fun resolve(site: DocReferenceSite, scope: DocScope): DocResolution {
        val parts = site.name.split('.')
        val targets = declsNamed(parts, scope).map { DocTarget.Decl(it, kindOf(it)) } +
            if (parts.size > 1) declsNamed(parts.dropLast(1), scope).flatMap { membersOf(it, parts.last(), true) }
            else scope.enclosingDecl?.let { membersOf(it, parts[0], false) }.orEmpty()
        val distinct = targets.distinct()
        return when (distinct.size) {
            0 -> DocResolution.Unresolved
            1 -> DocResolution.Resolved(distinct[0])
            else -> DocResolution.Ambiguous(distinct)
        }
    }

    // The declarations a name denotes, as a type reference would: a qualified name as written; a simple one in
    // the own package, which wins, else in every import declaring it.
    private fun declsNamed(parts: List<String>, scope: DocScope): List<QName> {
        if (parts.size > 1) return listOfNotNull(QName(parts).takeIf { exists(it) })
        val own = QName(scope.packageParts + parts[0])
        if (exists(own)) return listOf(own)
        return scope.imports.map { QName(it + parts[0]) }.filter { exists(it) }
    }

    private fun exists(qname: QName): Boolean =
        registry.resolveRecord(qname) != null || registry.resolveTrait(qname) != null ||
            registry.resolveTemplateByQName(qname) != null || registry.resolveExtensionByQName(qname) != null ||
            qname in registry.typeAliases()

    private fun kindOf(qname: QName): DocDeclKind = when {
        registry.resolveRecord(qname) != null -> DocDeclKind.Record
        registry.resolveTrait(qname) != null -> DocDeclKind.Trait
        registry.resolveTemplateByQName(qname) != null -> DocDeclKind.Template
        registry.resolveExtensionByQName(qname) != null -> DocDeclKind.Extension
        // An alias generates a type exactly when its written type is a union or a refinement.
        else -> when (writtenAliases[qname]?.first ?: registry.typeAliases()[qname]) {
            is UnionType, is ResolvedUnion -> DocDeclKind.Union
            is RefinedType, is ResolvedRefinement -> DocDeclKind.Refinement
            else -> DocDeclKind.TransparentAlias
        }
    }

    // The properties of [owner] called [name] and, when [branches], its union branches of that name.
    private fun membersOf(owner: QName, name: String, branches: Boolean): List<DocTarget> {
        fun props(q: QName, kind: DocDeclKind, ps: List<ResolvedProperty>) =
            ps.filter { it.name == name }.map { DocTarget.Property(q, kind, name, it.type) }
        registry.resolveRecord(owner)?.let { return props(owner, DocDeclKind.Record, it.properties) }
        registry.resolveTrait(owner)?.let { return props(owner, DocDeclKind.Trait, it.properties) }
        registry.resolveTemplateByQName(owner)?.let { return props(owner, DocDeclKind.Template, it.rootProperties) }
        registry.resolveExtensionByQName(owner)?.let { return props(owner, DocDeclKind.Extension, it.rootProperties) }
        return when (val aliased = registry.typeAliases()[owner]) {
            // The record's own generated type owns the property, not the alias.
            is ResolvedRecord -> props(aliased.qname, DocDeclKind.Record, aliased.properties)
            is ResolvedUnion -> if (!branches) emptyList() else aliased.branches
                .filter { docNameOf(it) == name }.map { DocTarget.Branch(generatingUnion(owner), it) }
            else -> emptyList()
        }
    }

    // Follows transparent aliases from [qname] to the union alias whose type is generated.
    private fun generatingUnion(qname: QName): QName {
        var current = qname
        while (true) {
            val (type, scope) = writtenAliases[current] ?: return current
            if (type !is TypeRef) return current
            current = declsNamed(type.name.parts.map { it.name }, scope).singleOrNull() ?: return current
        }
    }

    // The name a doc reference uses for a branch: its label, else the primitive kind or the shape.
    private fun docNameOf(branch: ResolvedType): String? = branchName(branch) ?: when (branch) {
        is ResolvedPrimitive -> branch.kind.name
        // An unnamed refinement takes its base's slot, at most one per primitive kind.
        is ResolvedRefinement -> branch.base.kind.name
        is ResolvedList -> "List"
        is ResolvedMap -> "Map"
        else -> null
    }

    private fun DocTarget.label(): String = when (this) {
        is DocTarget.Decl -> qname.toString()
        is DocTarget.Property -> "$ownerQName.$name"
        is DocTarget.Branch -> "$unionQName.${docNameOf(branchType)}"
    }

    public companion object {
        /**
         * The label of a named union branch: a record's or a refinement alias's simple name. The generator
         * names the branch's wrapper from it, and doc references name the branch by it. Null for primitive,
         * list and map branches (their wrappers have fixed names) and for a refinement written in the union.
         */
        public fun branchName(branchType: ResolvedType): String? = when (branchType) {
            is ResolvedRecord -> branchType.qname.last
            // The registry names a refinement written in place "<anonymous>".
            is ResolvedRefinement -> branchType.aliasName.last.takeUnless { it == "<anonymous>" }
            else -> null
        }
    }
}
