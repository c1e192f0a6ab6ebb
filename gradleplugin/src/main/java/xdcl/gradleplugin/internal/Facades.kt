package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.eval.DocScope
import xdcl.eval.QName
import xdcl.eval.SchemaRegistry
import xdcl.eval.XdslDocResolver
import xdcl.gradleplugin.CodegenException
import xdcl.schema.ast.Decl
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts

/**
 * Generates one Java facade per record, trait, template, extension, union alias and refinement alias
 * of the source schemas. Each facade reads a host `ConfigurationNode` through a static `from`; its
 * accessors follow [TypeRendering.property].
 */
internal object JavaGenerator {
    /**
     * The generated [files] (relative path → Java source), their number, and the declaration each path
     * was generated from.
     */
    class Output(val files: Map<String, String>, val facadeCount: Int, val declarations: Map<String, DeclEntry<*>>)

    /** The container branches of a union, each carried by a wrapper of a fixed name. */
    enum class Shape(val wrapperName: String) { List("ListValue"), Map("MapValue") }

    // Wrappers end in this so none takes a name the body spells bare (String, List, …).
    private const val WRAPPER_SUFFIX = "Value"

    /** The wrapper of a union's branch of primitive kind [kindName]. */
    fun primitiveWrapperName(kindName: String): String = kindName + WRAPPER_SUFFIX

    /** The wrapper of a named branch that cannot be permitted, after its [label]. */
    fun foreignWrapperName(label: String): String = label + WRAPPER_SUFFIX

    /**
     * The facades of [universe]'s declarations, with names resolving across [lookupUniverse] (the source
     * and imported schemas) and doc references through [registry]. Throws [CodegenException] where a
     * declaration has no Java rendering.
     */
    fun generate(universe: SchemaUniverse, lookupUniverse: SchemaUniverse, registry: SchemaRegistry): Output {
        val ctx = TypeRendering.Context.forUniverse(lookupUniverse, universe)
        val run = Run(ctx, UnionBranches(ctx), XdslDocResolver(registry, lookupUniverse.files.map { it.file }))
        // Unions are planned first: a permitted branch's own file must implement them and claim their wrappers.
        for (u in universe.typeAliases) if (u.decl.type is UnionType) run.plan(u)
        for (e in universe.records) run.emit(e) { record(e.decl.properties, e.decl.traits, FACADE) }
        for (e in universe.traits) run.emit(e) { trait(e.decl) }
        for (e in universe.templates) run.emit(e) { record(e.decl.root.properties, e.decl.traits, TEMPLATE_FACADE) }
        for (e in universe.extensions) run.emit(e) { record(e.decl.root.properties, e.decl.traits, EXTENSION_FACADE) }
        for (e in universe.typeAliases) when (val type = e.decl.type) {
            is UnionType -> run.emit(e) { union(run.unions.getValue(qname)) }
            is RefinedType -> run.emit(e) { refinement(type) }
            // Every other alias is transparent: its uses render as its target.
            else -> {}
        }
        return Output(run.files, run.files.size, run.declarations)
    }

    /** One union branch after flattening: how it is read, and whether it is permitted or wrapped. */
    private class UnionMember(
        val label: String,
        val type: TypeExpr,
        val scope: Scope,
        val loc: Int,
        val docs: List<String>,
        val carried: CarriedBranch,
        // The label a remedy may ask to rename the type of; null for primitive and container wrappers.
        val renameable: String?,
    ) {
        val wrapper: String? get() = (carried as? CarriedBranch.Wrapped)?.wrapperName
    }

    private class UnionPlan(val entry: DeclEntry<TypeAliasDecl>, val qname: QName, val members: List<UnionMember>)

    private class Run(val ctx: TypeRendering.Context, val branches: UnionBranches, val resolver: XdslDocResolver) {
        val files = LinkedHashMap<String, String>()
        val declarations = LinkedHashMap<String, DeclEntry<*>>()
        val unions = HashMap<QName, UnionPlan>()
        val permittedBy = HashMap<QName, MutableList<UnionPlan>>()

