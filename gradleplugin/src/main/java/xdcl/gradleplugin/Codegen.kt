package xdcl.gradleplugin

import xdcl.classpath.PluginDescriptorDoc
import xdcl.conventions.JavaNames
import xdcl.data.ParseResult
import xdcl.data.Parser
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.defaults.AuthorityOrder
import xdcl.defaults.ContributorId
import xdcl.defaults.DefaultsComposer
import xdcl.defaults.PrefabInput
import xdcl.defaults.Strata
import xdcl.defaults.StratumId
import xdcl.defaults.prefabNamesOf
import xdcl.defaults.prefabVisibilityViolations
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DidYouMean
import xdcl.eval.EvalError
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.ResolvedTemplate
import xdcl.eval.SchemaRegistry
import xdcl.eval.XdslDocResolver
import xdcl.gradleplugin.internal.CarrierGenerator
import xdcl.gradleplugin.internal.JavaGenerator
import xdcl.gradleplugin.internal.PluginDescriptor
import xdcl.gradleplugin.internal.SchemaUniverse
import xdcl.schema.ParseResult as SchemaParseResult
import xdcl.schema.Parser as SchemaParser
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.packageParts
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * The application step of xdcl codegen — the part that turns parsed artifacts into generated Java
 * ([CodegenOutput]).
 */
public object Codegen {
    /**
     * Generate in full: the Java schema sources **and** the per-plugin carriers.
     *
     * The Java sources come from [schemas], with [importedSchemas] available for lookup. With
     * [configs] present (document name → text of each plugin's own `.xdcl` config) the method also
     * emits one carrier per config. [classpathPluginIds] and [dependencyDescriptorDocs] are what the
     * relation checks need beyond the plugin's own configs: the ids that resolve on its dependency
     * classpath and its dependency plugins' `.xdcl` descriptors. Throws [CodegenException] on any
     * schema, config, defaults-composition or plugin-descriptor relation error.
     */
    public fun generate(
        schemas: List<NamedSchema>,
        importedSchemas: List<NamedSchema> = emptyList(),
        configs: Map<String, String> = emptyMap(),
        classpathPluginIds: Set<String> = emptySet(),
        dependencyDescriptorDocs: List<PluginDescriptorDoc> = emptyList(),
    ): CodegenOutput {
        val parsedSourceFiles = schemas.map { parseSchema(it) }
        val parsedImportedFiles = importedSchemas.map { parseSchema(it) }
        val universe = SchemaUniverse.build(parsedSourceFiles)
        // Without imports the lookup universe is the source universe itself, so no second build is
        // done.
        val lookupUniverse =
            if (parsedImportedFiles.isEmpty()) universe
            else SchemaUniverse.build(parsedSourceFiles + parsedImportedFiles)
        // The registry covers source and imported schemas; its first construction error is thrown.
        val registry = when (val b = SchemaRegistry.buildFromParsed(
            (parsedSourceFiles + parsedImportedFiles).map { ParsedNamedSchema(it.documentName, it.file, it.sourceMap) }
        )) {
            is RegistryBuildResult.Built -> b.registry
            is RegistryBuildResult.Errors -> {
                // Only the first registry error is reported. Its source map may be absent if the
                // document has none recorded.
                val first = b.errors.first()
                throw CodegenException(first.documentName, first.loc, b.schemaSourceMaps[first.documentName], first.message)
            }
        }
        // A plugin template must not reuse the Gradle bootstrap's root name: every consuming
        // build writes that name.
        checkBootstrapRootNamesAreFree(registry, parsedSourceFiles)
        // Carriers are produced before the Java facades, so config errors surface before Java
        // generation runs.
        val carrierFiles =
            generateCarriers(registry, configs, classpathPluginIds, dependencyDescriptorDocs)
        // `universe` holds only source schemas, which are the ones that get facades.
        // `lookupUniverse` also lets references resolve into imported schemas.
        val javaOutput = JavaGenerator.generate(universe, lookupUniverse, registry)
        // The plugin-carrier path namespace is codegen's own: no generated facade may be written
        // into it.
        checkCarrierPathsAreFree(javaOutput, carrierFiles)
        // Doc-reference warnings from the source schemas, then shared-root-name warnings.
        return CodegenOutput(
            javaOutput.files + carrierFiles,
            javaOutput.facadeCount,
            docReferenceWarnings(registry, parsedSourceFiles) +
                sharedRootNameWarnings(registry, parsedSourceFiles),
        )
    }

