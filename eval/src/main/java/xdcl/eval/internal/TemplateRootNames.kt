package xdcl.eval.internal

import xdcl.eval.DiagnosticData
import xdcl.eval.EvalError
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedTemplate
import xdcl.text.SourceMap

/**
 * The diagnostic wording for templates that share a root name: the ambiguous-head error and
 * the W-TEMPLATE-ROOTNAME-SHARED warnings, one per declarer.
 */
internal object TemplateRootNames {
    /**
     * The qualified spelling of [template], or null when it is in no package or another
     * declarer has the same package and the same qualified name length.
     */
    fun spellingOf(
        template: ResolvedTemplate,
        declarers: List<ResolvedTemplate>,
    ): String? {
        val parts = template.qname.parts
        if (parts.size == 1) return null // no packages, nothing to qualify with
        val pkg = parts.subList(0, parts.size - 1)
        // The count includes [template] itself, so exactly 1 means no other declarer shares its
        // package at the same depth. A template absent from [declarers] counts 0 and gets no
        // spelling.
        val samePackage = declarers.count { t ->
            t.qname.parts.size == parts.size && t.qname.parts.subList(0, pkg.size) == pkg
        }
        // For qname a.b.Foo with declarers a.b.Foo and c.Foo, samePackage is 1 and the spelling is
        // the package plus the root name, e.g. "a.b.Foo" for root name "Foo".
        return if (samePackage == 1) (pkg + template.rootName).joinToString(".") else null
    }

    /**
     * The ambiguous-head error for a written name that several candidates declare. The message
     * names the declarers in declaration-site order and, as the way out, the qualified
     * spellings from [label] and rename clauses for the candidates no spelling reaches.
     */
    fun ambiguousHead(
        headText: String,
        loc: Int,
        endLoc: Int,
        templates: List<ResolvedTemplate>,
        label: (ResolvedTemplate) -> String?,
        sourceMaps: Map<String, SourceMap>,
    ): EvalError {
        val ways = WaysOut.of(templates, label)
        val tail = when {
            // This branch must come first: soleGroup is also true when there are neither spellings
            // nor unspellable candidates.
            ways.unspellable.isEmpty() ->
                "qualify it as ${quotedOr(ways.spellings)}"
            ways.soleGroup ->
                "they cannot be qualified apart, so one of them must be renamed"
            ways.spellings.isEmpty() ->
                renameClauses(ways.unspellable)
            else ->
                "qualify it as ${quotedOr(ways.spellings)}; ${renameClauses(ways.unspellable)}"
        }
        // The error code and suggestions are set only when some qualified spelling exists, so a
        // rename-only error carries neither.
        return EvalError(
            loc = loc,
            documentName = "config",
            message =
                "ambiguous template '$headText': ${declarerList(ways.sorted, sourceMaps)} " +
                "${quantifier(ways.sorted)} declare this root name; $tail",
            endLoc = endLoc,
            code = if (ways.spellings.isNotEmpty()) "C-AMBIGUOUS-TARGET" else null,
            data = if (ways.spellings.isNotEmpty()) {
                DiagnosticData.Suggestions(ways.spellings)
            } else {
                null
            },
        )
    }

