package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.Decl
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.packageParts

/** A declaration together with the schema that declares it. */
internal class DeclEntry<out T : Decl>(val decl: T, val origin: ParsedSchema)

/**
 * A set of parsed schemas with their declarations grouped by kind, in file order then declaration
 * order. It keeps the very [ParsedSchema] instances it is given, since scopes are looked up by identity.
 */
internal class SchemaUniverse private constructor(
    val files: List<ParsedSchema>,
    val records: List<DeclEntry<RecordDecl>>,
    val traits: List<DeclEntry<TraitDecl>>,
    val templates: List<DeclEntry<TemplateDecl>>,
    val extensions: List<DeclEntry<ExtensionDecl>>,
    val typeAliases: List<DeclEntry<TypeAliasDecl>>,
) {
    companion object {
        fun build(files: List<ParsedSchema>): SchemaUniverse =
            SchemaUniverse(files, files.declsOf(), files.declsOf(), files.declsOf(), files.declsOf(), files.declsOf())

        private inline fun <reified T : Decl> List<ParsedSchema>.declsOf(): List<DeclEntry<T>> =
            flatMap { f -> f.file.decls.filterIsInstance<T>().map { DeclEntry(it, f) } }
    }
}

/**
 * What a schema's names resolve against: its own package and the packages it imports, each as parts.
 */
internal class FileScope(val packageParts: List<String>, val imports: List<List<String>>) {
    companion object {
        fun of(file: SchemaFile): FileScope =
            FileScope(file.packageParts, file.imports.map { imp -> imp.name.parts.map { it.name } }.distinct())
    }
}