    /**
     * Each schema is checked separately, and the first offending template stops codegen.
     */
    private fun checkBootstrapRootNamesAreFree(registry: SchemaRegistry, parsed: List<ParsedSchema>) {
        for (file in parsed) {
            val pkg = file.file.packageParts
            for (decl in file.file.decls) {
                if (decl !is TemplateDecl) continue
                val rootName = decl.root.rootName
                val own = QName(pkg + decl.name.name)
                // Only the declaring template is excluded, and the package is the qname minus its
                // last part. A bootstrap template is therefore never flagged against itself, but
                // any other template sharing its root name is.
                val bootstrap = registry.templatesWithRootName(rootName.name).firstOrNull {
                    it.qname != own && it.qname.parts.dropLast(1) == BOOTSTRAP_PACKAGE
                } ?: continue
                throw CodegenException(
                    file.documentName,
                    rootName.loc,
                    file.sourceMap,
                    "root name '${rootName.name}' is the Gradle bootstrap's ('${bootstrap.qname}'); " +
                        "every consuming build writes it, so a plugin template must choose another root name",
                )
            }
        }
    }

    private fun checkCarrierPathsAreFree(javaOutput: JavaGenerator.Output, carrierFiles: Map<String, String>) {
        // With no carriers there is nothing to collide with, so any facade path is accepted.
        if (carrierFiles.isEmpty()) return // no carriers → no reserved namespace in play
        for ((path, entry) in javaOutput.declarations) {
            // A collision means a facade and a carrier would be written to the same output path.
            if (path in carrierFiles) {
                val name = entry.decl.name.name
                throw CodegenException(
                    entry.origin.documentName,
                    entry.decl.name.loc,
                    entry.origin.sourceMap,
                    "the facade for '$name' would be written to '$path', where a generated plugin carrier " +
                        "already is; package 'xdcl.generated.plugins' is reserved for the carriers " +
                        "codegen generates from each '<plugin-id>.xdcl' descriptor — declare '$name' in " +
                        "another package",
                )
            }
        }
    }

    private fun docReferenceWarnings(registry: SchemaRegistry, parsed: List<ParsedSchema>): List<String> {
        val resolver = XdslDocResolver(registry)
        return parsed.flatMap { file ->
            resolver.warningsFor(file.documentName, file.file, file.sourceMap).map {
                "${locationPrefix(it.documentName, file.sourceMap.resolve(it.loc))}:${it.message}"
            }
        }
    }

    /**
     * The registry's `W-TEMPLATE-ROOTNAME-SHARED` warnings, routed to their OWN schema's source map;
     * warnings from documents outside [parsed] are dropped.
     */
    private fun sharedRootNameWarnings(registry: SchemaRegistry, parsed: List<ParsedSchema>): List<String> {
        // If two parsed schemas share a document name, the later one's source map is used.
        val sourceMaps = parsed.associate { it.documentName to it.sourceMap }
        return registry.warnings()
            .filter { it.code == "W-TEMPLATE-ROOTNAME-SHARED" }
            .mapNotNull { w ->
                sourceMaps[w.documentName]?.let { "${locationPrefix(w.documentName, it.resolve(w.loc))}:${w.message}" }
            }
    }