        fun plan(entry: DeclEntry<TypeAliasDecl>) {
            val qname = qnameOf(entry)
            val scope = ctx.scopeOf(entry.origin)
            val members = LinkedHashMap<Any, UnionMember>()
            for (b in (entry.decl.type as UnionType).branches) flatten(b.type, scope, b.loc, b.docs, qname, members)
            val plan = UnionPlan(entry, qname, members.values.toList())
            unions[qname] = plan
            for (m in plan.members) (m.carried as? CarriedBranch.Permitted)?.let { permittedBy.getOrPut(it.decl) { ArrayList() } += plan }
        }

        // Flattens nested unions as the registry does; a branch seen before is merged, keyed by its slot.
        private fun flatten(
            type: TypeExpr, scope: Scope, loc: Int, docs: List<String>, union: QName, into: MutableMap<Any, UnionMember>,
        ) {
            fun add(key: Any, label: String, wrapper: String) {
                into.putIfAbsent(key, UnionMember(label, type, scope, loc, docs, CarriedBranch.Wrapped(wrapper), null))
            }
            when (type) {
                is PrimitiveType -> add(type.kind, type.kind.name, primitiveWrapperName(type.kind.name))
                // A refinement written in the union takes its base's slot.
                is RefinedType -> TypeRendering.baseKindOf(type, scope).let { add(it, it.name, primitiveWrapperName(it.name)) }
                is ListType -> add(Shape.List, Shape.List.name, Shape.List.wrapperName)
                is MapType -> add(Shape.Map, Shape.Map.name, Shape.Map.wrapperName)
                is UnionType -> for (b in type.branches) flatten(b.type, scope, loc, b.docs, union, into)
                is TypeRef -> {
                    val target = ctx.resolve(type.name, scope.file)
                    val alias = target?.let { ctx.entries[it] } as? TypeRendering.AliasEntry
                    // An alias ending at a refinement keeps its own name, as the registry names that branch.
                    val refinement = target?.let { ctx.generatingDecl(it) }
                        ?.let { ctx.entries[it] as? TypeRendering.AliasEntry }?.decl?.type is RefinedType
                    if (alias != null && !refinement) {
                        // A union alias is spliced in, a transparent one stands for its target.
                        flatten(alias.decl.type, scope.at(alias.scope), loc, docs, union, into)
                        return
                    }
                    val named = target ?: QName(type.name.parts.map { it.name })
                    val label = named.last
                    val carried = branches.carry(label, named, union)
                    into.putIfAbsent(named, UnionMember(label, type, scope, loc, docs, carried, label))
                }
            }
        }

        fun emit(entry: DeclEntry<Decl>, render: FileGen.() -> Unit) {
            val origin = entry.origin
            val pkg = origin.javaPackage
            pkg.split('.').firstOrNull { pkg.isNotEmpty() && !JavaNames.isLegalPackageSegment(it) }?.let {
                throw CodegenException(
                    origin.documentName, origin.file.packageDecl?.loc ?: entry.decl.name.loc, origin.sourceMap,
                    "package '$pkg' cannot hold generated Java: its segment '$it' is not a valid Java package name",
                )
            }
            val qname = qnameOf(entry)
            val refs = DocReferences(resolver, DocScope.of(origin.file, qname), pkg, branches)
            val builder = JavaFileBuilder(pkg, refs, entry.decl.name.name, ctx.typeNamesIn(pkg))
            val source = try {
                FileGen(this, entry, qname, builder, ctx.scopeOf(origin)).apply(render)
                builder.build()
            } catch (f: RenderFailure) {
                throw CodegenException(
                    origin.documentName, if (f.loc >= 0) f.loc else entry.decl.name.loc, origin.sourceMap, f.message ?: "",
                )
            }
            val path = (if (pkg.isEmpty()) "" else pkg.replace('.', '/') + "/") + builder.declaredName + ".java"
            files[path] = source
            declarations[path] = entry
        }

        private fun qnameOf(entry: DeclEntry<*>) = QName(entry.origin.file.packageParts + entry.decl.name.name)
    }

    /** One property as rendered into a facade. */
    private class Member(val java: String, val docs: List<DocComment>, val rendering: TypeRendering.PropertyRendering)

