package xdcl.gradleplugin.internal

import xdcl.schema.ast.QualifiedName

/** Name resolution as written in one schema [file], over the declarations [ctx] knows. */
internal class Scope(val ctx: TypeRendering.Context, val file: FileScope) {
    /** The entry [name] denotes here; null for unknown names and for templates and extensions, which have none. */
    fun entry(name: QualifiedName): TypeRendering.Entry? = ctx.resolve(name, file)?.let { ctx.entries[it] }

    /** The same context, resolving as written in [file]. */
    fun at(file: FileScope): Scope = Scope(ctx, file)
}

/**
 * Where a type is being rendered: the schema [scope] it is written in, the Java file [builder] it lands
 * in and the source location [loc] a render failure is reported at.
 */
internal class Site(val scope: Scope, val builder: JavaFileBuilder, private val loc: Int) {
    /** The same Java file and location, with names written in [file]. */
    fun inScope(file: FileScope): Site = Site(scope.at(file), builder, loc)

    /** The spelling of the schema type [simpleName] of package [pkg], failing at this site's location. */
    fun typeRef(simpleName: String, pkg: String): String = builder.typeRef(simpleName, pkg, loc)
}