    /**
     * Generate one carrier per plugin `.xdcl` configuration. Each config's defaults, together with
     * those of its declared plugin closure, are composed at [PLUGIN_STRATUM]; structural,
     * visibility, declared-id, class-ref and surviving resolve errors are reported as a
     * [CodegenException] at the earliest location.
     */
    private fun generateCarriers(
        registry: SchemaRegistry,
        configs: Map<String, String>,
        classpathPluginIds: Set<String>,
        dependencyDescriptorDocs: List<PluginDescriptorDoc>,
    ): Map<String, String> {
        // Insertion order keeps the carrier map in the iteration order of `configs`.
        val carriers = LinkedHashMap<String, String>()
        val descriptorHost = PluginDescriptor.host(registry)
        val dependencyDocs = parseDependencyDocs(dependencyDescriptorDocs, registry, descriptorHost)
        val ownDocs = parseOwnConfigs(configs, registry, descriptorHost)
        for ((documentName, source) in configs) {
            val own = ownDocs.getValue(documentName)
            // The id is the document name with `.xdcl` removed, e.g. "com.acme.lint.xdcl" →
            // "com.acme.lint".
            val pluginId = own.pluginId
            // Each config is evaluated as its own document; its errors are attributed to it.
            val structuralErrors = Evaluator.evaluate(
                registry, own.file, own.sourceMap, DefaultsEnvironment.EMPTY, DefaultsComposer.ruleResolver,
            ).errors.map { it.copy(documentName = documentName) }

            val declaredPlugins = own.declaredIds
            // Sibling configs from this build's own set, keyed by id; the closure pool is
            // dependency docs plus siblings.
            val siblingDocs = ownDocs.values.filter { it.pluginId != pluginId }.associateBy { it.pluginId }
            // On a shared id the sibling entry replaces the dependency descriptor, since the
            // right-hand map wins in `plus`. Dependency ids keep their original iteration
            // position.
            val allDocs = dependencyDocs + siblingDocs
            // Composed defaults may reference only this plugin's own prefabs and those of the
            // plugins it declares (see [checkPrefabVisibility]).
            val visibilityErrors = checkPrefabVisibility(
                documentName, pluginId, own.prefabInputs, declaredPlugins, allDocs, registry,
            )
            // The closure is computed over the same pool used for visibility, so dependency docs
            // and siblings both expand.
            val closureIds = declaredClosure(declaredPlugins.map { it.value }, allDocs)
            // This plugin's own contributions first, then those of its declared closure.
            val contributions = DefaultsComposer.contributionsFor(
                documentName, own.file, registry, PLUGIN_STRATUM, ContributorId(pluginId), descriptorHost,
            ).toMutableList()
            // Each contributor's authority over its reachable dependencies is derived from this
            // graph.
            val dependsOnGraph = LinkedHashMap<ContributorId, Set<ContributorId>>()
            // The graph starts with this plugin's direct declarations. Insertion-ordered sets keep
            // the authority order stable from run to run.
            dependsOnGraph[ContributorId(pluginId)] = declaredPlugins.mapTo(LinkedHashSet()) { ContributorId(it.value) }
            // Each contributor's graph edges are its own declared plugins.
            val sourceMapsByDoc = LinkedHashMap<String, SourceMap>()
            sourceMapsByDoc[documentName] = own.sourceMap
            for (depId in closureIds) {
                // Closure ids with no descriptor, such as classpath-only plugins without a `.xdcl`
                // descriptor, contribute no defaults and no graph edges.
                val dep = allDocs[depId] ?: continue
                contributions += DefaultsComposer.contributionsFor(
                    dep.documentName, dep.file, registry, PLUGIN_STRATUM, ContributorId(dep.pluginId), descriptorHost,
                )
                // Each dependency's edges come from its own declarations, even ids the composer
                // never reached.
                dependsOnGraph[ContributorId(dep.pluginId)] = dep.declaredIds.mapTo(LinkedHashSet()) { ContributorId(it.value) }
                // So resolve errors can be reported against the document that raised them.
                sourceMapsByDoc[dep.documentName] = dep.sourceMap
            }
            val resolution = DefaultsComposer.resolve(
                contributions, Strata.single(PLUGIN_STRATUM), AuthorityOrder.reachability(dependsOnGraph), registry,
            )
            // Resolve errors at a site the visibility check already reported are dropped.
            val visibilitySites = visibilityErrors.mapTo(HashSet()) { it.documentName to it.loc }
            val survivingResolveErrors = resolution.environment.errors
                .filterNot { (it.documentName to it.loc) in visibilitySites }

            // A declared plugin id must resolve on the dependency classpath or name a sibling
            // config, and must not be the plugin itself.
            val declaredIdErrors = mutableListOf<EvalError>()
            val validIds = classpathPluginIds + siblingDocs.keys
            for (d in declaredPlugins) {
                // Self-declaration is tested first, so a plugin naming its own id gets this
                // message even when that id is also on the classpath.
                if (d.value == pluginId) {
                    declaredIdErrors += EvalError(d.loc, documentName, "plugin '${d.value}' cannot declare itself")
                } else if (d.value !in validIds) {
                    // The suggestion text is appended directly after the message. It is empty when
                    // nothing close exists.
                    val suggestion = DidYouMean.suggest(d.value, validIds) ?: ""
                    declaredIdErrors += EvalError(
                        d.loc, documentName,
                        "plugin id '${d.value}' does not resolve on this plugin's dependency " +
                            "classpath or its sibling configs$suggestion",
                    )
                }
            }

            // The implementation class and reaction class names are checked as Java class references.
            val errors = buildList {
                addAll(structuralErrors)
                addAll(visibilityErrors)
                addAll(declaredIdErrors)
                // Only the first body is treated as the plugin body for class-reference checks.
                addAll(classRefErrors(documentName, own.file.bodies.firstOrNull()))
                addAll(survivingResolveErrors)
            }
            if (errors.isNotEmpty()) {
                // Errors from every source compete, and the one with the smallest location is
                // reported. A document with no recorded source map, i.e. neither this config nor a
                // closure member, falls back to this config's map.
                val first = errors.minBy { it.loc }
                throw CodegenException(
                    first.documentName, first.loc, sourceMapsByDoc[first.documentName] ?: own.sourceMap,
                    first.message,
                )
            }

            // The declared plugin ids, sorted, are the carrier's dependencies.
            val dependsOn = declaredPlugins.map { it.value }.sorted()
            val carrier = CarrierGenerator.generate(pluginId, own.file, source, dependsOn, registry)
            // This is an `IllegalStateException` rather than a `CodegenException`, so it carries
            // no source location.
            check(carrier.path !in carriers) {
                "two plugins generate the same carrier class '${carrier.path}'; their ids collide under " +
                    "carrier naming — rename one so the ids differ by more than a separator"
            }
            carriers[carrier.path] = carrier.source
        }
        return carriers
    }

