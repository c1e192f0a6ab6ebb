package xdcl.gradleplugin.internal

import xdcl.conventions.JavaNames
import xdcl.schema.ast.DocComment

/**
 * Accumulates one Java source file through typed calls, choosing for every referenced type whether it is
 * spelled bare (importing it where needed) or fully qualified, and rejecting spellings Java would resolve
 * to a different type.
 *
 * @property declaredName the generated type's own Java simple name.
 */
internal class JavaFileBuilder(
    private val pkg: String,
    val references: DocReferences?,
    ownType: String,
    /** Other types this schema declares in the same package. */
    siblingTypes: Set<String>,
) {
    val declaredName: String = JavaNames.javaName(ownType)
    private val imports = sortedSetOf<String>()
    private val leadingDocLines = mutableListOf<String>()
    private val bodyLines = mutableListOf<String>()
    /**
     * Seeded with every well-known type and this file's own name, so a schema type sharing either
     * simple name from another package is spelled qualified, never imported.
     */
    private val claims = HashMap<String, String>(WELL_KNOWN_TYPES).apply { put(declaredName, pkg) }

    /**
     * Simple names whose meaning as a first name segment is captured in this file: the sibling and own
     * types, and the nested types registered through [claimWrapper].
     */
    private val captured = HashMap<String, Captor>()

    /** Count of spellings [MintedNames.obscuredBy] reports, so [valueRecordPayload] can tell a render produced one. */
    private var obscurableSpellings = 0

    /** Every qualified spelling, checked against the imports when the file is built. */
    private val spelledQualified = mutableListOf<QualifiedName>()

    init {
        // Sibling and own types capture their simple names as first segments: a qualified name
        // starting with one would resolve through that type, so qualified() rejects it.
        for (t in siblingTypes) captured[t] = schemaTypeCaptor(t, qualify(t))
        captured[declaredName] = schemaTypeCaptor(declaredName, qualify(declaredName))
    }

    /** Whether [java] names a nested type that shadows every top-level [java] in this file's body. */
    private fun shadows(java: String): Boolean = captured[java]?.nested == true

    /** The captor for a schema type [fqn] whose simple name is [name]. */
    private fun schemaTypeCaptor(name: String, fqn: String, holds: String = samePackageClause(name)) =
        Captor(holds,
            "rename the type '$fqn' or the package segment '$name'",
            "rename the type '$fqn'",
            false)

    private fun qualify(name: String): String =
        if (pkg.isEmpty()) name else "$pkg.$name"

    /** The capture clause for a type this file declares under [name]. */
    private fun samePackageClause(name: String) = "the type '${qualify(name)}' this schema declares in the same package"

    /**
     * Registers [simpleName] as a nested type of this file that shadows the top-level name throughout the body.
     *
     * @param renameableBranchLabel the union branch label whose type can be renamed, or null when there is none
     *   to name in the remedy.
     */
    fun claimWrapper(simpleName: String, held: String, renameableBranchLabel: String?) {
        val renamePackage = "rename the package segment '$simpleName'"
        val remedy = if (renameableBranchLabel == null) renamePackage
                     else "$renamePackage, or the type the union's '$renameableBranchLabel' branch names"
        // nested = true makes shadows() true for this name, so typeRef and selfRef spell it
        // qualified from here on.
        captured[simpleName] = Captor(held, remedy, remedy, nested = true)
    }

    /** Render a payload and report whether it produced a spelling [MintedNames.obscuredBy] reports. */
    fun <T> valueRecordPayload(render: () -> T): ValuePayload<T> {
        // Compares the counter before and after, so only spellings made during this render count,
        // including nested typeRef calls.
        val before = obscurableSpellings
        val out = render()
        return ValuePayload(out, obscurableSpellings != before)
    }

    /**
     * The spelling of this file's own generated type: bare, or qualified when a nested type of the same
     * name shadows it in its own body.
     */
    val selfRef: String
        get() = when {
            !shadows(declaredName) -> declaredName
            // The default package has no qualified name, so a shadowed own type there has no
            // spelling at all.
            pkg.isEmpty() ->
                throw RenderFailure(-1,
                    "'$declaredName' is a branch of a union that generates a nested type of the same name, " +
                        "which shadows it throughout its own body, and a type in the default package has no " +
                        "qualified name to reach past it with; move '$declaredName' into a named package, " +
                        "or rename it")
            else -> qualified(declaredName, pkg, declaredName, loc = -1)
        }

    /**
     * The spelling of a schema type at a use site. A name a nested type shadows is spelled qualified; the
     * first claimant of a plain name spells it bare and every other package qualifies.
     */
    fun typeRef(simpleName: String, typePackage: String, loc: Int = -1): String =
        noteSpelling(spellTypeRef(simpleName, typePackage, loc))

    private fun spellTypeRef(simpleName: String, typePackage: String, loc: Int): String {
        val java = JavaNames.javaName(simpleName)
        return when {
            // A nested type shadows every top-level type of the same name from its whole body.
            shadows(java) ->
                if (typePackage.isEmpty()) {
                    throw RenderFailure(
                        loc,
                        "type '$simpleName' cannot be referenced from '$declaredName', which generates a " +
                            "nested type of the same name: a nested type shadows every top-level '$java' in the " +
                            "body declaring it, and a type in the default package has no qualified name to reach " +
                            "past it with; move '$simpleName' into a named package, or rename it",
                    )
                } else {
                    // Packages other than this file's are checked for legal segments before their
                    // name is spelled.
                    if (typePackage != pkg) validatePackage(simpleName, typePackage, loc)
                    qualified(simpleName, typePackage, java, loc)
                }
            // Java cannot import from the default package, so such a type is spelled bare and
            // claims nothing.
            typePackage.isEmpty() -> java
            else -> {
                if (typePackage != pkg) validatePackage(simpleName, typePackage, loc)
                // The first package to claim a simple name keeps it; later packages with that name
                // are spelled qualified for the rest of the file.
                when (claims[java]) {
                    null -> {
                        claims[java] = typePackage
                        // Types in this file's own package are visible without an import.
                        if (typePackage != pkg) imports += "$typePackage.$java"
                        java
                    }
                    typePackage -> java
                    else -> qualified(simpleName, typePackage, java, loc)
                }
            }
        }
    }

    /** Counts [spelling] if [MintedNames.obscuredBy] reports it, and returns it. */
    private fun noteSpelling(spelling: String): String {
        if (MintedNames.obscuredBy(spelling)) obscurableSpellings++
        return spelling
    }

    /** The qualified spelling of a type, rejected when its first segment is captured in this file. */
    private fun qualified(
        simpleName: String, typePackage: String, java: String, loc: Int, wellKnown: Boolean = false,
    ): String {
        // Example: package "a.b" and name "Foo" give "a.b.Foo" with first segment "a".
        val firstSegment = typePackage.substringBefore('.')
        val fqn = "$typePackage.$java"
        // A captured first segment would resolve through the type, and every other spelling also
        // starts with it, so this fails at once.
        captured[firstSegment]?.let { captor ->
            throw RenderFailure(loc, captureMessage(fqn, firstSegment, captor, wellKnown))
        }
        // Checked against the imports once the file is built.
        spelledQualified += QualifiedName(fqn, firstSegment, loc, wellKnown)
        return fqn
    }

    private fun captureMessage(fqn: String, firstSegment: String, captor: Captor, wellKnown: Boolean): String =
        "'$fqn' cannot be spelled from '$declaredName': its first segment '$firstSegment' names ${captor.holds}, " +
            "so Java resolves the whole name through that type rather than through the package (JLS 6.5.2), and " +
            "no other spelling reaches past it; ${if (wellKnown) captor.frameworkRemedy else captor.remedy}"

    /**
     * Rejects a qualified spelling whose first segment is the simple name of a type this file imports, since
     * Java would resolve the name through that type.
     */
    private fun checkQualifiedNamesAgainstImports() {
        if (spelledQualified.isEmpty() || imports.isEmpty()) return
        // Keyed by the imported type's simple name, which is what a qualified name's first segment
        // would resolve to.
        val bySimpleName = imports.associateBy { it.substringAfterLast('.') }
        spelledQualified.forEach { spelled ->
            val imported = bySimpleName[spelled.firstSegment] ?: return@forEach
            // A well-known import cannot be renamed, so only the package segment is offered as a
            // remedy.
            val captor = if (imported in WELL_KNOWN_FQNS)
                Captor("the type '$imported' this file imports",
                    "rename the package segment '${spelled.firstSegment}'",
                    "rename the package segment '${spelled.firstSegment}'",
                    false)
            else schemaTypeCaptor(spelled.firstSegment, imported, "the type '$imported' this file imports")
            throw RenderFailure(spelled.loc,
                captureMessage(spelled.fqn, spelled.firstSegment, captor, spelled.frameworkPackage))
        }
    }

    /** A qualified spelling, kept for the check against the imports. */
    private class QualifiedName(val fqn: String, val firstSegment: String, val loc: Int, val frameworkPackage: Boolean)

    /**
     * The spelling of a well-known type: bare (importing it where needed) when this file's claim on its
     * simple name is the well-known package, qualified otherwise.
     */
    fun wellKnown(simpleName: String): String {
        val pkg = WELL_KNOWN_TYPES[simpleName] ?: error("'$simpleName' is not a well-known type")
        /**
         * The claim differs only when the own type took this simple name, in which case the
         * well-known type is spelled qualified.
         */
        if (claims[simpleName] != pkg) return qualified(simpleName, pkg, simpleName, loc = -1, wellKnown = true)
        /**
         * No import is written when the well-known package is this file's own.
         */
        if (pkg != this.pkg) imports += "$pkg.$simpleName"
        return simpleName
    }

    /**
     * Rejects a package with a segment that is not a legal Java package name.
     *
     * [loc] is the spelling site, not the type's declaration.
     */
    private fun validatePackage(simpleName: String, pkg: String, loc: Int) {
        for (segment in pkg.split('.')) {
            if (!JavaNames.isLegalPackageSegment(segment)) {
                throw RenderFailure(
                    loc,
                    "type '$simpleName' is declared in package '$pkg', whose segment '$segment' is not a valid Java " +
                        "package name; facades cannot reference it",
                )
            }
        }
    }

    /**
     * Appends the doc lines rendered from [docs] and [note], written after the imports and before the body
     * lines. References resolve through [references].
     */
    fun docComment(docs: List<DocComment>, note: String? = null): JavaFileBuilder {
        leadingDocLines += docLines(docs, note, references)
        return this
    }

    fun line(s: String): JavaFileBuilder {
        bodyLines += s
        return this
    }

    fun lines(ls: List<String>): JavaFileBuilder {
        bodyLines += ls
        return this
    }

    fun build(): String {
        val sb = StringBuilder()
        // Runs before any output is assembled, so a captured qualified name fails build() instead
        // of producing uncompilable source.
        checkQualifiedNamesAgainstImports()
        // A file in the default package gets no package clause.
        if (pkg.isNotEmpty()) sb.append("package ").append(pkg).append(";\n\n")
        if (imports.isNotEmpty()) {
            imports.forEach { sb.append("import ").append(it).append(";\n") }
            sb.append("\n")
        }
        // Doc lines always follow the imports and precede the body, whatever order docComment and
        // line were called in.
        leadingDocLines.forEach { sb.append(it).append("\n") }
        bodyLines.forEach { sb.append(it).append("\n") }
        return sb.toString()
    }

    /**
     * A captured name.
     *
     * @property holds what the name is captured by, as used in the failure message.
     * @property remedy the suggested fix for a schema type spelling.
     * @property frameworkRemedy the suggested fix for a well-known type spelling.
     * @property nested whether the captor is a nested type shadowing the name throughout the body.
     */
    private class Captor(
        val holds: String, val remedy: String, val frameworkRemedy: String, val nested: Boolean,
    )
}
