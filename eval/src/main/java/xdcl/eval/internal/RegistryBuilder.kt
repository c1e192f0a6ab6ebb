package xdcl.eval.internal

import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.PrimitiveKind
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedBoolLiteral
import xdcl.eval.ResolvedComparison
import xdcl.eval.ResolvedComparisonOp
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedFloatLiteral
import xdcl.eval.ResolvedIntLiteral
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedLiteral
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedMatches
import xdcl.eval.ResolvedPredicate
import xdcl.eval.ResolvedPredicateSubject
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRangeMembership
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedSetMembership
import xdcl.eval.ResolvedStringLiteral
import xdcl.eval.ResolvedSymbolLiteral
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.containsDefaultRule
import xdcl.eval.declaredProperties
import xdcl.eval.kindLabel
import xdcl.eval.renderTypeName
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.packageParts
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

internal class RegistryBuilder(
    private val schemas: List<NamedSchema> = emptyList(),
    private val preParsed: List<ParsedNamedSchema> = emptyList(),
) {
    /**
     * Only the first error is kept, because setError ignores later ones. errorResult fails if
     * nothing was set, so every failing path must call setError before returning false or null.
     */
    private var firstError: EvalError? = null

    // Each document's source map, for line/col resolution in messages.
    private val sourceMaps = LinkedHashMap<String, SourceMap>()

    /**
     * Stubs are created before any property is resolved and are filled in place later. A property
     * typed by a record therefore holds the same object whose properties are set afterwards.
     */
    private val recordStubs = LinkedHashMap<QName, ResolvedRecord>()
    private val traitStubs = LinkedHashMap<QName, ResolvedTrait>()

    private val resolvedAliases = LinkedHashMap<QName, ResolvedType>()
    private val resolvingAliases = LinkedHashSet<QName>()
    private val aliasDecls = LinkedHashMap<QName, DeclEntry<TypeAliasDecl>>()
    // Template qnames registered while collecting symbols, so scoped references to any
    // declaration kind can produce a precise error rather than "unresolved reference".
    private val templateQNames = LinkedHashSet<QName>()
    // Extensions keep their declarations so resolveExtension can resolve them (root name,
    // own-body properties, and `for …` target traits) once all traits are finalized.
    private val extensionDecls = LinkedHashMap<QName, DeclEntry<ExtensionDecl>>()
    private val resolvedTemplates = LinkedHashMap<QName, ResolvedTemplate>()
    private val resolvedExtensions = LinkedHashMap<QName, ResolvedExtension>()
    // The `for` clause's direct (non-trait) scope targets per extension, filled in resolveExtension.
    private val directTargetsByExtension = LinkedHashMap<ResolvedExtension, Set<QName>>()

    fun build(): RegistryBuildResult {
        // Each step is fail-fast: a parse error or unresolvable symbol stops processing and is
        // returned as an Errors result carrying only the first error.
        val parsedLocal = parseAll() ?: return errorResult()
        // Pre-parsed schemas are appended after the locally parsed ones and are never re-parsed.
        // If both use the same document name, the source map registered last wins.
        val parsed: List<ParsedSchema> = parsedLocal + adoptParsed(preParsed)

        // Collect non-fatal warnings (duplicate imports) so they can be
        // included in the final Built result.
        val warnings: MutableList<RegistryWarning> = mutableListOf()
        collectDuplicateImportWarnings(parsed, warnings)

        // On an import error the build returns Errors, and the duplicate-import warnings collected
        // above are dropped.
        if (!validateImports(parsed)) return errorResult()

        val recordDecls = mutableMapOf<QName, DeclEntry<RecordDecl>>()
        val traitDecls = mutableMapOf<QName, DeclEntry<TraitDecl>>()
        val templateDecls = mutableListOf<DeclEntry<TemplateDecl>>()

        if (!collectSymbols(parsed, recordDecls, traitDecls, templateDecls)) return errorResult()

        // Pre-register stubs for every record and trait so forward references resolve.
        // Their properties are filled in after every alias has resolved, so a
        // property can reference an alias declared later in the source.
        for ((qname, entry) in recordDecls) {
            recordStubs[qname] = ResolvedRecord(qname, entry.decl.closed)
        }
        for ((qname, entry) in traitDecls) {
            traitStubs[qname] = ResolvedTrait(qname, entry.decl.closed)
        }

        // Resolve type aliases eagerly so resolveTypeRef's alias arm
        // returns a populated ResolvedType, then fill record and trait
        // property lists now that every alias's resolved type is available.
        if (!resolveAllAliases()) return errorResult()
        // Traits are filled before records because mergeOwnAndTraitProperties reads each trait's
        // properties. Filling records first would merge trait property lists that are not
        // populated yet.
        if (!fillTraitProperties(traitDecls)) return errorResult()
        if (!fillRecordProperties(recordDecls)) return errorResult()

        // Resolve templates, then extensions; extensions come last so their
        // `for …` clause can name a resolved template.
        val templates = mutableListOf<ResolvedTemplate>()
        for (entry in templateDecls) {
            val resolved = resolveTemplate(entry) ?: return errorResult()
            templates.add(resolved)
            resolvedTemplates[resolved.qname] = resolved
        }

        val extensions = mutableListOf<ResolvedExtension>()
        // Extensions are resolved in declaration order. One may still target another declared
        // later, because target checks read extensionDecls rather than resolvedExtensions.
        for (entry in extensionDecls.values) {
            val resolved = resolveExtension(entry) ?: return errorResult()
            extensions.add(resolved)
            resolvedExtensions[resolved.qname] = resolved
        }

        // The full scope set (closed + open) backs the reverse index returned in the registry;
        // target-scope expansion and applicability use the open-filtered index.
        val allScopes: List<ExtensibleScope> = templates + recordStubs.values + extensions
        // Closed scopes stay in traitToScopes for the registry but never receive extensions.
        val extensibleScopes: List<ExtensibleScope> = allScopes.filterNot { it.closed }
        val traitToScopes = buildTraitToScopes(allScopes)
        val extensibleByTrait = buildTraitToScopes(extensibleScopes)
        populateExtensionTargetScopes(extensibleByTrait, extensions)

        // isApplicable reads ext.targetScopes, so this must run after
        // populateExtensionTargetScopes.
        val allApplicable = precomputeApplicableExtensions(extensibleByTrait, extensions)

        // The root-name/property conflict is checked on the unfiltered lists. An extension later
        // dropped for a root-name collision still fails the build if it clashes with a property.
        if (!checkExtensionPropertyConflicts(extensibleScopes, allApplicable)) return errorResult()

        val applicableExtensions = mutableMapOf<ExtensibleScope, List<ResolvedExtension>>()
        val warningsByScope = mutableMapOf<ExtensibleScope, Map<String, List<ResolvedExtension>>>()
        // Only open scopes get entries. A scope with no applicable extensions is absent from the
        // map rather than mapped to an empty list.
        for (scope in extensibleScopes) {
            val raw = allApplicable[scope] ?: continue
            // When several extensions applicable to the same scope share a root name, all of them
            // are dropped from that scope; none is kept. Example: three extensions with root 'x'
            // applicable to template T give one warning, and none of the three is applicable in T.
            // They stay applicable in other scopes and stay in rootNames.
            val collisions = raw.groupBy { it.rootName }.filterValues { it.size > 1 }
            for ((rootName, colliding) in collisions) {
                warnings.add(buildCollisionWarning(rootName, colliding, scope))
            }
            applicableExtensions[scope] = raw.filter { it.rootName !in collisions }
            if (collisions.isNotEmpty()) {
                warningsByScope[scope] = collisions
            }
        }

        // rootNames spans every extension, regardless of scope or collision filtering.
        val rootNames: Map<String, List<ResolvedExtension>> = extensions.groupBy { it.rootName }
        val templatesByRootName: Map<String, List<ResolvedTemplate>> = templates.groupBy { it.rootName }

        // Warn once per root name shared by more than one template.
        for ((rootName, declarers) in templatesByRootName) {
            if (declarers.size > 1) {
                warnings.addAll(TemplateRootNames.sharedRootNameWarnings(rootName, declarers, sourceMaps))
            }
        }

        return RegistryBuildResult.Built(
            SchemaRegistry(
                templatesByRootName,
                recordStubs.toMap(),
                applicableExtensions,
                rootNames,
                warningsByScope,
                warnings,
                sourceMaps.toMap(),
                traitStubs.toMap(),
                traitToScopes,
                resolvedAliases.toMap(),
            ),
        )
    }

    private fun setError(error: EvalError) {
        if (firstError == null) {
            firstError = error
        }
    }

    private fun errorResult(): RegistryBuildResult.Errors {
        val first = firstError ?: error("errorResult() with no firstError")
        return RegistryBuildResult.Errors(listOf(first), sourceMaps.toMap())
    }

    private fun parseAll(): List<ParsedSchema>? {
        val out = ArrayList<ParsedSchema>(schemas.size)
        for (schema in schemas) {
            val pr = Parser.parse(schema.documentName, schema.source)
            // The source map is stored before validity is checked, so a parse error can still be
            // shown with line and column.
            sourceMaps[schema.documentName] = pr.sourceMap
            when (pr) {
                is ParseResult.Valid -> out.add(
                    buildParsedSchema(schema.documentName, pr.file, pr.sourceMap)
                )
                is ParseResult.Invalid -> {
                    // Only the first error of the first failing document is kept. first() throws
                    // if an Invalid result carries no errors.
                    val first = pr.errors.first()
                    setError(
                        EvalError(
                            loc = first.loc,
                            documentName = schema.documentName,
                            message = first.message,
                            endLoc = first.endLoc,
                        )
                    )
                    return null
                }
            }
        }
        return out
    }

    private fun adoptParsed(input: List<ParsedNamedSchema>): List<ParsedSchema> =
        input.map { buildParsedSchema(it.documentName, it.file, it.sourceMap) }

    private fun buildParsedSchema(
        documentName: String,
        file: SchemaFile,
        sourceMap: SourceMap,
    ): ParsedSchema {
        sourceMaps[documentName] = sourceMap
        return ParsedSchema(
            documentName = documentName,
            file = file,
            sourceMap = sourceMap,
            pkg = file.packageParts,
            imports = file.imports.map { imp ->
                ImportInfo(
                    pkg = imp.name.parts.map { it.name },
                    loc = imp.loc,
                    endLoc = imp.endLoc,
                )
            },
        )
    }

    /**
     * Detects duplicate import declarations within a single schema file
     * and emits a [RegistryWarning] for each duplicate (so the second and
     * subsequent occurrences of the same package are flagged; the first is
     * the reference point and gets no warning). Duplicate imports are
     * legal but suspect.
     */
    private fun collectDuplicateImportWarnings(
        parsed: List<ParsedSchema>,
        warnings: MutableList<RegistryWarning>,
    ) {
        for (ps in parsed) {
            // Imports are tracked per file, so the same import in two different files is not a
            // duplicate. Package paths compare by list equality.
            val firstLocByPkg = HashMap<List<String>, Int>()
            for (imp in ps.imports) {
                val firstLoc = firstLocByPkg[imp.pkg]
                if (firstLoc != null) {
                    val firstPos = ps.sourceMap.resolve(firstLoc)
                    val message = "duplicate import of package '${imp.pkg.joinToString(".")}'; " +
                        "first imported at ${locationPrefix(ps.documentName, firstPos)}"
                    warnings.add(
                        RegistryWarning(
                            loc = imp.loc,
                            documentName = ps.documentName,
                            message = message,
                            endLoc = imp.endLoc,
                        )
                    )
                } else {
                    firstLocByPkg[imp.pkg] = imp.loc
                }
            }
        }
    }

    private fun validateImports(parsed: List<ParsedSchema>): Boolean {
        // An import is valid if any document declares that package, including the importing
        // document itself.
        val declaredPackages: Set<List<String>> = parsed.map { it.pkg }.toHashSet()
        for (ps in parsed) {
            for (imp in ps.imports) {
                if (imp.pkg !in declaredPackages) {
                    setError(
                        EvalError(
                            loc = imp.loc,
                            documentName = ps.documentName,
                            message = "imported package '${imp.pkg.joinToString(".")}' is not defined",
                            endLoc = imp.endLoc,
                        )
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Iterates every parsed file, names every record / trait / template / alias / extension, surfaces
     * any duplicate qname, and routes each declaration into the matching per-kind map. Extension
     * declarations are kept so `build` can resolve them later. Extends the parameter maps in place.
     * Returns true on success or false if a duplicate was found (with the error already set).
     */
    private fun collectSymbols(
        parsed: List<ParsedSchema>,
        recordDecls: MutableMap<QName, DeclEntry<RecordDecl>>,
        traitDecls: MutableMap<QName, DeclEntry<TraitDecl>>,
        templateDecls: MutableList<DeclEntry<TemplateDecl>>,
    ): Boolean {
        val seenNames = HashMap<QName, Pair<Int, String>>()
        for (ps in parsed) {
            // Imports are made distinct so that importing one package twice does not make a name
            // found there count as two matches, which lookupQNameWithContext would report as
            // ambiguous.
            val imports = ps.imports.map { it.pkg }.distinct()
            val ctx = ResolutionContext(documentName = ps.documentName, pkg = ps.pkg, imports = imports)
            for (decl in ps.file.decls) {
                val simpleName = decl.name.name
                // The qname ignores the declaration kind. A record and a trait with the same name
                // in one package collide, even when declared in different files.
                val qname = QName(ps.pkg + simpleName)
                val previous = seenNames[qname]
                if (previous != null) {
                    val (prevLoc, prevDoc) = previous
                    // Every document's source map was registered while parsing or adopting, so a
                    // miss here is an internal error.
                    val prevSm = sourceMaps[prevDoc] ?: error("missing source map for $prevDoc")
                    val prevPos = prevSm.resolve(prevLoc)
                    setError(
                        EvalError(
                            loc = decl.loc,
                            documentName = ps.documentName,
                            message = "duplicate declaration of '$qname'; " +
                                "first declared at ${locationPrefix(prevDoc, prevPos)}",
                            endLoc = decl.endLoc,
                        )
                    )
                    return false
                }
                seenNames[qname] = decl.loc to ps.documentName
                when (decl) {
                    is TemplateDecl -> {
                        templateDecls.add(DeclEntry(decl, ctx))
                        templateQNames.add(qname)
                    }
                    is RecordDecl   -> recordDecls[qname] = DeclEntry(decl, ctx)
                    is TraitDecl    -> traitDecls[qname] = DeclEntry(decl, ctx)
                    is TypeAliasDecl -> aliasDecls[qname] = DeclEntry(decl, ctx)
                    is ExtensionDecl -> extensionDecls[qname] = DeclEntry(decl, ctx)
                }
            }
        }
        return true
    }

    private fun resolveAllAliases(): Boolean {
        for (qname in aliasDecls.keys) {
            if (resolveAliasByQName(qname) == null) return false
        }
        return true
    }

    /**
     * Resolves a declared alias and memoizes the result. A cycle (directly or
     * indirectly self-referential) is reported as an eval-time error rather than
     * recursing forever.
     */
    private fun resolveAliasByQName(qname: QName): ResolvedType? {
        // The result is memoized, so an alias used in many places is resolved once and every use
        // shares the same result.
        resolvedAliases[qname]?.let { return it }
        // Reaching an alias that is still in progress means the chain has looped back to it.
        if (qname in resolvingAliases) {
            val entry = aliasDecls[qname] ?: error("missing alias decl for $qname")
            // Insertion order gives the chain from its outermost in-progress alias. Example:
            // resolving A, which references B, which references A, gives "A → B → A".
            val path = (resolvingAliases.toList() + qname).joinToString(" → ")
            setError(
                EvalError(
                    loc = entry.decl.loc,
                    documentName = entry.ctx.documentName,
                    message = "type alias '$qname' has a cycle: $path",
                    endLoc = entry.decl.endLoc,
                )
            )
            return null
        }
        val entry = aliasDecls[qname] ?: error("resolveAliasByQName called for unknown $qname")
        resolvingAliases.add(qname)
        // The finally removes the qname on both success and failure, so the in-progress set only
        // ever holds the current resolution chain.
        val resolved = try {
            resolveType(entry.decl.type, entry.ctx) ?: return null
        } finally {
            resolvingAliases.remove(qname)
        }
        // An alias whose body is, or resolves to, a union is re-wrapped under the alias's own
        // qname, keeping the branches and docs. Example: `type A = B`, with B a union, stores a
        // union named A with B's branches.
        val stored = if (entry.decl.type is UnionType || resolved is ResolvedUnion) {
            val branches = (resolved as? ResolvedUnion)?.branches ?: listOf(resolved)
            val branchDocs = (resolved as? ResolvedUnion)?.branchDocs ?: emptyList()
            ResolvedUnion(qname = qname, branches = branches, branchDocs = branchDocs)
        } else {
            when (resolved) {
                is ResolvedRefinement -> resolved.copy(aliasName = qname)
                else -> resolved
            }
        }
        resolvedAliases[qname] = stored
        return stored
    }

    private fun fillRecordProperties(recordDecls: Map<QName, DeclEntry<RecordDecl>>): Boolean {
        // Resolve each record's own properties, then merge in its traits' (an overlap is
        // rejected), and fill the stub allocated earlier.
        for ((qname, entry) in recordDecls) {
            val stub = recordStubs[qname] ?: error("missing stub for $qname")
            val ownProperties = resolvePropertyList(entry.decl.properties, entry.ctx, "record", qname.last) ?: return false
            val traitRefs = resolveTraitRefs(entry.decl.traits, entry.ctx) ?: return false
            val merged = mergeOwnAndTraitProperties(
                ownProperties, traitRefs, "record '${qname.last}'",
                entry.decl.loc, entry.decl.endLoc, entry.ctx,
            ) ?: return false
            // The check runs on the merged list, so a record also rejects a `default`-typed
            // property carried in by one of its traits. Templates skip this check.
            if (!checkNoDefaultRuleCarrier(merged, "record", qname.last, entry.decl.loc, entry.decl.endLoc, entry.ctx)) return false
            // The stub is filled in place rather than replaced, so references taken earlier see
            // these properties.
            stub.properties = merged
            stub.traits = traitRefs.toSet()
        }
        return true
    }

    /**
     * Merges a declaring scope's own properties with those carried by its traits. A trait
     * property whose name collides with the declaring scope's own properties, or with another
     * trait's, is a resolve error.
     */
    private fun mergeOwnAndTraitProperties(
        ownProperties: List<ResolvedProperty>,
        traitRefs: List<ResolvedTrait>,
        ownerSite: String,
        ownerLoc: Int,
        ownerEndLoc: Int,
        ctx: ResolutionContext,
    ): List<ResolvedProperty>? {
        val merged = ArrayList<ResolvedProperty>(ownProperties.size)
        // Values are the site labels used in the error, as in "property 'id' declared in both
        // record 'User' and trait 'Keyed'". The error is located at the owner, not at the
        // property.
        val seen = HashMap<String, String>() // property name -> first declaring site
        for (p in ownProperties) {
            merged.add(p)
            seen[p.name] = ownerSite
        }
        for (trait in traitRefs) {
            val site = "trait '${trait.qname.last}'"
            for (p in trait.properties) {
                val prior = seen[p.name]
                if (prior != null) {
                    setError(
                        EvalError(
                            loc = ownerLoc,
                            documentName = ctx.documentName,
                            message = "property '${p.name}' declared in both $prior and $site",
                            endLoc = ownerEndLoc,
                        )
                    )
                    return null
                }
                merged.add(p)
                seen[p.name] = site
            }
        }
        return merged
    }

    /**
     * Rejects a property whose type contains the `default` rule on a record or extension; such a
     * slot may only be declared on a template (directly or via a trait it carries).
     */
    private fun checkNoDefaultRuleCarrier(
        merged: List<ResolvedProperty>,
        ownerKind: String,
        ownerName: String,
        ownerLoc: Int,
        ownerEndLoc: Int,
        ctx: ResolutionContext,
    ): Boolean {
        for (p in merged) {
            if (p.type.containsDefaultRule()) {
                setError(
                    EvalError(
                        loc = ownerLoc,
                        documentName = ctx.documentName,
                        message = "'${renderTypeName(p.type)}'-typed property '${p.name}' is not " +
                            "allowed on $ownerKind '$ownerName'; a " +
                            (if (p.type is ResolvedList) "defaults" else "prefabs") +
                            " slot may only be declared on a template (directly or via a trait it carries)",
                        endLoc = ownerEndLoc,
                    )
                )
                return false
            }
        }
        return true
    }

    private fun fillTraitProperties(traitDecls: Map<QName, DeclEntry<TraitDecl>>): Boolean {
        for ((qname, entry) in traitDecls) {
            val stub = traitStubs[qname] ?: error("missing stub for $qname")
            val props = resolvePropertyList(entry.decl.properties, entry.ctx, "trait", qname.last) ?: return false
            stub.properties = props
        }
        return true
    }

    /**
     * Resolves a template declaration: resolves its root's properties, folds in its traits'
     * properties, and carries the trait refs on the resolved scope.
     */
    private fun resolveTemplate(entry: DeclEntry<TemplateDecl>): ResolvedTemplate? {
        val decl = entry.decl
        val ctx = entry.ctx
        val ownProperties = resolvePropertyList(decl.root.properties, ctx, "template", decl.name.name) ?: return null
        val traitRefs = resolveTraitRefs(decl.traits, ctx) ?: return null
        val merged = mergeOwnAndTraitProperties(
            ownProperties, traitRefs, "template '${decl.name.name}'",
            decl.loc, decl.endLoc, ctx,
        ) ?: return null
        return ResolvedTemplate(
            QName(ctx.pkg + decl.name.name),
            decl.root.rootName.name,
            merged,
            traitRefs.toSet(),
            decl.closed,
            ctx.documentName,
            decl.root.rootName.loc,
        )
    }

    /**
     * Resolution of an extension declaration: root name, body
     * properties, and the targets of its `for …` clause (trait refs and/or
     * template/record/extension refs). Direct (non-trait) targets are recorded in
     * [directTargetsByExtension] for applicability once all scopes are resolved.
     */
    private fun resolveExtension(entry: DeclEntry<ExtensionDecl>): ResolvedExtension? {
        val decl = entry.decl
        val ctx = entry.ctx
        val targetTraits = LinkedHashSet<ResolvedTrait>()
        val directTargets = LinkedHashSet<QName>()
        for (targetRef in decl.targetTraits) {
            when (val target = resolveExtensionTargetRef(targetRef, ctx) ?: return null) {
                is ExtensionTarget.OnTrait -> targetTraits.add(target.trait)
                is ExtensionTarget.OnScope -> directTargets.add(target.qname)
            }
        }
        // Carried traits and the effective body property list: an extension's own properties
        // plus its traits' properties are one list, merged below with the trait/own overlap check.
        val resolvedBodyTraits = resolveTraitRefs(decl.traits, ctx) ?: return null
        val ownProperties = resolvePropertyList(decl.root.properties, ctx, "extension", decl.name.name) ?: return null
        val properties = mergeOwnAndTraitProperties(
            ownProperties, resolvedBodyTraits, "extension '${decl.name.name}'",
            decl.loc, decl.endLoc, ctx,
        ) ?: return null
        if (!checkNoDefaultRuleCarrier(properties, "extension", decl.name.name, decl.loc, decl.endLoc, ctx)) return null
        val extension = ResolvedExtension(
            QName(ctx.pkg + decl.name.name),
            decl.root.rootName.name,
            properties,
            resolvedBodyTraits.toSet(),
            targetTraits,
            decl.loc,
            ctx.documentName,
            decl.name.loc,
            decl.closed,
        )
        directTargetsByExtension[extension] = directTargets
        return extension
    }

    /**
     * Resolves one target reference in an extension's `for …` clause. A trait target is an
     * applicability predicate; a template, record, or extension target is recorded as a direct
     * scope target. Closed targets and type aliases are rejected.
     */
    private fun resolveExtensionTargetRef(expr: TypeRef, ctx: ResolutionContext): ExtensionTarget? {
        val qname = lookupQNameWithContext(expr, ctx, EXTENSION_TARGET_REF) ?: return null
        traitStubs[qname]?.let { trait ->
            if (trait.closed) {
                setError(closedTargetError(expr, ctx, "'${qname.last}' is closed and cannot be an extension target"))
                return null
            }
            return ExtensionTarget.OnTrait(trait)
        }
        // Declared qnames are unique across kinds, so at most one of these lookups matches.
        // Extensions are checked through their declarations because a target extension may be
        // declared later and not yet be in resolvedExtensions.
        resolvedTemplates[qname]?.let { return directTarget(expr, ctx, qname, it.closed) }
        recordStubs[qname]?.let { return directTarget(expr, ctx, qname, it.closed) }
        extensionDecls[qname]?.let { return directTarget(expr, ctx, qname, it.decl.closed) }
        if (qname in aliasDecls) {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is a type alias and cannot be an extension target",
                    endLoc = expr.endLoc,
                )
            )
            return null
        }
        setError(
            EvalError(
                loc = expr.loc,
                documentName = ctx.documentName,
                message = "unresolved reference '${qname.last}'",
                endLoc = expr.endLoc,
                code = "R-UNRESOLVED-REFERENCE",
                data = DiagnosticData.UnresolvedReference(qname.last),
            )
        )
        return null
    }

    private fun directTarget(expr: TypeRef, ctx: ResolutionContext, qname: QName, closed: Boolean): ExtensionTarget? {
        if (closed) {
            setError(closedTargetError(expr, ctx, "'${qname.last}' is closed and cannot be extended"))
            return null
        }
        return ExtensionTarget.OnScope(qname)
    }

    private fun closedTargetError(expr: TypeRef, ctx: ResolutionContext, message: String): EvalError =
        EvalError(
            loc = expr.loc,
            documentName = ctx.documentName,
            message = message,
            endLoc = expr.endLoc,
        )

    private sealed interface ExtensionTarget {
        data class OnTrait(val trait: ResolvedTrait) : ExtensionTarget
        data class OnScope(val qname: QName) : ExtensionTarget
    }

    /**
     * For every materialization scope, the extensions applicable to it. Candidates are an
     * extension's direct target scopes, or else the scopes carrying the rarest of its target
     * traits; each candidate is then checked with [isApplicable].
     */
    private fun precomputeApplicableExtensions(
        traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
        extensions: List<ResolvedExtension>,
    ): Map<ExtensibleScope, List<ResolvedExtension>> {
        val applicableByScope = LinkedHashMap<ExtensibleScope, MutableList<ResolvedExtension>>()
        for (ext in extensions) {
            // A `for <scope>` target grants direct applicability; its scopes were recorded directly.
            val candidateScopes: Collection<ExtensibleScope> = if (!directTargetsByExtension[ext].isNullOrEmpty()) {
                ext.targetScopes
            } else {
                // An extension with no direct targets must name at least one target trait.
                // Otherwise this throws IllegalStateException and the build aborts instead of
                // returning Errors.
                check(ext.targetTraits.isNotEmpty()) {
                    "extension '${ext.qname}' has no `for` target"
                }
                // A scope must carry every target trait, so scanning only the scopes of the trait
                // carried by the fewest scopes loses nothing. Example: traits A on 50 scopes and B
                // on 3 scopes give 3 isApplicable checks instead of 50. A trait carried by no
                // scope counts as 0 and yields no candidates. The continue is reached only for an
                // empty trait set, which the check above already rejects.
                val rarestTargetTrait = ext.targetTraits.minByOrNull { traitToScopes[it]?.size ?: 0 } ?: continue
                traitToScopes[rarestTargetTrait] ?: emptyList()
            }
            for (scope in candidateScopes) {
                if (isApplicable(ext, scope)) {
                    applicableByScope.getOrPut(scope) { mutableListOf() }.add(ext)
                }
            }
        }
        return applicableByScope
    }

    /**
     * Whether [ext] applies to [scope]: the scope carries all of the extension's target traits and,
     * when the extension has target scopes, is among them.
     */
    private fun isApplicable(ext: ResolvedExtension, scope: ExtensibleScope): Boolean {
        val tt = ext.targetTraitArray
        val scopeTraits = scope.traits
        for (i in tt.indices) if (tt[i] !in scopeTraits) return false
        // targetScopes is set for every extension before this runs. For a trait-only extension it
        // holds every scope carrying any of its target traits, so the all-traits loop above is
        // what narrows it. Example: `for A, B`, with scope S1 carrying only A and S2 carrying
        // both, applies to S2 only.
        return ext.targetScopes.isEmpty() || scope in ext.targetScopes
    }

    /** Reverse index from each trait to the scopes carrying it. */
    private fun buildTraitToScopes(scopes: List<ExtensibleScope>): Map<ResolvedTrait, List<ExtensibleScope>> {
        val map = HashMap<ResolvedTrait, MutableList<ExtensibleScope>>()
        for (scope in scopes) {
            for (trait in scope.traits) {
                map.getOrPut(trait) { mutableListOf() }.add(scope)
            }
        }
        return map
    }

    /**
     * Records every extension's target scopes: its direct targets, or else every scope carrying
     * any of its target traits.
     */
    private fun populateExtensionTargetScopes(
        traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
        extensions: List<ResolvedExtension>,
    ) {
        for (ext in extensions) {
            val directTargets = directTargetsByExtension[ext].orEmpty()
            ext.targetScopes = when {
                // directTargetScope needs every template and extension already resolved, which
                // holds because this runs after both loops in build. The LinkedHashSet keeps the
                // order of the `for` clause.
                directTargets.isNotEmpty() -> directTargets.mapTo(LinkedHashSet<ExtensibleScope>(directTargets.size)) { directTargetScope(it) }
                else -> {
                    val matching = LinkedHashSet<ExtensibleScope>()
                    for (trait in ext.targetTraits) {
                        traitToScopes[trait]?.let { matching.addAll(it) }
                    }
                    matching
                }
            }
        }
    }

    /** Resolves a direct `for <scope>` reference to its materialization scope. A missing entry is an internal error. */
    private fun directTargetScope(qname: QName): ExtensibleScope =
        resolvedTemplates[qname]
            ?: recordStubs[qname]
            ?: resolvedExtensions[qname]
            ?: error("direct extension target '$qname' resolved to no scope")

    /**
     * An applicable extension whose root name equals a property declared on the scope is an error.
     */
    private fun checkExtensionPropertyConflicts(
        extensibleScopes: List<ExtensibleScope>,
        applicableByScope: Map<ExtensibleScope, List<ResolvedExtension>>,
    ): Boolean {
        for (scope in extensibleScopes) {
            val applicable = applicableByScope[scope] ?: continue
            val propertyNames = scope.declaredProperties.mapTo(HashSet()) { it.name }
            for (ext in applicable) {
                if (ext.rootName in propertyNames) {
                    setError(
                        EvalError(
                            loc = ext.declaredAt,
                            documentName = ext.declaredIn,
                            message = "extension '${ext.qname.last}' rootName '${ext.rootName}' " +
                                "conflicts with property '${ext.rootName}' on " +
                                "${scope.kindLabel} '${scope.qname.last}'",
                        )
                    )
                    return false
                }
            }
        }
        return true
    }

    private fun resolveTraitRefs(refs: List<TypeRef>, ctx: ResolutionContext): List<ResolvedTrait>? =
        refs.map { resolveTraitRef(it, ctx) ?: return null }

    private fun resolveTraitRef(expr: TypeRef, ctx: ResolutionContext): ResolvedTrait? {
        val qname = lookupQNameWithContext(expr, ctx, TRAIT_REF) ?: return null
        return traitStubs[qname] ?: run {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is not a trait",
                    endLoc = expr.endLoc,
                )
            )
            null
        }
    }

    /**
     * Resolves [propertyDecls] against [ctx]. [ownerKind]/[ownerName] name the containing
     * declaration in the duplicate-property error.
     */
    private fun resolvePropertyList(propertyDecls: List<PropertyDecl>, ctx: ResolutionContext, ownerKind: String, ownerName: String): List<ResolvedProperty>? {
        // Two properties in the same declaration may not share a name.
        val nameDeclAt = HashMap<String, Int>()
        // All names are checked before any type is resolved, so a duplicate property is reported
        // ahead of a type error in a later property.
        for (propDecl in propertyDecls) {
            val name = propDecl.name.name
            val priorLoc = nameDeclAt[name]
            if (priorLoc != null) {
                val sm = sourceMaps[ctx.documentName] ?: error("missing source map for ${ctx.documentName}")
                val prevPos = sm.resolve(priorLoc)
                setError(
                    EvalError(
                        loc = propDecl.loc,
                        documentName = ctx.documentName,
                        message = "duplicate property '$name' in $ownerKind '$ownerName'; " +
                            "first declared at ${locationPrefix(ctx.documentName, prevPos)}",
                        endLoc = propDecl.endLoc,
                    )
                )
                return null
            }
            nameDeclAt[name] = propDecl.loc
        }
        val out = ArrayList<ResolvedProperty>(propertyDecls.size)
        for (propDecl in propertyDecls) {
            val resolvedType = resolveType(propDecl.type, ctx) ?: return null
            // 'default' is legal only as the element type of a list or the value type of a
            // String-keyed map; anywhere else in a property's type it is rejected.
            val isDefaultRuleList = resolvedType is ResolvedList && resolvedType.element === ResolvedDefaultRule
            val isDefaultRuleStringMap = resolvedType is ResolvedMap &&
                resolvedType.value === ResolvedDefaultRule &&
                (resolvedType.key as? ResolvedPrimitive)?.kind == PrimitiveKind.String
            if (resolvedType.containsDefaultRule() && !isDefaultRuleList && !isDefaultRuleStringMap) {
                setError(
                    EvalError(
                        loc = propDecl.type.loc,
                        documentName = ctx.documentName,
                        message = "'default' may only be used as the element type of a list " +
                            "('[default]') or the value type of a String-keyed map " +
                            "('[String: default]'); found '${renderTypeName(resolvedType)}'",
                        endLoc = propDecl.type.endLoc,
                    )
                )
                return null
            }
            propDecl.default?.let { defExpr ->
                if (!defaultMatchesType(defExpr, resolvedType)) {
                    setError(
                        EvalError(
                            loc = defExpr.loc,
                            documentName = ctx.documentName,
                            message = "default value of type ${defExpr.primitiveKind.name} " +
                                "does not match declared type ${renderTypeName(resolvedType)}",
                            endLoc = defExpr.endLoc,
                        )
                    )
                    return null
                }
                // A kind-compatible default that fails to bind may violate a refinement; report the
                // first such refinement, with did-you-mean suggestions when there are any.
                if (DefaultLiteral.bind(defExpr, resolvedType) == null) {
                    DefaultLiteral.firstKindCompatibleRefinement(defExpr, resolvedType)?.let { refinement ->
                        val effectiveValue = DefaultLiteral.effective(defExpr)
                        val suggestions = RefinementChecker.suggestionNames(effectiveValue, refinement.predicate)
                        setError(
                            EvalError(
                                loc = defExpr.loc,
                                documentName = ctx.documentName,
                                message = RefinementChecker.violationMessage(effectiveValue, refinement, "default value"),
                                endLoc = defExpr.endLoc,
                                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                            )
                        )
                        return null
                    }
                }
            }
            out.add(
                ResolvedProperty(
                    name = propDecl.name.name,
                    type = resolvedType,
                    optional = propDecl.optional,
                    default = propDecl.default,
                    loc = propDecl.loc,
                    declaredIn = ctx.documentName,
                )
            )
        }
        return out
    }

    /** Literal-kind compatibility of a default value with the declared type. */
    private fun defaultMatchesType(literal: LiteralValue, type: ResolvedType): Boolean =
        DefaultLiteral.kindMatches(literal, type)

    private fun resolveType(expr: TypeExpr, ctx: ResolutionContext): ResolvedType? {
        return when (expr) {
            is PrimitiveType -> ResolvedPrimitive(expr.kind.resolved)
            is ListType -> {
                val element = resolveType(expr.element, ctx) ?: return null
                ResolvedList(element)
            }
            is MapType -> {
                val keyExpr = expr.key
                // A key written as a name is looked up with MAP_KEY_REF, which only limits the
                // suggestions when lookup fails. A record key still resolves and is then rejected
                // by checkMapKeyType.
                val key = (if (keyExpr is TypeRef) resolveTypeRef(keyExpr, ctx, MAP_KEY_REF) else resolveType(keyExpr, ctx))
                    ?: return null
                if (!checkMapKeyType(key, keyExpr, ctx)) return null
                val value = resolveType(expr.value, ctx) ?: return null
                ResolvedMap(key, value)
            }
            is UnionType    -> resolveUnionType(expr, ctx)
            is TypeRef      -> resolveTypeRef(expr, ctx)
            is RefinedType  -> resolveRefinedType(expr, ctx)
        }
    }

    // A map key must be a primitive type, a refinement of one, or `default`.
    private fun checkMapKeyType(key: ResolvedType, keyExpr: TypeExpr, ctx: ResolutionContext): Boolean {
        // `default` is accepted as a key type here. Where the default rule may actually appear is
        // checked per property in resolvePropertyList.
        if (key is ResolvedPrimitive || key is ResolvedRefinement || key === ResolvedDefaultRule) return true
        setError(
            EvalError(
                loc = keyExpr.loc,
                documentName = ctx.documentName,
                message = "map key type '${renderTypeName(key)}' is not supported: a map key must " +
                    "be a primitive type (Bool, Int, Float, String, Symbol) or a refinement of one",
                endLoc = keyExpr.endLoc,
            )
        )
        return false
    }

    private fun resolveRefinedType(expr: RefinedType, ctx: ResolutionContext): ResolvedRefinement? {
        val baseExpr = expr.base
        val base = if (baseExpr is TypeRef) {
            resolveTypeRef(baseExpr, ctx, REFINEMENT_BASE_REF)
        } else {
            resolveType(baseExpr, ctx)
        } ?: return null
        if (base !is ResolvedPrimitive) {
            val message = if (base is ResolvedRefinement) {
                "refinement of a refinement type is not supported (base type '${renderTypeName(base)}' is itself a refinement)"
            } else {
                "refinement base must be a primitive type (got '${renderTypeName(base)}')"
            }
            setError(
                EvalError(
                    loc = expr.base.loc,
                    documentName = ctx.documentName,
                    message = message,
                    endLoc = expr.base.endLoc,
                )
            )
            return null
        }
        val predicate = resolvePredicate(expr.predicate, base, ctx) ?: return null
        return ResolvedRefinement(
            aliasName = QName(listOf("<anonymous>")),
            base = base,
            predicate = predicate,
        )
    }

    private fun resolvePredicate(predicate: Predicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedPredicate? =
        when (predicate) {
            is ComparisonPredicate      -> resolveComparisonPredicate(predicate, base, ctx)
            is RangeMembershipPredicate -> resolveRangeMembershipPredicate(predicate, base, ctx)
            is SetMembershipPredicate   -> resolveSetMembershipPredicate(predicate, base, ctx)
            is MatchesPredicate         -> resolveMatchesPredicate(predicate, base, ctx)
        }

    private fun resolveComparisonPredicate(ast: ComparisonPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedComparison? {
        val expectedKind = expectedSubjectKind(ast.subject, base, ast.loc, ast.endLoc, ctx) ?: return null
        // The literal's kind must equal the expected kind exactly; no conversion between literal
        // kinds is applied. Example: `length >= 1` on a String base needs an Int literal.
        if (ast.value.primitiveKind != expectedKind) {
            setError(
                EvalError(
                    loc = ast.value.loc,
                    documentName = ctx.documentName,
                    message = "comparison literal type mismatch: expected ${expectedKind.name}, got ${ast.value.primitiveKind.name}",
                    endLoc = ast.value.endLoc,
                )
            )
            return null
        }
        return ResolvedComparison(ast.subject.toResolved(), ast.op.toResolved(), ast.value.toResolved())
    }

    private fun resolveRangeMembershipPredicate(ast: RangeMembershipPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedRangeMembership? {
        val expectedKind = expectedSubjectKind(ast.subject, base, ast.loc, ast.endLoc, ctx) ?: return null
        // With the `length` subject the expected kind is Int, so `length in 1..10` is accepted on
        // a String base.
        if (expectedKind != PrimitiveKind.Int && expectedKind != PrimitiveKind.Float) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "range membership requires Int or Float subject (got ${expectedKind.name})",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        if (ast.lo.primitiveKind != expectedKind || ast.hi.primitiveKind != expectedKind) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "range bounds must be ${expectedKind.name} literals",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        val loInt = (ast.lo as? IntLiteral)?.value
        val hiInt = (ast.hi as? IntLiteral)?.value
        // Only Int bounds are compared, and equal bounds are accepted. Example: `in 5..3` is
        // rejected, while `in 3..3` is accepted.
        if (loInt != null && hiInt != null && loInt > hiInt) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "range lower bound ($loInt) must not exceed upper bound ($hiInt)",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        return ResolvedRangeMembership(ast.subject.toResolved(), ast.lo.toResolved(), ast.hi.toResolved())
    }

    private fun resolveSetMembershipPredicate(ast: SetMembershipPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedSetMembership? {
        for (v in ast.values) {
            // Set values are compared with the base kind itself; set membership has no `length`
            // subject.
            if (v.primitiveKind != base.kind) {
                setError(
                    EvalError(
                        loc = v.loc,
                        documentName = ctx.documentName,
                        message = "set value type mismatch: expected ${base.kind.name}, got ${v.primitiveKind.name}",
                        endLoc = v.endLoc,
                    )
                )
                return null
            }
        }
        return ResolvedSetMembership(ast.values.map { it.toResolved() })
    }

    private fun resolveMatchesPredicate(ast: MatchesPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedMatches? {
        if (base.kind != PrimitiveKind.String) {
            setError(
                EvalError(
                    loc = ast.loc,
                    documentName = ctx.documentName,
                    message = "'matches' is only valid on String values (base is ${base.kind.name})",
                    endLoc = ast.endLoc,
                )
            )
            return null
        }
        try {
            // The compiled Regex is discarded and only the pattern string is stored. The lint
            // below only ever sees patterns that compile.
            Regex(ast.pattern.value)
        } catch (e: Throwable) {
            // Throwable, so an Error raised while compiling the pattern is reported too.
            setError(
                EvalError(
                    loc = ast.pattern.loc,
                    documentName = ctx.documentName,
                    message = "invalid regex pattern: ${regexErrorDescription(e)}",
                    endLoc = ast.pattern.endLoc,
                )
            )
            return null
        }
        // Valid but potentially catastrophic-backtracking patterns are rejected here.
        SafeRegexLint.problem(ast.pattern.value)?.let { reason ->
            setError(
                EvalError(
                    loc = ast.pattern.loc,
                    documentName = ctx.documentName,
                    message = "refinement pattern '${ast.pattern.value}' is rejected as potentially " +
                        "catastrophic-backtracking (ReDoS): $reason",
                    endLoc = ast.pattern.endLoc,
                )
            )
            return null
        }
        return ResolvedMatches(ast.pattern.value)
    }

    // Valid subject/base pairs: subject=value requires base to be any primitive
    // kind; subject=length requires base to be String (length(n) is only valid
    // on String). Returns the required Kind of the comparison/set value
    // literals, or null after setting an error.
    private fun expectedSubjectKind(
        subject: PredicateSubject,
        base: ResolvedPrimitive,
        loc: Int,
        endLoc: Int,
        ctx: ResolutionContext,
    ): PrimitiveKind? = when (subject) {
        // `value` compares against the base kind itself, while `length` always compares against
        // Int.
        PredicateSubject.Value -> base.kind
        PredicateSubject.Length -> {
            if (base.kind != PrimitiveKind.String) {
                setError(
                    EvalError(
                        loc = loc,
                        documentName = ctx.documentName,
                        message = "'length' is only valid on String values (base is ${base.kind.name})",
                        endLoc = endLoc,
                    )
                )
                null
            } else PrimitiveKind.Int
        }
    }

    private fun PredicateSubject.toResolved(): ResolvedPredicateSubject = when (this) {
        PredicateSubject.Value -> ResolvedPredicateSubject.Value
        PredicateSubject.Length -> ResolvedPredicateSubject.Length
    }

    private fun ComparisonOp.toResolved(): ResolvedComparisonOp = when (this) {
        ComparisonOp.EQ -> ResolvedComparisonOp.EQ
        ComparisonOp.NEQ -> ResolvedComparisonOp.NEQ
        ComparisonOp.LT -> ResolvedComparisonOp.LT
        ComparisonOp.LE -> ResolvedComparisonOp.LE
        ComparisonOp.GT -> ResolvedComparisonOp.GT
        ComparisonOp.GE -> ResolvedComparisonOp.GE
    }

    private fun LiteralValue.toResolved(): ResolvedLiteral = when (this) {
        is BoolLiteral    -> ResolvedBoolLiteral(value)
        is IntLiteral     -> ResolvedIntLiteral(value)
        is FloatLiteral   -> ResolvedFloatLiteral(value)
        is StringLiteral  -> ResolvedStringLiteral(value)
        is SymbolLiteral  -> ResolvedSymbolLiteral(value)
    }

    /**
     * Resolves each branch and flattens nested unions: a branch that resolves to a
     * [ResolvedUnion] has its branches (and their docs) spliced in place, so no resulting
     * branch is itself a union. A branch equal to one already present is merged into it
     * instead of being added again, except for a second direct listing, which is kept so the
     * distinctness check reports it.
     */
    private fun resolveUnionType(expr: UnionType, ctx: ResolutionContext): ResolvedType? {
        val resolvedBranches = mutableListOf<ResolvedType>()
        val branchDocs = mutableListOf<List<String>>()
        // For each resolved branch: the index of the written branch it came from, and the alias
        // name it was reached through (null if none), for collision messages.
        val branchOrigins = mutableListOf<Int>()
        val branchVia = mutableListOf<String?>()
        // Whether each resolved branch was directly listed in this union rather than brought in by
        // flattening; allocated when the first nested union is flattened.
        var directFlags: MutableList<Boolean>? = null
        for ((i, branch) in expr.branches.withIndex()) {
            val resolved = resolveType(branch.type, ctx) ?: return null
            if (!checkNoDefaultRuleBranch(branch, resolved, ctx)) return null
            if (resolved is ResolvedUnion) {
                // Flags start as true for every branch already collected, since before the first
                // flattening every branch was listed directly. Example: in `X | U` where alias U =
                // `X | Y`, the flags become [true], the X inside U merges into it, and Y is
                // appended with false.
                val direct = directFlags ?: MutableList(resolvedBranches.size) { true }.also { directFlags = it }
                val via = (branch.type as? TypeRef)?.name?.parts?.last()?.name ?: renderTypeName(resolved)
                val innerDocs = resolved.branchDocs
                for (k in resolved.branches.indices) {
                    val inner = resolved.branches[k]
                    // A flattened branch equal to an existing one is always merged silently, so
                    // overlap brought in through nested unions is not an error.
                    if (!mergesInto(resolvedBranches, direct, inner, isDirect = false)) {
                        resolvedBranches.add(inner)
                        // An inner union with no docs stores an empty list, so each of its
                        // branches gets an empty doc list. This keeps branchDocs, branchOrigins,
                        // branchVia and resolvedBranches the same length.
                        branchDocs.add(if (innerDocs.isEmpty()) emptyList() else innerDocs[k])
                        branchOrigins.add(i)
                        branchVia.add(via)
                        direct.add(false)
                    }
                }
            } else {
                // Before any union has been flattened there are no flags and nothing to merge into.
                val direct = directFlags
                // Before any nested union is flattened, directFlags is null and every direct
                // branch is appended even if it equals an earlier one. So `X | X` reaches
                // checkBranchDistinctness and is reported as a type listed twice.
                if (direct == null || !mergesInto(resolvedBranches, direct, resolved, isDirect = true)) {
                    resolvedBranches.add(resolved)
                    branchDocs.add(branch.docs)
                    branchOrigins.add(i)
                    branchVia.add(viaNameFor(branch.type, resolved))
                    direct?.add(true)
                }
            }
        }
        if (!checkBranchDistinctness(expr, ctx, resolvedBranches, branchOrigins, branchVia)) return null
        // If no branch has docs, store an empty list rather than a list of empty lists.
        val docs = if (branchDocs.any { it.isNotEmpty() }) branchDocs else emptyList()
        // When this union is an alias body, resolveAliasByQName replaces the anonymous name with
        // the alias name.
        return ResolvedUnion(
            qname = QName(listOf("<anonymous>")),
            branches = resolvedBranches,
            branchDocs = docs,
        )
    }

    /** Rejects a union branch whose type contains the `default` rule. */
    private fun checkNoDefaultRuleBranch(branch: UnionBranch, resolved: ResolvedType, ctx: ResolutionContext): Boolean {
        if (!resolved.containsDefaultRule()) return true
        setError(
            EvalError(
                loc = branch.loc,
                documentName = ctx.documentName,
                message = "union branch '${renderTypeName(resolved)}' is not allowed: 'default' is a " +
                    "quotation type with no value for a branch to be selected by; it may only be used as " +
                    "the element type of a list ('[default]') or the value type of a String-keyed map " +
                    "('[String: default]'), typing a property of a template (directly or via a trait it " +
                    "carries)",
                endLoc = branch.endLoc,
            )
        )
        return false
    }

    /**
     * Whether [incoming] equals a branch already in [branches] and is merged into it. A direct
     * listing marks the existing branch as direct; a second direct listing of the same type is
     * not merged.
     */
    private fun mergesInto(branches: MutableList<ResolvedType>, directFlags: MutableList<Boolean>, incoming: ResolvedType, isDirect: Boolean): Boolean {
        val at = branches.indexOf(incoming)
        if (at < 0) return false
        if (isDirect) {
            // A type already listed directly is not merged a second time, so the duplicate is
            // appended and the distinctness check reports it. A non-direct incoming branch never
            // changes the flags.
            if (directFlags[at]) return false
            directFlags[at] = true
        }
        return true
    }

    /**
     * Rejects a union with two branches of the same shape (primitive kind, list, or map) or two
     * named branches sharing a simple name. On violation, sets an error naming both branches and
     * returns false; otherwise returns true.
     */
    private fun checkBranchDistinctness(expr: UnionType, ctx: ResolutionContext, branches: List<ResolvedType>, branchOrigins: List<Int>, branchVia: List<String?>): Boolean {
        // Names a branch, qualified when requested, with the alias it was reached through.
        fun describe(k: Int, qualified: Boolean): String {
            // This falls back to the rendered type when not qualifying, or when the branch has no
            // declared name.
            val decl = (if (qualified) branchDeclQName(branches[k])?.toString() else null) ?: renderTypeName(branches[k])
            val via = branchVia[k]
            return if (via == null) "'$decl'" else "'$decl' (via '$via')"
        }

        fun fail(j: Int, first: Int, clause: String, qualified: Boolean): Boolean {
            // branchOrigins maps a resolved branch back to the branch as written. A collision
            // inside a flattened union is therefore located at the union reference that brought it
            // in.
            val offending = expr.branches[branchOrigins[j]]
            setError(
                EvalError(
                    loc = offending.loc,
                    documentName = ctx.documentName,
                    message = "union branch ${describe(j, qualified)} " +
                        "collides with branch ${describe(first, qualified)}: " +
                        clause,
                    endLoc = offending.endLoc,
                )
            )
            return false
        }

        // Branches are keyed by shape. Primitive ordinals are non-negative and the list and map
        // sentinels are negative, so they never share a slot. Example: `Int | Int where value > 0`
        // collide in the Int slot.
        val firstByShape = HashMap<Int, Int>()
        for (j in branches.indices) {
            val shape = branchShapeOf(branches[j])
            if (shape != SHAPE_NONE) {
                // put returns the index of the earlier branch with this shape, which the error
                // names as the first branch.
                val earlierIndex = firstByShape.put(shape, j)
                if (earlierIndex != null) {
                    return fail(j, earlierIndex, collisionClause(shape), false)
                }
            }
            val decl = branchDeclQName(branches[j]) ?: continue
            // Compare by simple name.
            for (i in 0 until j) {
                val earlier = branchDeclQName(branches[i]) ?: continue
                if (earlier.last == decl.last) {
                    // The same qname means the same declaration listed twice. The same simple name
                    // from different packages prints qualified names, such as 'a.Point' and
                    // 'b.Point'.
                    return if (earlier == decl) {
                        fail(
                            j, i,
                            clause = "both are $decl; a union may list a type only once",
                            qualified = false,
                        )
                    } else {
                        fail(
                            j, i,
                            clause = "both are named '${decl.last}'; a union's named branches must have " +
                                "distinct names — a value selects its branch by name",
                            qualified = true,
                        )
                    }
                }
            }
        }
        return true
    }

    /** Branch shape: the primitive kind's ordinal, the list or map sentinel, or none. */
    private fun branchShapeOf(type: ResolvedType): Int = when (type) {
        is ResolvedPrimitive -> type.kind.ordinal
        // A refinement shares its base kind's slot, so a primitive and a refinement of it collide.
        is ResolvedRefinement -> type.base.kind.ordinal
        is ResolvedList -> SHAPE_LIST
        is ResolvedMap -> SHAPE_MAP
        else -> SHAPE_NONE
    }

    /** The declared name of a record or named refinement branch, or null for any other branch. */
    private fun branchDeclQName(type: ResolvedType): QName? = when (type) {
        is ResolvedRecord -> type.qname
        // An unnamed refinement's placeholder names no declaration; its base kind's slot keys it.
        is ResolvedRefinement -> type.aliasName.takeUnless { it.last == "<anonymous>" }
        else -> null
    }

    /** Collision clause per shape slot (scalar primitive ordinal, list, map). */
    private fun collisionClause(shape: Int): String = when (shape) {
        SHAPE_LIST -> "both are list types; a union may have at most one list branch"
        SHAPE_MAP -> "both are map types; a union may have at most one map branch"
        else -> "both ground to ${PrimitiveKind.entries[shape].name}; a union may have at most one " +
            "branch per primitive type"
    }

    /** The written spelling's alias name when it differs from the resolved name. */
    private fun viaNameFor(written: TypeExpr, resolved: ResolvedType): String? {
        if (written !is TypeRef) return null
        val flat = resolved is ResolvedPrimitive || resolved is ResolvedList || resolved is ResolvedMap ||
            resolved is ResolvedRecord
        if (!flat) return null
        val writtenName = written.name.parts.last().name
        // A via name is given only when the written name differs from how the resolved type
        // renders. Example: alias `Count = Int`, written as `Count`, gives "'Int' (via 'Count')";
        // a record written by its own name gives none.
        return if (writtenName == renderTypeName(resolved)) null else writtenName
    }

    /**
     * @param accepted the reference position, used to pick did-you-mean suggestions for an
     * unresolved name.
     */
    private fun resolveTypeRef(expr: TypeRef, ctx: ResolutionContext, accepted: RefPosition = TYPE_REF): ResolvedType? {
        // A bare `default` is the default rule type.
        if (expr.name.parts.size == 1 && expr.name.parts[0].name == "default") {
            return ResolvedDefaultRule
        }
        val qname = lookupQNameWithContext(expr, ctx, accepted) ?: return null
        // Records are checked first, then aliases. The remaining kinds exist but are not types,
        // and each gets a kind-specific error.
        recordStubs[qname]?.let { return it }
        if (qname in aliasDecls) return resolveAliasByQName(qname)
        if (qname in traitStubs) {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is a trait and cannot be used as a property type",
                    endLoc = expr.endLoc,
                )
            )
            return null
        }
        if (qname in templateQNames) {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is a template and cannot be used as a property type",
                    endLoc = expr.endLoc,
                )
            )
            return null
        }
        if (qname in extensionDecls) {
            setError(
                EvalError(
                    loc = expr.loc,
                    documentName = ctx.documentName,
                    message = "'${qname.last}' is an extension and cannot be used as a property type",
                    endLoc = expr.endLoc,
                )
            )
            return null
        }
        setError(
            EvalError(
                loc = expr.loc,
                documentName = ctx.documentName,
                message = "unresolved reference '${qname.last}'",
                endLoc = expr.endLoc,
                code = "R-UNRESOLVED-REFERENCE",
                data = DiagnosticData.UnresolvedReference(qname.last),
            )
        )
        return null
    }

    /**
     * Did-you-mean candidates for an unresolved [written] name, drawn from the declaration kinds
     * [accepted] admits. A qualified name is matched within its written package; a simple name
     * against declarations that would resolve unqualified from [ctx].
     */
    private fun suggestionsFor(written: List<String>, ctx: ResolutionContext, accepted: RefPosition): List<String> {
        val multiPart = written.size > 1
        val prefix = written.dropLast(1)
        val pool = LinkedHashSet<String>()

        fun offer(qname: QName) {
            val pkg = qname.parts.dropLast(1)
            if (multiPart) {
                if (pkg == prefix) pool.add(qname.last)
            } else if ((pkg == ctx.pkg || pkg in ctx.imports) && resolvesUnqualified(qname.last, ctx)) {
                pool.add(qname.last)
            }
        }

        if (RefKind.RECORD in accepted.kinds) {
            for ((qname, record) in recordStubs) {
                // Closed declarations are left out only where the position disallows them, which
                // here means extension targets.
                if (!accepted.admitsClosed && record.closed) continue
                offer(qname)
            }
        }
        if (RefKind.TRAIT in accepted.kinds) {
            for ((qname, trait) in traitStubs) {
                if (!accepted.admitsClosed && trait.closed) continue
                offer(qname)
            }
        }
        if (RefKind.ALIAS in accepted.kinds) {
            aliasDecls.keys.forEach(::offer)
        }
        if (RefKind.TEMPLATE in accepted.kinds) {
            for (qname in templateQNames) {
                // `== true` treats a template not yet in resolvedTemplates as open.
                if (!accepted.admitsClosed && resolvedTemplates[qname]?.closed == true) continue
                offer(qname)
            }
        }
        if (RefKind.EXTENSION in accepted.kinds) {
            for ((qname, entry) in extensionDecls) {
                if (!accepted.admitsClosed && entry.decl.closed) continue
                offer(qname)
            }
        }
        val names = DidYouMean.suggestNames(written.last(), pool)
        // Qualified suggestions are re-prefixed with the written package, so `a.Pont` may suggest
        // `a.Point`.
        return if (multiPart) names.map { (prefix + it).joinToString(".") } else names
    }

    /** Whether [simpleName] resolves unambiguously without qualification from [ctx]. */
    private fun resolvesUnqualified(simpleName: String, ctx: ResolutionContext): Boolean {
        if (existsAsAnyKind(QName(ctx.pkg + simpleName))) return true
        // Exactly one imported package may declare the name; two or more would make the name
        // ambiguous.
        return ctx.imports.count { existsAsAnyKind(QName(it + simpleName)) } == 1
    }

    private fun unresolvedReferenceError(expr: TypeRef, ctx: ResolutionContext, written: String, suggestions: List<String>): EvalError =
        EvalError(
            loc = expr.loc,
            documentName = ctx.documentName,
            message = "unresolved reference '$written'" + (DidYouMean.formatSuffix(suggestions) ?: ""),
            endLoc = expr.endLoc,
            code = "R-UNRESOLVED-REFERENCE",
            data = DiagnosticData.UnresolvedReference(written, suggestions),
        )

    /**
     * Looks up the declaration a written name refers to. A qualified name must exist as written;
     * a simple name is tried in the current package, then in each imported package, where more
     * than one match is ambiguous. Sets an error and returns null when the lookup fails.
     */
    private fun lookupQNameWithContext(expr: TypeRef, ctx: ResolutionContext, accepted: RefPosition): QName? {
        val parts = expr.name.parts.map { it.name }
        if (parts.size > 1) {
            val absolute = QName(parts)
            // A qualified name is taken as absolute; neither imports nor the current package are
            // consulted.
            if (existsAsAnyKind(absolute)) return absolute
            val dotted = parts.joinToString(".")
            setError(unresolvedReferenceError(expr, ctx, dotted, suggestionsFor(parts, ctx, accepted)))
            return null
        }
        val simpleName = parts[0]
        val currentQName = QName(ctx.pkg + simpleName)
        // The current package wins over imports. Example: if package a declares Foo and also
        // imports b, which declares Foo, then Foo resolves to a.Foo with no ambiguity error.
        if (existsAsAnyKind(currentQName)) return currentQName
        val importMatches = ctx.imports.mapNotNull { importPkg ->
            QName(importPkg + simpleName).takeIf { existsAsAnyKind(it) }
        }
        return when (importMatches.size) {
            0 -> {
                setError(unresolvedReferenceError(expr, ctx, simpleName, suggestionsFor(parts, ctx, accepted)))
                null
            }
            1 -> importMatches[0]
            else -> {
                // Example message: "ambiguous reference 'Foo'; defined in 'b', 'c'".
                val packages = importMatches.joinToString(", ") { "'${it.parts.dropLast(1).joinToString(".")}'" }
                setError(
                    EvalError(
                        loc = expr.loc,
                        documentName = ctx.documentName,
                        message = "ambiguous reference '$simpleName'; defined in $packages",
                        endLoc = expr.endLoc,
                    )
                )
                null
            }
        }
    }

    /**
     * This checks every declaration kind, not just the kinds the position accepts. So a
     * current-package trait named Foo shadows an imported record Foo even in a type position, and
     * the reference gets the "is a trait" error rather than falling through to the import.
     */
    private fun existsAsAnyKind(qname: QName): Boolean =
        qname in recordStubs || qname in traitStubs || qname in aliasDecls ||
            qname in templateQNames || qname in extensionDecls

    /** Warning for extensions applicable to [scope] that share the root name [rootName]. */
    private fun buildCollisionWarning(rootName: String, exts: List<ResolvedExtension>, scope: ExtensibleScope): RegistryWarning {
        val sorted = sortedByDeclarationSite(exts)
        val first = sorted.first()
        // Extensions are sorted by declaration site, and the warning is placed at the first of
        // them, so only the others' locations are listed. Example: three extensions use "all" and
        // list two locations.
        val quantifier = if (sorted.size == 2) "both" else "all"
        val nameList = oxfordList(sorted.map { "'${it.qname.last}'" })
        val locList = sorted.drop(1).joinToString(", ") { formatLocation(it, sourceMaps) }
        val scopeLabel = "${scope.kindLabel} '${scope.qname.last}'"
        return RegistryWarning(
            loc = first.declaredAt,
            documentName = first.declaredIn,
            message = "in $scopeLabel: extensions $nameList (declared at $locList) $quantifier " +
                "declare root name '$rootName'; $quantifier will be unusable in this scope until renamed",
        )
    }

    /**
     * A reference position: the declaration kinds a name may refer to there, and whether closed
     * declarations are offered as suggestions.
     */
    private class RefPosition(
        val kinds: Set<RefKind>,
        val admitsClosed: Boolean = true,
    )

    private enum class RefKind { RECORD, TRAIT, ALIAS, TEMPLATE, EXTENSION }

    /**
     * The declaring file's document, package and distinct imports. Each DeclEntry carries one, so
     * later phases resolve names as seen from that file.
     */
    private data class ResolutionContext(
        val documentName: String,
        val pkg: List<String>,
        val imports: List<List<String>>,
    )

    private data class ParsedSchema(
        val documentName: String,
        val file: SchemaFile,
        val sourceMap: SourceMap,
        val pkg: List<String>,
        val imports: List<ImportInfo>,
    )

    private data class ImportInfo(
        val pkg: List<String>,
        val loc: Int,
        val endLoc: Int,
    )

    private data class DeclEntry<T>(val decl: T, val ctx: ResolutionContext)

    private companion object {
        /**
         * These are negative so they never equal a primitive ordinal.
         */
        private const val SHAPE_NONE = -1
        private const val SHAPE_LIST = -2
        private const val SHAPE_MAP = -3
        val TRAIT_REF = RefPosition(setOf(RefKind.TRAIT))
        /**
         * admitsClosed = false only affects suggestions. A closed target still resolves and is
         * then rejected explicitly in resolveExtensionTargetRef.
         */
        val EXTENSION_TARGET_REF = RefPosition(
            setOf(RefKind.TRAIT, RefKind.TEMPLATE, RefKind.EXTENSION, RefKind.RECORD),
            admitsClosed = false,
        )
        val TYPE_REF = RefPosition(setOf(RefKind.RECORD, RefKind.ALIAS))
        /**
         * Refinement bases and map keys offer only alias suggestions, since a record or trait name
         * is never valid there.
         */
        val REFINEMENT_BASE_REF = RefPosition(setOf(RefKind.ALIAS))
        val MAP_KEY_REF = RefPosition(setOf(RefKind.ALIAS))
    }
}