    /** One Gradle-plugin configuration document — its relation metadata plus its parsed body. */
    private class ParsedConfigDoc(
        val pluginId: String,
        val documentName: String,
        val file: ConfigFile,
        val sourceMap: SourceMap,
        val prefabInputs: List<PrefabInput>,
        val declaredIds: List<StringValue>,
    )

    /**
     * Dependency plugin descriptors keyed by plugin id; the first doc per id wins and docs that fail
     * to parse are skipped.
     */
    private fun parseDependencyDocs(
        docs: List<PluginDescriptorDoc>,
        registry: SchemaRegistry,
        host: ResolvedTemplate?,
    ): Map<String, ParsedConfigDoc> {
        val out = LinkedHashMap<String, ParsedConfigDoc>()
        for (doc in docs) {
            // The first descriptor for an id wins, so list order decides between duplicates on the
            // classpath.
            if (doc.pluginId in out) continue
            // A dependency descriptor that fails to parse is skipped silently, unlike this build's
            // own configs.
            val parsed = Parser.parse(doc.documentName, doc.source) as? ParseResult.Valid ?: continue
            out[doc.pluginId] = ParsedConfigDoc(
                doc.pluginId,
                doc.documentName,
                parsed.file,
                parsed.sourceMap,
                DefaultsComposer.extractPrefabs(doc.documentName, parsed.file, registry, host),
                PluginDescriptor.declaredPluginIds(parsed.file.bodies.firstOrNull()),
            )
        }
        return out
    }