    /**
     * One W-TEMPLATE-ROOTNAME-SHARED warning per declarer of [rootName] among [declarers].
     * Each message names every declarer site and the way out left open: the qualified
     * spellings, or rename clauses for the declarers no spelling reaches.
     */
    fun sharedRootNameWarnings(
        rootName: String,
        declarers: List<ResolvedTemplate>,
        sourceMaps: Map<String, SourceMap>,
    ): List<RegistryWarning> {
        // Each spelling is computed against the full declarer set, so a declarer sharing package
        // and depth with another gets none.
        val ways = WaysOut.of(declarers) { t -> spellingOf(t, declarers) }
        val tail = when {
            ways.unspellable.isEmpty() ->
                "a top-level body must write it qualified, as ${quotedOr(ways.spellings)}"
            ways.soleGroup ->
                "they cannot be qualified apart, so one of them must be renamed " +
                "before a top-level body can use it"
            ways.spellings.isEmpty() ->
                "a top-level body can reach none of them; ${renameClauses(ways.unspellable)}"
            else ->
                "a top-level body must write it qualified, as ${quotedOr(ways.spellings)}; " +
                    renameClauses(ways.unspellable)
        }
        val message =
            "templates ${declarerList(ways.sorted, sourceMaps)} " +
                "${quantifier(ways.sorted)} declare root name '$rootName'; $tail"
        // Every declarer gets the same message, but each warning is anchored at its own
        // declaration site.
        return declarers.map { d ->
            RegistryWarning(
                loc = d.declaredAt,
                documentName = d.declaredIn,
                message = message,
                // The root-name token span.
                endLoc = d.declaredAt + d.rootName.length,
                code = "W-TEMPLATE-ROOTNAME-SHARED",
            )
        }
    }

    /**
     * The candidates in declaration-site order, the sorted spellings that reach them, and the
     * candidates no spelling reaches.
     */
    private class WaysOut(
        val sorted: List<ResolvedTemplate>,
        val spellings: List<String>,
        val unspellable: List<ResolvedTemplate>,
    ) {
        /** No candidate is spellable and all share one package: only a rename reaches. */
        val soleGroup: Boolean
            get() = spellings.isEmpty() && unspellable.all {
                // all() on an empty list is true without calling the lambda, so unspellable[0] is
                // read only when the list has an element.
                packageOf(it) == packageOf(unspellable[0])
            }

        companion object {
            fun of(
                candidates: List<ResolvedTemplate>,
                spelling: (ResolvedTemplate) -> String?,
            ): WaysOut {
                // Declarers and rename clauses follow declaration-site order. Spellings are sorted
                // alphabetically separately, so their order does not depend on this.
                val sorted = sortedByDeclarationSite(candidates)
                val spelled = sorted.map { t -> t to spelling(t) }
                return WaysOut(
                    sorted = sorted,
                    spellings = spelled.mapNotNull { it.second }.sorted(),
                    unspellable = spelled.filter { it.second == null }.map { it.first },
                )
            }
        }
    }

    private fun declarerList(
        sorted: List<ResolvedTemplate>,
        sourceMaps: Map<String, SourceMap>,
    ): String = oxfordList(
        sorted.map { t -> "'${t.qname}' (at ${formatLocation(t, sourceMaps)})" },
    )

    /**
     * Two declarers read "both"; any other count reads "all".
     */
    private fun quantifier(sorted: List<ResolvedTemplate>): String =
        if (sorted.size == 2) "both" else "all"

    private fun quotedOr(spellings: List<String>): String =
        oxfordList(spellings.map { "'$it'" }, conjunction = "or")

    /**
     * One rename clause per package group: a packaged group cannot be qualified apart, and a
     * template in no package cannot be qualified at all; the two cases read differently.
     */
    private fun renameClauses(unspellable: List<ResolvedTemplate>): String =
        unspellable.groupBy { packageOf(it) }.entries.joinToString("; ") { (pkg, group) ->
            val names = oxfordList(group.map { "'${it.qname}'" })
            // groupBy keeps first-occurrence order, so clauses follow declaration-site order. An
            // empty package key marks templates in no package.
            when {
                pkg.isNotEmpty() ->
                    "$names cannot be qualified apart, so reaching them requires renaming one"
                group.size == 1 ->
                    "$names is in no package and cannot be qualified, so reaching it requires renaming it"
                else ->
                    "$names are in no package and cannot be qualified, so reaching each requires renaming it"
            }
        }

    private fun packageOf(template: ResolvedTemplate): List<String> = template.qname.parts.dropLast(1)
}
