/*
 * Defines the diagnostic code strings as compile-time constants, grouped under comment headings.
 * Each value repeats its constant's name with hyphens in place of underscores. Kotlin inlines
 * const vals into callers at compile time, so changing a value only takes effect once callers are
 * rebuilt. Renaming a constant leaves its string unchanged unless the string is edited too.
 */
package xdcl.eval

/**
 * Stable diagnostic codes.
 */
object DiagnosticCodes {
    // -- Conflicts --
    const val C_DEFAULT_CONFLICT = "C-DEFAULT-CONFLICT"
    const val C_DEFAULT_CONFLICT_LEAF = "C-DEFAULT-CONFLICT-LEAF"
    const val C_COMPOSE_WINDOW_INVERSION = "C-COMPOSE-WINDOW-INVERSION"
    const val C_COMPOSE_RESTRICT_COLLISION = "C-COMPOSE-RESTRICT-COLLISION"

    // -- Warnings --
    const val W_DEFAULT_CONFLICT = "W-DEFAULT-CONFLICT"
    const val W_DEFAULT_REDUNDANT = "W-DEFAULT-REDUNDANT"
    const val W_COMPOSE_NOOP_REMOVE = "W-COMPOSE-NOOP-REMOVE"
    const val W_COMPOSE_NONEMPTY_EMPTY_SEED = "W-COMPOSE-NONEMPTY-EMPTY-SEED"

    // -- Reference resolution --
    const val C_DID_YOU_MEAN = "C-DID-YOU-MEAN"
    const val C_AMBIGUOUS_TARGET = "C-AMBIGUOUS-TARGET"
    const val C_MISSING_PROPERTY = "C-MISSING-PROPERTY"
    const val C_AMBIGUOUS_UNION_BRANCH = "C-AMBIGUOUS-UNION-BRANCH"
    /**
     * The only code here with the R- prefix; the other codes in this group start with C-.
     */
    const val R_UNRESOLVED_REFERENCE = "R-UNRESOLVED-REFERENCE"

    // -- Prefab association --
    const val C_PREFAB_CONFLICT = "C-PREFAB-CONFLICT"
    const val C_PREFAB_KIND_MISMATCH = "C-PREFAB-KIND-MISMATCH"

    // -- Documentation references --
    const val W_DOC_UNRESOLVED_REFERENCE = "W-DOC-UNRESOLVED-REFERENCE"
    const val W_DOC_AMBIGUOUS_REFERENCE = "W-DOC-AMBIGUOUS-REFERENCE"

    // -- Reuse & composition --
    const val W_PREFAB_INTERPOSITION = "W-PREFAB-INTERPOSITION"

    const val W_TEMPLATE_ROOTNAME_SHARED = "W-TEMPLATE-ROOTNAME-SHARED"
}