    /**
     * Parse this build's OWN `<id>.xdcl` configs, keyed by document name. A config that fails to
     * parse is a [CodegenException]. The `.xdcl` extension is stripped to recover the plugin id.
     */
    private fun parseOwnConfigs(
        configs: Map<String, String>,
        registry: SchemaRegistry,
        host: ResolvedTemplate?,
    ): Map<String, ParsedConfigDoc> {
        val out = LinkedHashMap<String, ParsedConfigDoc>()
        for ((documentName, source) in configs) {
            when (val r = Parser.parse(documentName, source)) {
                is ParseResult.Valid -> out[documentName] = ParsedConfigDoc(
                    documentName.removeSuffix(".xdcl"),
                    documentName,
                    r.file,
                    r.sourceMap,
                    DefaultsComposer.extractPrefabs(documentName, r.file, registry, host),
                    PluginDescriptor.declaredPluginIds(r.file.bodies.firstOrNull()),
                )
                is ParseResult.Invalid -> {
                    // Only the first parse error of an own config is reported.
                    val e = r.errors.first()
                    throw CodegenException(documentName, e.loc, r.sourceMap, e.message)
                }
            }
        }
        return out
    }

    /**
     * The transitive closure of plugin [directIds] under declared-plugin references, resolved over
     * [docs] (keyed by id). Each id is expanded once; an id with no doc is simply not expanded.
     */
    private fun declaredClosure(directIds: List<String>, docs: Map<String, ParsedConfigDoc>): Set<String> {
        val closure = LinkedHashSet<String>()
        val queue = ArrayDeque<String>().apply { addAll(directIds) }
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // `add` returns false for an id already seen, so cycles and diamonds stop expanding.
            // For example, a→b→a yields {a, b}.
            if (closure.add(id)) docs[id]?.declaredIds?.forEach { queue.addLast(it.value) }
        }
        return closure
    }

    /**
     * Visibility violations in this plugin's own prefab references. The allowed set is this
     * plugin's own prefab names plus those of every plugin it directly declares; each name's owner
     * is the first plugin found declaring it. Returns empty on success.
     */
    private fun checkPrefabVisibility(
        documentName: String,
        pluginId: String,
        ownPrefabInputs: List<PrefabInput>,
        declaredPlugins: List<StringValue>,
        docs: Map<String, ParsedConfigDoc>,
        registry: SchemaRegistry,
    ): List<EvalError> {
        val ownNames = prefabNamesOf(ownPrefabInputs)
        val ownerByName = LinkedHashMap<String, String>()
        // Own names are inserted first, so this plugin owns any name it shares with another
        // plugin.
        for (n in ownNames) ownerByName.putIfAbsent(n, pluginId)
        // For a name several other plugins define, the owner is the first in map order: dependency
        // docs first, then siblings not already present.
        for (d in docs.values) for (n in prefabNamesOf(d.prefabInputs)) ownerByName.putIfAbsent(n, d.pluginId)
        val allowed = LinkedHashSet<String>(ownNames)
        // Only direct declarations widen visibility, not the transitive closure. A declared id
        // with no doc adds nothing.
        for (dep in declaredPlugins) docs[dep.value]?.let { allowed += prefabNamesOf(it.prefabInputs) }
        return prefabVisibilityViolations(documentName, ownPrefabInputs, allowed, ownerByName, registry)
    }

    /** Class-reference problems in a plugin body's implementation class and reaction refs. */
    private fun classRefErrors(documentName: String, pluginBody: NamedBlock?): List<EvalError> =
        listOfNotNull(PluginDescriptor.implementationClassRef(pluginBody)).plus(PluginDescriptor.reactionRefs(pluginBody))
            .mapNotNull { ref ->
                JavaNames.classRefProblem(ref.value)?.let { EvalError(ref.loc, documentName, it, endLoc = ref.endLoc) }
            }

    /**
     * A schema that fails to parse stops codegen at its first error.
     */
    private fun parseSchema(schema: NamedSchema): ParsedSchema =
        when (val r = SchemaParser.parse(schema.documentName, schema.source)) {
            is SchemaParseResult.Valid -> ParsedSchema(schema.documentName, r.file, r.sourceMap)
            is SchemaParseResult.Invalid -> throw CodegenException(schema.documentName, r.errors.first().loc, r.sourceMap, r.errors.first().message)
        }

    /** The Gradle bootstrap namespace — the one build-owned root-name binding a plugin must not reuse. */
    private val BOOTSTRAP_PACKAGE: List<String> = "xdcl.gradle.bootstrap".split('.')

    /** The one stratum a Gradle-plugin configuration speaks. */
    private val PLUGIN_STRATUM: StratumId = StratumId("plugin")
}
