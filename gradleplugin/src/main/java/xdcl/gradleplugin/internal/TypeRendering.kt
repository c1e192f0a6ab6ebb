package xdcl.gradleplugin.internal

import java.util.HashMap
import java.util.HashSet
import java.util.IdentityHashMap
import xdcl.conventions.JavaNames
import xdcl.eval.QName
import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts

// xdcl types → emitted Java source.
internal object TypeRendering {
    private sealed interface Classified {
        data class Scalar(val kind: PrimitiveKind) : Classified

        // ref: the Java reference to the generated class, as written in `site`'s
        // file. direct: a required property reads it eagerly rather than through
        // a Provider. oneArgFrom: its `from` takes only the node, so it can be
        // used as a method reference.
        data class Generated(
            val ref: String,
            val direct: Boolean,
            val oneArgFrom: Boolean,
        ) : Classified

        // An alias to a list or map, whose element types resolve in the alias's
        // own file.
        data class ListOf(val element: TypeExpr, val scope: FileScope) : Classified

        data class MapOf(
            val key: TypeExpr,
            val value: TypeExpr,
            val scope: FileScope,
        ) : Classified
    }

    // Boxed Java type for use as a generic type argument.
    private fun boxed(kind: PrimitiveKind): String = when (kind) {
        PrimitiveKind.Bool -> "Boolean"
        PrimitiveKind.Int -> "Integer"
        PrimitiveKind.Float -> "Double"
        PrimitiveKind.String, PrimitiveKind.Symbol -> "String"
    }

    private fun unboxed(kind: PrimitiveKind): String = when (kind) {
        PrimitiveKind.Bool -> "boolean"
        PrimitiveKind.Int -> "int"
        PrimitiveKind.Float -> "double"
        PrimitiveKind.String, PrimitiveKind.Symbol -> "String"
    }

    // Name-resolution state shared by every file rendered in one generation run.
    class Context(
        val entries: Map<QName, Entry>,
        private val declared: Set<QName>,
        private val scopes: Map<ParsedSchema, FileScope>,
        private val generatedHere: Set<QName>,
        // Generated Java simple names already declared per output package.
        private val typeNamesByPackage: Map<String, Set<String>>,
    ) {
        // True when `qname` is declared by the schemas being generated now, so
        // its generated class is emitted in this build.
        fun generatesHere(qname: QName): Boolean = qname in generatedHere

        fun typeNamesIn(pkg: String): Set<String> = typeNamesByPackage[pkg].orEmpty()

        // Follows transparent aliases from `qname` to the declaration whose
        // generated class stands for it; null when the chain leaves the known
        // entries or ends at an alias that is not a plain reference.
        fun generatingDecl(qname: QName): QName? {
            var current = qname
            while (true) {
                val entry = entries[current] ?: return null
                if (entry !is AliasEntry) return current
                if (TypeRendering.generatedAlias(entry, Scope(this, entry.scope)) != null) return current
                val next = entry.decl.type as? TypeRef ?: return null
                current = resolve(next.name, entry.scope) ?: return null
            }
        }

        // Resolve a possibly-qualified name in `file`'s scope.
        fun resolve(
            name: QualifiedName,
            file: FileScope,
        ): QName? {
            val parts = name.parts
            if (parts.size > 1) {
                val qname = QName(parts.map { it.name })
                return qname.takeIf { it in declared }
            }
            val simple = parts[0].name
            val own = QName(file.packageParts + simple)
            if (own in declared) return own
            for (imported in file.imports) {
                val candidate = QName(imported + simple)
                if (candidate in declared) return candidate
            }
            return null
        }

        // The name-resolution scope of a schema known only by its origin.
        fun scopeOf(origin: ParsedSchema): Scope =
            Scope(this, scopes[origin] ?: FileScope.of(origin.file))

        // The Context spans every schema in `universe`, so names resolve across
        // schema sets. `generatedHere` is what `sourceSet` generates.
        companion object {
            fun forUniverse(
                universe: SchemaUniverse,
                sourceSet: SchemaUniverse,
            ): Context {
                val scopes = IdentityHashMap<ParsedSchema, FileScope>()
                for (parsed in universe.files) scopes[parsed] = FileScope.of(parsed.file)

                val entries = HashMap<QName, Entry>()
                for (entry in universe.typeAliases) {
                    entries[qnameOf(entry)] =
                        AliasEntry(
                            entry.decl,
                            entry.origin.javaPackage,
                            scopes[entry.origin] ?: FileScope.of(entry.origin.file),
                        )
                }
                for (entry in universe.records) {
                    entries[qnameOf(entry)] =
                        RecordEntry(
                            entry.decl,
                            entry.origin.javaPackage,
                            scopes[entry.origin] ?: FileScope.of(entry.origin.file),
                        )
                }
                for (entry in universe.traits) {
                    entries[qnameOf(entry)] =
                        TraitEntry(
                            entry.decl,
                            entry.origin.javaPackage,
                            scopes[entry.origin] ?: FileScope.of(entry.origin.file),
                        )
                }

                // Templates and extensions get no entry, but their names still resolve.
                val declared = HashSet<QName>(entries.keys)
                for (entry in universe.templates) declared.add(qnameOf(entry))
                for (entry in universe.extensions) declared.add(qnameOf(entry))

                val generatedHere = HashSet<QName>()
                for (entry in sourceSet.records) generatedHere.add(qnameOf(entry))
                for (entry in sourceSet.traits) generatedHere.add(qnameOf(entry))
                for (entry in sourceSet.templates) generatedHere.add(qnameOf(entry))
                for (entry in sourceSet.extensions) generatedHere.add(qnameOf(entry))
                for (entry in sourceSet.typeAliases) {
                    if (entry.decl.type is UnionType ||
                        entry.decl.type is RefinedType
                    ) {
                        generatedHere.add(qnameOf(entry))
                    }
                }

                // Java simple names of the types generated in each package.
                val typeNames = HashMap<String, MutableSet<String>>()

                fun declaresType(entry: DeclEntry<*>) {
                    typeNames
                        .getOrPut(entry.origin.javaPackage) { HashSet() }
                        .add(JavaNames.javaName(entry.decl.name.name))
                }

                for (entry in universe.records) declaresType(entry)
                for (entry in universe.traits) declaresType(entry)
                for (entry in universe.templates) declaresType(entry)
                for (entry in universe.extensions) declaresType(entry)
                for (entry in universe.typeAliases) {
                    if (entry.decl.type is UnionType ||
                        entry.decl.type is RefinedType
                    ) {
                        declaresType(entry)
                    }
                }

                return Context(entries, declared, scopes, generatedHere, typeNames)
            }

            private fun qnameOf(entry: DeclEntry<*>): QName = QName(entry.origin.file.packageParts + entry.decl.name.name)
        }
    }

