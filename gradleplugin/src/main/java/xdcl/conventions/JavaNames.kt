package xdcl.conventions

/**
 * How xdcl names become Java names. One function serves declarations and references alike, so a
 * generated type, a use of it and a doc link to it always agree.
 */
public object JavaNames {
    // Keywords, the literals and the restricted identifiers a type may not be named (JLS 3.9).
    private val RESERVED = setOf(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
        "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
        "volatile", "while", "_", "true", "false", "null",
        "var", "yield", "record", "sealed", "permits",
    )

    // The no-argument methods of Object, which an accessor of the same name would clash with.
    private val OBJECT_METHODS = setOf("clone", "finalize", "getClass", "hashCode", "notify", "notifyAll", "toString", "wait")

    /**
     * The Java identifier for the xdcl [name]: the name itself, or with a trailing `_` when Java reserves
     * it or it names a no-argument method of `Object`. Never contains `$`, which the generator keeps
     * for the names it mints.
     */
    public fun javaName(name: String): String = if (name in RESERVED || name in OBJECT_METHODS) name + "_" else name

    /** Whether [segment] can stand as one segment of a Java package name. */
    public fun isLegalPackageSegment(segment: String): Boolean =
        segment.isNotEmpty() && segment !in RESERVED &&
            Character.isJavaIdentifierStart(segment[0]) && segment.all { Character.isJavaIdentifierPart(it) } &&
            '$' !in segment

    /**
     * Why [ref] cannot name a class from generated code, or null when it can. The reference is pasted
     * into a file of its own package with no imports, so it must be fully qualified: two or more
     * dotted segments, each a legal Java identifier.
     */
    public fun classRefProblem(ref: String): String? {
        val segments = ref.split('.')
        segments.firstOrNull { !isLegalPackageSegment(it) }?.let {
            return "'$ref' is not a Java class name: '$it' is not a legal Java identifier"
        }
        if (segments.size < 2) {
            return "'$ref' is not a fully qualified Java class name; name the class with its package, " +
                "e.g. 'com.acme.$ref'"
        }
        return null
    }
}