    /** The generation of one Java file, for the declaration [entry]. */
    private class FileGen(
        val run: Run,
        val entry: DeclEntry<Decl>,
        val qname: QName,
        val b: JavaFileBuilder,
        val scope: Scope,
    ) {
        private val name get() = b.declaredName
        private val fromParams get() = TypeRendering.fromParams(false, b)

        /**
         * The supertypes every facade of this declaration names: its [marker], then the unions that permit
         * it. Their wrappers are inherited members, so they are claimed before anything is spelled.
         */
        private fun supertypes(marker: String, traits: List<TypeRef> = emptyList()): String {
            val unions = run.permittedBy[qname].orEmpty()
            for (u in unions) claimWrappers(u)
            val traitRefs = traits.mapNotNull { t ->
                (scope.entry(t.name) as? TypeRendering.TraitEntry)?.let { b.typeRef(t.name.parts.last().name, it.javaPackage, t.loc) }
            }
            val refs = unions.map { b.typeRef(it.entry.decl.name.name, it.entry.origin.javaPackage, entry.decl.name.loc) }
            return (listOf(b.wellKnown(marker)) + traitRefs + refs).joinToString(", ")
        }

        private fun claimWrappers(u: UnionPlan) {
            val unionJava = JavaNames.javaName(u.entry.decl.name.name)
            for (m in u.members) m.wrapper?.let {
                b.claimWrapper(it, "the nested type '$unionJava.$it' of the union '${u.qname}'", m.renameable)
            }
        }

        // Own properties, then those of the carried traits rendered as written in the trait's file. Properties
        // typed by the default rule are schema-only and get no accessor.
        private fun members(own: List<PropertyDecl>, traits: List<TypeRef>): List<Member> {
            val props = own.map { Triple(it, scope, it.loc) } + traits.flatMap { t ->
                val trait = scope.entry(t.name) as? TypeRendering.TraitEntry ?: return@flatMap emptyList()
                trait.decl.properties.map { Triple(it, scope.at(trait.scope), t.loc) }
            }
            return props.distinctBy { it.first.name.name }.filterNot { isDefaultRule(it.first.type, it.second) }.map { (p, s, loc) ->
                requireAliased(p.type, s, loc)
                Member(JavaNames.javaName(p.name.name), p.docs, TypeRendering.property(p.name.name, p.type, p.optional, s, b, loc))
            }
        }

        // TypeRendering renders unions and refinements only as the aliases that generate them; one written in
        // place, directly or through a transparent alias, has no Java type.
        private fun requireAliased(type: TypeExpr, s: Scope, loc: Int): Unit = when (type) {
            is UnionType, is RefinedType -> throw RenderFailure(loc, "a union or refinement written in place has no " +
                "Java facade type; declare it as a type alias (`type Name = …`) and use the alias")
            is ListType -> requireAliased(type.element, s, loc)
            is MapType -> { requireAliased(type.key, s, loc); requireAliased(type.value, s, loc) }
            is TypeRef -> (s.entry(type.name) as? TypeRendering.AliasEntry)?.let {
                if (TypeRendering.generatedAlias(it, s) == null) requireAliased(it.decl.type, s.at(it.scope), loc)
            } ?: Unit
            is PrimitiveType -> Unit
        }

        private fun isDefaultRule(type: TypeExpr, s: Scope): Boolean = when (type) {
            is ListType -> isDefaultRule(type.element, s)
            is MapType -> isDefaultRule(type.key, s) || isDefaultRule(type.value, s)
            is TypeRef -> when (val e = s.entry(type.name)) {
                is TypeRendering.AliasEntry -> isDefaultRule(e.decl.type, s.at(e.scope))
                // `default` is the default rule's name unless a declaration takes it.
                null -> type.name.parts.singleOrNull()?.name == "default" && s.ctx.resolve(type.name, s.file) == null
                else -> false
            }
            else -> false
        }

        private fun init(m: Member): String = when (val i = m.rendering.init) {
            is TypeRendering.FieldInit.Direct -> i.expr
            is TypeRendering.FieldInit.Provided -> "${MintedNames.PROVIDERS}.<${i.innerType}>provider(() -> ${i.extract})"
        }

        private fun docs(docs: List<DocComment>, indent: String = "    ") =
            b.lines(docLines(docs, null, b.references).map { indent + it })

        /** Records, templates and extensions: a final class holding one field per property. */
        fun record(own: List<PropertyDecl>, traits: List<TypeRef>, marker: String) {
            b.docComment(entry.decl.docs)
            b.line("public final class $name implements ${supertypes(marker, traits)} {")
            val members = members(own, traits)
            implementation(members, "private $name", override = false)
            b.line("")
            b.line("    public static ${b.selfRef} from($fromParams) {")
            construct(b.selfRef, members)
            b.line("    }")
            b.line("}")
        }

        /** A trait: an interface of accessors whose `from` builds a hidden implementation. */
        fun trait(decl: TraitDecl) {
            val members = members(decl.properties, emptyList())
            val impl = name + MintedNames.IMPL
            b.docComment(decl.docs)
            b.line("public interface $name extends ${supertypes(FACADE)} {")
            for (m in members) {
                docs(m.docs)
                b.line("    ${m.rendering.accessor} ${m.java}();")
                b.line("")
            }
            b.line("    static ${b.selfRef} from($fromParams) {")
            construct(impl, members)
            b.line("    }")
            b.line("}")
            b.line("")
            b.line("final class $impl implements $name {")
            implementation(members, impl, override = true)
            b.line("}")
        }

        // Fields, the constructor taking each field's value, and the accessors.
        private fun implementation(members: List<Member>, constructor: String, override: Boolean) {
            for (m in members) b.line("    private final ${m.rendering.accessor} ${MintedNames.field(m.java)};")
            b.line("")
            b.line("    $constructor(${members.joinToString(", ") { "${it.rendering.accessor} ${MintedNames.local(it.java)}" }}) {")
            for (m in members) b.line("        this.${MintedNames.field(m.java)} = ${MintedNames.local(m.java)};")
            b.line("    }")
            for (m in members) {
                b.line("")
                if (!override) docs(m.docs) else b.line("    @Override")
                b.line("    public ${m.rendering.accessor} ${m.java}() {")
                b.line("        return ${MintedNames.field(m.java)};")
                b.line("    }")
            }
        }

        private fun construct(type: String, members: List<Member>) {
            b.line("        return new $type(" + members.joinToString(",") { "\n            " + init(it) } + ");")
        }

        /**
         * A union: a sealed interface permitting the branches generated beside it and nesting a value-record
         * wrapper for every other branch. `from` dispatches on the label of the branch the host matched.
         */
        fun union(plan: UnionPlan) {
            val unionName = entry.decl.name.name
            val wrappers = plan.members.mapNotNull { it.wrapper }
            wrappers.groupBy { it }.values.firstOrNull { it.size > 1 || it[0] == name }?.let {
                throw RenderFailure(-1, "the union '$unionName' would nest two types named '${it[0]}' (or one named " +
                    "like the union itself); rename a branch type")
            }
            claimWrappers(plan)
            val oneArg = TypeRendering.generatedAlias(scope.ctx.entries[qname] as TypeRendering.AliasEntry, scope)!!.oneArgFrom
            val params = TypeRendering.fromParams(oneArg, b)
            val args = TypeRendering.fromArgs(oneArg)
            val node = MintedNames.NODE
            val permits = plan.members.map { m ->
                when (val c = m.carried) {
                    is CarriedBranch.Permitted -> b.typeRef(c.decl.last, plan.entry.origin.javaPackage, m.loc)
                    is CarriedBranch.Wrapped -> "$name.${c.wrapperName}"
                }
            }
            b.docComment(entry.decl.docs)
            b.line("public sealed interface $name extends ${b.wellKnown(FACADE)} permits ${permits.joinToString(", ")} {")
            b.line("    static ${b.selfRef} from($params) {")
            b.line("        return switch ($node.branch()) {")
            val bodies = ArrayList<String>()
            for (m in plan.members) {
                val leaf = { leafOf(m) }
                val read = when (val c = m.carried) {
                    is CarriedBranch.Permitted -> leaf().extract
                    is CarriedBranch.Wrapped -> {
                        bodies += wrapper(c.wrapperName, m, b.valueRecordPayload(leaf), params, args)
                        "${c.wrapperName}.from($args)"
                    }
                }
                b.line("            case \"${m.label}\" -> $read;")
            }
            b.line("            default -> throw new java.lang.IllegalArgumentException(")
            b.line("                \"'\" + $node.branch() + \"' is no branch of the union '${plan.qname}'\");")
            b.line("        };")
            b.line("    }")
            b.lines(bodies)
            b.line("}")
        }

        private fun leafOf(m: UnionMember): TypeRendering.LeafValue =
            if (m.type is RefinedType) TypeRendering.primitiveLeaf(TypeRendering.baseKindOf(m.type, m.scope))
            else TypeRendering.leafValue(m.type.also { requireAliased(it, m.scope, m.loc) }, m.scope, b, m.loc)

        // A wrapper reads its payload in its own body, unless the payload's spelling starts with the
        // component name `value`, which obscures it there: then the union's extractor reads it.
        private fun wrapper(w: String, m: UnionMember, payload: ValuePayload<TypeRendering.LeafValue>, params: String, args: String): String {
            val leaf = payload.payload
            val out = ArrayList<String>()
            out += ""
            out += formatDocComment(m.docs.joinToString("\n"), b.references).takeIf { m.docs.isNotEmpty() }.orEmpty().map { "    $it" }
            out += "    record $w(${leaf.type} ${MintedNames.VALUE_COMPONENT}) implements ${b.selfRef} {"
            out += "        static $w from($params) {"
            out += "            return new $w(${if (payload.obscured) "${MintedNames.extractor(w)}($args)" else leaf.extract});"
            out += "        }"
            out += "    }"
            if (payload.obscured) {
                out += ""
                out += "    private static ${leaf.type} ${MintedNames.extractor(w)}($params) {"
                out += "        return ${leaf.extract};"
                out += "    }"
            }
            return out.joinToString("\n")
        }

        /**
         * A refinement: a value record over its base primitive, or an enum when it admits only a set of
         * symbols, one constant per symbol.
         */
        fun refinement(type: RefinedType) {
            val kind = TypeRendering.baseKindOf(type, scope)
            val symbols = (type.predicate as? SetMembershipPredicate)?.values
                ?.takeIf { kind == PrimitiveKind.Symbol && it.all { v -> v is SymbolLiteral } }
                ?.map { (it as SymbolLiteral).value }?.distinct()
            val supertypes = supertypes(FACADE)
            val params = TypeRendering.fromParams(true, b)
            val node = MintedNames.NODE
            b.docComment(entry.decl.docs)
            if (symbols == null) {
                val leaf = TypeRendering.primitiveLeaf(kind)
                b.line("public record $name(${leaf.type} ${MintedNames.VALUE_COMPONENT}) implements $supertypes {")
                b.line("    public static ${b.selfRef} from($params) {")
                b.line("        return new ${b.selfRef}(${leaf.extract});")
                b.line("    }")
                b.line("}")
                return
            }
            val constants = symbols.associateWith { EnumConstantNames.constantName(it) }
            constants.entries.groupBy { it.value }.values.firstOrNull { it.size > 1 }?.let { clash ->
                throw RenderFailure(type.predicate.loc, "symbols ${clash.joinToString(" and ") { "':${it.key}'" }} " +
                    "both become the enum constant '${clash[0].value}'; rename one of them")
            }
            b.line("public enum $name implements $supertypes {")
            b.line(constants.values.joinToString(",\n") { "    $it" } + ";")
            b.line("")
            b.line("    public static ${b.selfRef} from($params) {")
            b.line("        return switch ($node.asString()) {")
            for ((symbol, constant) in constants) b.line("            case \"$symbol\" -> $constant;")
            b.line("            default -> throw new java.lang.IllegalArgumentException(")
            b.line("                \"':\" + $node.asString() + \"' is no symbol of '$qname'\");")
            b.line("        };")
            b.line("    }")
            b.line("}")
        }
    }
}