    data class AliasEntry(
        val decl: TypeAliasDecl,
        override val javaPackage: String,
        override val scope: FileScope,
    ) : Entry

    data class RecordEntry(
        val decl: RecordDecl,
        override val javaPackage: String,
        override val scope: FileScope,
    ) : Entry

    data class TraitEntry(
        val decl: TraitDecl,
        override val javaPackage: String,
        override val scope: FileScope,
    ) : Entry

    sealed interface Entry {
        val javaPackage: String
        val scope: FileScope
    }

    // True when reading `type` reaches something other than a primitive, a
    // refinement or a transparent alias to one, so its `from` needs the
    // provider factory.
    fun needsProviders(
        type: TypeExpr,
        scope: Scope,
    ): Boolean =
        when (type) {
            is PrimitiveType, is RefinedType -> false
            is ListType -> needsProviders(type.element, scope)
            is MapType -> needsProviders(type.value, scope)
            is UnionType -> type.branches.any { needsProviders(it.type, scope) }
            is TypeRef -> {
                when (val entry = scope.entry(type.name)) {
                    // An alias denotes the type it aliases, resolved in the scope
                    // of the file that declares it.
                    is AliasEntry -> needsProviders(entry.decl.type, scope.at(entry.scope))

                    else -> true
                }
            }
        }

    // The parameter list of a generated `from`: the node, plus the provider
    // factory unless it takes only the node.
    fun fromParams(
        oneArg: Boolean,
        builder: JavaFileBuilder,
    ): String {
        val node = "${builder.wellKnown("ConfigurationNode")} node\$"
        return if (oneArg) node else "$node, ${builder.wellKnown("ProviderFactory")} providers\$"
    }

    // The matching argument list, `node` being whatever the caller passes for it.
    fun fromArgs(
        oneArg: Boolean,
        node: String = "node\$",
    ): String = if (oneArg) node else "$node, providers\$"

    // A type alias gets a generated class exactly when its target is a union or
    // a refinement; every other alias is transparent and yields null.
    fun generatedAlias(
        alias: AliasEntry,
        scope: Scope,
    ): GeneratedAlias? {
        val type = alias.decl.type
        if (type !is UnionType && type !is RefinedType) return null
        return GeneratedAlias(
            alias.decl.name.name,
            alias.javaPackage,
            oneArgFrom = !needsProviders(alias.decl.type, scope.at(alias.scope)),
        )
    }

    // A generated alias class, located by the package that generated it.
    data class GeneratedAlias(
        val simpleName: String,
        val javaPackage: String,
        val oneArgFrom: Boolean,
    )

    // The underlying primitive of a refinement, through any alias between.
    fun baseKindOf(
        type: TypeExpr,
        scope: Scope,
    ): PrimitiveKind =
        when (type) {
            is PrimitiveType -> type.kind
            is RefinedType -> baseKindOf(type.base, scope)
            is TypeRef ->
                // The target is resolved in its own file's scope.
                when (val entry = scope.entry(type.name)) {
                    is AliasEntry -> baseKindOf(entry.decl.type, scope.at(entry.scope))
                    else -> error("refinement base must resolve to a primitive")
                }
            else -> error("refinement base must resolve to a primitive")
        }

    // How a primitive leaf reads the node that is itself its value.
    fun primitiveLeaf(kind: PrimitiveKind): LeafValue = LeafValue(unboxed(kind), "node\$.${asAccessor(kind)}()")

    // The Java type reference and the extraction that renders a type as a leaf
    // value type.
    data class LeafValue(
        val type: String,
        val extract: String,
    )

    fun leafValue(
        type: TypeExpr,
        scope: Scope,
        builder: JavaFileBuilder,
        loc: Int = -1,
    ): LeafValue {
        val site = Site(scope, builder, loc)
        return LeafValue(element(type, site), convert(type, "node\$", 0, site))
    }

    // The accessor type of a property as it appears in emitted Java, and how its
    // field is initialized. A required property of a directly readable generated
    // type is read eagerly; every other one is wrapped in a `Provider`, and an
    // optional one maps over `findField` and falls back to null.
    fun property(
        xdclName: String,
        type: TypeExpr,
        optional: Boolean,
        scope: Scope,
        builder: JavaFileBuilder,
        loc: Int = -1,
    ): PropertyRendering {
        val site = Site(scope, builder, loc)
        val classified = (type as? TypeRef)?.let { classify(it, site) }
        val inner = classified?.let { classified(it, site) } ?: element(type, site)
        val key = "\"$xdclName\""
        val node = "node\$"
        val direct = classified is Classified.Generated && classified.direct && !optional
        val init =
            when {
                direct ->
                    FieldInit.Direct(
                        "${classified.ref}.from(${fromArgs(classified.oneArgFrom, "$node.field($key)")})",
                    )
                optional ->
                    FieldInit.Provided(
                        inner,
                        "$node.findField($key).map(${extractor(type, 0, site)})" + ".orElse(null)",
                    )
                else -> FieldInit.Provided(inner, convert(type, "$node.field($key)", 0, site))
            }
        val accessor = if (direct) inner else provider(inner, builder)
        return PropertyRendering(accessor, init)
    }

    // The accessor type of a property and how its field is initialized.
    data class PropertyRendering(
        val accessor: String,
        val init: FieldInit,
    )

    sealed interface FieldInit {
        data class Provided(
            val innerType: String,
            val extract: String,
        ) : FieldInit

        data class Direct(
            val expr: String,
        ) : FieldInit
    }

    // A type as it appears as a boxed generic element.
    private fun element(
        type: TypeExpr,
        site: Site,
    ): String =
        when (type) {
            is PrimitiveType -> boxed(type.kind)
            is ListType -> listType(element(type.element, site), site.builder)
            is MapType -> mapType(element(type.key, site), element(type.value, site), site.builder)
            is UnionType, is RefinedType -> error("union/refinement types are alias-only")
            is TypeRef -> classified(classify(type, site), site)
        }

    private fun classified(
        classified: Classified,
        site: Site,
    ): String =
        when (classified) {
            is Classified.Scalar -> boxed(classified.kind)
            is Classified.Generated -> classified.ref
            is Classified.ListOf -> listType(element(classified.element, site.inScope(classified.scope)), site.builder)
            is Classified.MapOf -> {
                val inner = site.inScope(classified.scope)
                mapType(element(classified.key, inner), element(classified.value, inner), site.builder)
            }
        }

    private fun listType(
        element: String,
        builder: JavaFileBuilder,
    ): String = "${builder.wellKnown("List")}<$element>"

    private fun mapType(
        key: String,
        value: String,
        builder: JavaFileBuilder,
    ): String = "${builder.wellKnown("Map")}<$key, $value>"

    private fun provider(
        inner: String,
        builder: JavaFileBuilder,
    ): String = "${builder.wellKnown("Provider")}<$inner>"

    // Classifies a type reference as written in `site`'s file. A name that
    // resolves to no declaration is taken as the Java type of its own spelling
    // when bare, or as a qualified reference otherwise.
    private fun classify(
        ref: TypeRef,
        site: Site,
    ): Classified {
        val simple = ref.name.parts.last().name
        return when (val entry = site.scope.entry(ref.name)) {
            null ->
                if (ref.name.parts.size == 1) {
                    recordRef(JavaNames.javaName(simple))
                } else {
                    recordRef(site.typeRef(simple, packagePath(ref.name)))
                }
            // A union or refinement alias is a generated class; any other alias
            // is its target.
            is AliasEntry -> classifyAlias(entry, site)
            // Any other declaration is named by the package that generated it.
            else -> recordRef(site.typeRef(simple, entry.javaPackage))
        }
    }

    private fun recordRef(ref: String): Classified.Generated = Classified.Generated(ref, direct = true, oneArgFrom = false)

    private fun classifyAlias(
        alias: AliasEntry,
        site: Site,
    ): Classified {
        generatedAlias(alias, site.scope)?.let { generated ->
            return Classified.Generated(
                site.typeRef(generated.simpleName, generated.javaPackage),
                direct = false,
                oneArgFrom = generated.oneArgFrom,
            )
        }
        val type = alias.decl.type
        return when (type) {
            is PrimitiveType -> Classified.Scalar(type.kind)
            is ListType -> Classified.ListOf(type.element, alias.scope)
            is MapType -> Classified.MapOf(type.key, type.value, alias.scope)
            is TypeRef -> classify(type, site.inScope(alias.scope))
            is UnionType, is RefinedType -> error("a union/refinement alias names a generated type")
        }
    }

    private fun convert(
        type: TypeExpr,
        nodeExpr: String,
        depth: Int,
        site: Site,
    ): String =
        when (type) {
            is PrimitiveType -> "$nodeExpr.${asAccessor(type.kind)}()"
            is ListType -> "$nodeExpr.asList(${extractor(type.element, depth, site)})"
            is MapType ->
                "$nodeExpr.asMap(" +
                    "${extractor(type.key, depth, site)}, ${extractor(type.value, depth, site)})"
            is UnionType, is RefinedType -> error("union/refinement types are alias-only")
            is TypeRef ->
                when (val classified = classify(type, site)) {
                    is Classified.Scalar -> "$nodeExpr.${asAccessor(classified.kind)}()"
                    is Classified.Generated ->
                        "${classified.ref}.from(${fromArgs(classified.oneArgFrom, nodeExpr)})"
                    is Classified.ListOf ->
                        "$nodeExpr.asList(${extractor(classified.element, depth, site.inScope(classified.scope))})"
                    is Classified.MapOf -> {
                        val inner = site.inScope(classified.scope)
                        "$nodeExpr.asMap(" +
                            "${extractor(classified.key, depth, inner)}, ${extractor(classified.value, depth, inner)})"
                    }
                }
        }

    // A Java function from one container element (a `ConfigurationNode`) to its
    // value: a method reference where one fits, a lambda otherwise.
    private fun extractor(
        type: TypeExpr,
        depth: Int,
        site: Site,
    ): String {
        val v = MintedNames.lambda(depth)
        return when (type) {
            is PrimitiveType -> "${site.builder.wellKnown("ConfigurationNode")}::${asAccessor(type.kind)}"
            is ListType, is MapType -> "$v -> ${convert(type, v, depth + 1, site)}"
            is UnionType, is RefinedType -> error("union/refinement types are alias-only")
            is TypeRef ->
                when (val classified = classify(type, site)) {
                    is Classified.Scalar -> "${site.builder.wellKnown("ConfigurationNode")}::${asAccessor(classified.kind)}"
                    is Classified.Generated ->
                        if (classified.oneArgFrom) {
                            "${classified.ref}::from"
                        } else {
                            "$v -> ${classified.ref}.from(${fromArgs(oneArg = false, node = v)})"
                        }
                    is Classified.ListOf, is Classified.MapOf -> "$v -> ${convert(type, v, depth + 1, site)}"
                }
        }
    }

    private fun asAccessor(kind: PrimitiveKind): String =
        when (kind) {
            PrimitiveKind.Bool -> "asBool"
            PrimitiveKind.Int -> "asInt"
            PrimitiveKind.Float -> "asFloat"
            PrimitiveKind.String, PrimitiveKind.Symbol -> "asString"
        }
}
