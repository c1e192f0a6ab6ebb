/*
 * Evaluates a parsed configuration file against the schema registry's resolved types and produces
 * an effective definition, together with the errors and warnings it collected. Control enters at
 * evaluate, which picks the top-level template and then recurses through evaluateRecord,
 * evaluateValue and the list, map, union and refinement evaluators. List and map properties
 * instead fold layered descriptors from the defaults environment, with the config's own
 * contribution folded last. Defaults state is shared and mutable: the active environment, the
 * owner path, the path barrier and a flattened scope chain of cursors, each pushed and restored in
 * try/finally pairs. Prefab layers swap the environment and must recompute every cursor on entry
 * and exit.
 */
package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.data.ast.headText
import xdcl.eval.ActivationOrigin
import xdcl.eval.BodyEvaluator
import xdcl.eval.CleanMapEntry
import xdcl.eval.CompositionOrigin
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.DiagnosticCodes
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveComposition
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveExtension
import xdcl.eval.EffectiveList
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectiveMapEntry
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.EvalWarning
import xdcl.eval.EvaluationResult
import xdcl.eval.ExtensibleScope
import xdcl.eval.LeafPoison
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.MapFoldResult
import xdcl.eval.MapValueContribution
import xdcl.eval.MapValueFold
import xdcl.eval.PathNode
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonKind
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedCell
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.PrimitiveKind
import xdcl.eval.PrimitiveValue
import xdcl.eval.Provenance
import xdcl.eval.QName
import xdcl.eval.RecordLeafContribution
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.SeedOp
import xdcl.eval.UnionCell
import xdcl.eval.buildListValue
import xdcl.eval.buildMapValue
import xdcl.eval.containerReaches
import xdcl.eval.containsDefaultRule
import xdcl.eval.foldList
import xdcl.eval.foldMap
import xdcl.eval.kindLabel
import xdcl.eval.noPrefabs
import xdcl.eval.recordBranchNamed
import xdcl.eval.relatedLocations
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey
import xdcl.schema.ast.LiteralValue

/**
 * Blocks with up to this many assignments find names by linear scan and track consumption in one
 * 64-bit mask. Above it, evaluateRecordBody builds a name-to-first-index map and a LongArray of
 * mask words instead.
 */
private const val LINEAR_SCAN_MAX = 16

// Layout of a flattened chain entry: stride and slot offsets.
private const val CHAIN_STRIDE = 3
/**
 * Offsets within one triple: frame i keeps its step at i*3, its scope at i*3+1 and its cursors at
 * i*3+2. For example, frame 2 occupies slots 6, 7 and 8.
 */
private const val CHAIN_STEP = 0
private const val CHAIN_SCOPE = 1
private const val CHAIN_CURSORS = 2
/**
 * Initial array length, which holds four frames (4 * 3 = 12) before pushChainFrame doubles it.
 */
private const val CHAIN_INITIAL = 12

/** Resolver that never supplies a defaults rule. */
private val DefaultDefaultsRuleResolver = DefaultsRuleResolver { _, _ -> null }

/**
 * Op names accepted inside a list op record. The linked set keeps this order when the names are
 * listed in diagnostics.
 */
private val LIST_OPS: Set<String> = linkedSetOf("seed", "prepend", "append", "remove", "reset", "restrict")

/**
 * The map counterpart: maps take put where lists take prepend and append, and accept neither
 * prepend nor append.
 */
private val MAP_OPS: Set<String> = linkedSetOf("seed", "put", "remove", "reset", "restrict")

/**
 * Ops that set a container's base value. parseListOpRecord and parseMapOpRecord reject a second
 * one in the same block.
 */
private val SEED_OPS: Set<String> = setOf("seed", "reset", "restrict")

/**
 * Evaluates values against resolved types, appending diagnostics to errors and returning null for
 * a value that fails. activeDefaults and hasDefaults are swapped while a prefab is evaluated, so
 * one instance's state changes during evaluation.
 *
 * Problems are collected in errors and the offending property is skipped, so one pass reports
 * every fault in a block.
 */
public class EvaluatorImpl public constructor(
  private val registry: SchemaRegistry,
  private val configFile: ConfigFile,
  defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
  defaultsRuleResolver: DefaultsRuleResolver? = null,
  private val prefabResolver: PrefabResolver = noPrefabs,
) : BodyEvaluator {
  /**
   * Accumulator for evaluator-layer diagnostics
   * (presence, refinement violations, narrowing mismatches, type
   * mismatches).
   */
  private val errors: MutableList<EvalError> = mutableListOf()

  // Non-fatal diagnostics, such as the empty-seed warnings. evaluate copies them into the
  // EvaluationResult, and takeErrors never drains them.
  private val warnings: MutableList<EvalWarning> = mutableListOf()

  /** The active defaults environment for the current instance evaluation */
  private var activeDefaults: DefaultsEnvironment = defaults

  // Cached emptiness of activeDefaults. Every place that reassigns activeDefaults recomputes it.
  // When false, the owner-path, barrier and chain bookkeeping is skipped entirely.
  private var hasDefaults: Boolean = !activeDefaults.isEmpty

  // Set by evaluate when a property filter is given. While it is true, defaults never materialize
  // absent records, union branches or extensions.
  private var selecting: Boolean = false

  /** Recursion guard: types currently being descended into with defaults. */
  private val defaultDescentPath: MutableSet<ResolvedType> = HashSet<ResolvedType>()

  /** The lexical path of the entities currently being assembled, innermost last. */
  private val ownerPath: MutableList<String> = ArrayList<String>()

  /**
   * A counter over [ownerPath]: while it is positive, a position asks for its ownership
   * BELOW the barrier instead. It is raised around the evaluation of map literal entries.
   */
  private var pathBarrier: Int = 0

  /** The active defaults-scope chain: flat `[step, scope, cursors]` triples, pushed as built. */
  private var chain: Array<Any?>? = null

  // Number of frames currently in chain. Slots at or past chainSize * CHAIN_STRIDE are null.
  private var chainSize: Int = 0

  // The ownerPath depth recorded by the innermost underPathBarrier. A record takes the last
  // ownerPath segment as its chain step only when ownerPath is deeper than this. The initial -1
  // lets every depth qualify outside any barrier.
  private var elementOwnerDepth: Int = -1

  /**
   * Defaults rule resolver used in [evaluateValue]'s dispatch for
   * [ResolvedDefaultRule] types.
   */
  private val ruleResolver: DefaultsRuleResolver = defaultsRuleResolver ?: DefaultDefaultsRuleResolver

  // Pushes name onto ownerPath while body runs and pops it in finally, so an exception cannot
  // leave a stale segment. Without defaults nothing reads the path, so body runs directly.
  private inline fun <T> underPathSegment(name: String, body: () -> T): T {
    if (!hasDefaults) return body()
    ownerPath.add(name)
    try {
      return body()
    }
    finally {
      ownerPath.removeAt(ownerPath.size - 1)
    }
  }

  // Raises the barrier and pins elementOwnerDepth at the current path depth; both are restored
  // afterwards. Example: with ownerPath [root, servers] of size 2, a record inside a list element
  // sees a size of 2, which is not above 2. evaluateRecord therefore pushes its frame without a
  // step and uses only the record's own scope root, not a child of servers.
  private inline fun <T> underPathBarrier(body: () -> T): T {
    if (!hasDefaults) return body()
    pathBarrier += 1
    val savedElementDepth = elementOwnerDepth
    elementOwnerDepth = ownerPath.size
    try {
      return body()
    }
    finally {
      pathBarrier -= 1
      elementOwnerDepth = savedElementDepth
    }
  }

  // The owner path recorded in conflict diagnostics. Example: ownerPath [root, net] with property
  // port gives [root, net, port]. Inside a map or list literal an empty list is given instead.
  private fun pathTo(propName: String): List<String> = if (pathBarrier > 0) emptyList() else ownerPath + propName

  // Evaluates a value outside any config body. It uses and appends to this instance's error list;
  // read those diagnostics with takeErrors.
  public override fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue? =
      evaluateValue(value, expected)

  // Returns the errors collected so far and clears the list, so a second call sees only errors
  // added after the first.
  public override fun takeErrors(): List<EvalError> {
    val out = errors.toList()
    errors.clear()
    return out
  }

  // Checks that the file holds exactly one body with a single head name, resolves the template for
  // it, then evaluates the root record under a path segment named after the template's root. With
  // a non-null only, just the named top-level properties are evaluated, and selecting turns off
  // defaults materialization. Each early failure returns a result with a null definition and the
  // errors so far.
  public fun evaluate(only: Set<String>? = null): EvaluationResult {
    selecting = only != null
    if (configFile.bodies.isEmpty()) {
      // An empty file has no source span, so the error is placed at offsets 0..0.
      errors += EvalError(0, "config", "configuration is empty; expected a top-level body block", 0)
      return EvaluationResult(null, errors.toList())
    }
    // Only the second body is pointed at. Its span locates the error, while the first body is only
    // named in the message.
    if (configFile.bodies.size > 1) {
      val first = configFile.bodies[0].head.headText()
      val second = configFile.bodies[1]
      errors += EvalError(second.loc, "config",
          "multiple top-level bodies are not yet supported; found '$first' and '${second.head.headText()}'", second.endLoc)
      return EvaluationResult(null, errors.toList())
    }
    val body = configFile.bodies[0]
    // soleName is null when the head is not a single name. That case is reported against the span
    // from the first to the last head element.
    val head = body.soleName
    if (head == null) {
      errors += EvalError(body.head.first().loc, "config",
          "'${body.head.headText()}' is not a valid template", body.head.last().endLoc)
      return EvaluationResult(null, errors.toList())
    }
    // Dotted heads are matched against qualified template paths. Bare heads are matched against
    // root names, with a prefab fallback.
    val template = if (head.isQualified) qualifiedTopLevelTemplate(head) else bareTopLevelTemplate(head.last)
    if (template == null) {
      return EvaluationResult(null, errors.toList())
    }
    // The root record is evaluated with rootName as the first ownerPath segment, which is where
    // the defaults cursors start.
    val rootRecord = underPathSegment(template.rootName) {
      evaluateRecord(body, template.rootProperties, template.rootName, template, only)
    }
    return EvaluationResult(
        definition = EffectiveDefinition(template.rootName, template, rootRecord),
        errors = errors.toList(),
        warnings = warnings.toList(),
    )
  }

  // Resolves a bare head name. Exactly one template with that root name wins, several produce an
  // ambiguity error listing them, and none falls back to a top-level prefab before the name is
  // reported as unknown.
  private fun bareTopLevelTemplate(headIdent: Identifier): ResolvedTemplate? {
    val name = headIdent.name
    val matches = registry.templatesWithRootName(name)
    if (matches.size == 1) {
      return matches[0]
    }
    // Several templates share this root name. The diagnostic labels each by its qualified root
    // name, using the schema source maps to locate them.
    if (matches.isNotEmpty()) {
      errors += TemplateRootNames.ambiguousHead(
          headText = name,
          loc = headIdent.loc,
          endLoc = headIdent.endLoc,
          templates = matches,
          label = registry::qualifiedRootNameOf,
          sourceMaps = registry.schemaSourceMaps(),
      )
      return null
    }
    // Prefab fallback: when no template declares this root name, resolve the head name as a
    // top-level prefab; a miss falls through to the unknown-name diagnostic.
    when (val resolution = prefabResolver.resolveTopLevel(name)) {
      is PrefabResolution.Found -> {
        // The prefab's environment replaces the constructor's defaults for the rest of this
        // evaluation. Unlike withPrefabLayer, nothing restores it afterwards.
        activeDefaults = resolution.environment
        hasDefaults = !activeDefaults.isEmpty
        // The cast throws ClassCastException if the resolver's target for a top-level prefab is
        // not a ResolvedTemplate.
        return resolution.target as ResolvedTemplate
      }
      is PrefabResolution.Poisoned -> {
        // A name registered by conflicting prefabs cannot be used, and no template fallback is
        // tried.
        errors += prefabPoisonedError(name, resolution.contributors, resolution.detail, headIdent.loc, headIdent.endLoc)
        return null
      }
      is PrefabResolution.WrongKind -> {
        errors += prefabPositionMismatchError(name, resolution.kindLabel, resolution.scopeName,
            "a top-level body", headIdent.loc, headIdent.endLoc)
        return null
      }
      null -> {
        // fall through to the unknown-name diagnostic below
      }
    }
    // Suggestions come from root names that resolve to exactly one template, so an ambiguous name
    // is never offered, plus every top-level prefab name.
    val suggestions = DidYouMean.suggestNames(
        name,
        registry.knownTemplateRootNames().filter { registry.templatesWithRootName(it).size == 1 } +
            prefabResolver.topLevelNames())
    // The C-DID-YOU-MEAN code and its suggestion data are attached only when there is at least one
    // suggestion. A null formatSuffix adds no text.
    errors += EvalError(headIdent.loc, "config",
        "'$name' is not a valid template${DidYouMean.formatSuffix(suggestions) ?: ""}",
        headIdent.endLoc,
        code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
        data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null)
    return null
  }

  // Resolves a dotted head such as a.b.server by its path segments. The outcomes are the same as
  // for the bare form (single, ambiguous, unknown), but there is no prefab fallback.
  private fun qualifiedTopLevelTemplate(head: QualifiedName): ResolvedTemplate? {
    val parts = head.parts.map { it.name }
    val matches = registry.templatesAtTopLevel(parts)
    if (matches.size == 1) {
      return matches[0]
    }
    if (matches.isNotEmpty()) {
      errors += TemplateRootNames.ambiguousHead(
          headText = head.text,
          loc = head.loc,
          endLoc = head.endLoc,
          templates = matches,
          label = registry::qualifiedRootNameOf,
          sourceMaps = registry.schemaSourceMaps(),
      )
      return null
    }
    // A head that names the template type itself, rather than its root name, is detected here so
    // the message can explain the difference.
    val typeTemplate = registry.resolveTemplateByQName(QName(parts))
    val isTemplateTypeReference = typeTemplate != null
    val suggestions = if (isTemplateTypeReference) {
      // The name is a template type rather than a root name; suggest that template's
      // qualified root name instead.
      listOfNotNull(registry.qualifiedRootNameOf(typeTemplate!!))
    } else {
      // Package prefix of the head: every segment but the last. Example: for a.b.Srv the prefix is
      // [a, b], and Srv is compared with the root names of templates declared in package a.b that
      // have a qualified root name. A match named server is suggested as a.b.server.
      val pkg = parts.subList(0, parts.size - 1)
      DidYouMean.suggestNames(
          parts.last(),
          registry.allTemplates()
              .filter { t -> t.qname.parts.subList(0, t.qname.parts.size - 1) == pkg
                  && registry.qualifiedRootNameOf(t) != null }
              .map { it.rootName }).map { (pkg + it).joinToString(".") }
    }
    // Extra sentence only in the template-type case; it is empty otherwise.
    val reason = if (isTemplateTypeReference)
      "; a top-level body names a template by its root name" else ""
    errors += EvalError(head.loc, "config",
        "'${head.text}' is not a valid template$reason${DidYouMean.formatSuffix(suggestions) ?: ""}",
        head.endLoc,
        code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
        data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null)
    return null
  }

  /** Human phrasing of the position where a prefab of the given kind may be invoked. */
  private fun invocationPositionPhrase(kindLabel: String, scopeName: String): String = when (kindLabel) {
    "template" -> "the top-level body"
    "record" -> "a $scopeName-typed property"
    "extension" -> "an activation position inside a carrier the extension applies to"
    else -> "its matching invocation position"
  }

  /** Conflicting registrations for a prefab name make that name unresolvable for invocation. */
  private fun prefabPoisonedError(
    name: String, contributors: List<PoisonContributor>, detail: String, loc: Int, endLoc: Int,
  ): EvalError {
    // Each contributor's origin is joined, so two registrations read as "X and Y" in the message.
    val origins = contributors.joinToString(" and ") { it.origin }
    val message = "conflicting prefab '$name': $origins ($detail); invoking a conflicting prefab name is not resolvable"
    // related carries each contributor's location, so a client can list the conflicting
    // registrations.
    return EvalError(loc, "config", message, endLoc,
        code = "C-PREFAB-CONFLICT", related = relatedLocations(contributors))
  }

  /** Error for a [PrefabResolution.WrongKind] resolution. */
  private fun prefabPositionMismatchError(
    name: String, kindLabel: String, scopeName: String, positionClause: String, loc: Int, endLoc: Int,
  ): EvalError {
    // Example: kind record with scope Server reads "prefab 'p' targets record 'Server' — usable at
    // a Server-typed property, not as", followed by the caller's position clause.
    val message = "prefab '$name' targets $kindLabel '$scopeName' — usable at " +
        "${invocationPositionPhrase(kindLabel, scopeName)}, not as $positionClause"
    return EvalError(loc, "config", message, endLoc, code = "C-PREFAB-KIND-MISMATCH")
  }

  /** Runs [body] with the prefab's defaults environment active; the cursors are recomputed on entry
   * and again after the previous defaults are restored. */
  private inline fun <T> withPrefabLayer(resolution: PrefabResolution.Found?, body: () -> T): T {
    // With no resolution this is a plain call, so callers can pass a nullable Found without
    // branching.
    if (resolution == null) return body()
    val saved = activeDefaults
    val savedHas = hasDefaults
    activeDefaults = resolution.environment
    hasDefaults = !activeDefaults.isEmpty
    // Cursors cached in chain were computed from the previous environment's roots. They must be
    // rebuilt before body reads them, and rebuilt again in finally once the old environment is
    // back.
    recomputeCursors()
    try {
      return body()
    }
    finally {
      activeDefaults = saved
      hasDefaults = savedHas
      recomputeCursors()
    }
  }

  // Rebuilds every frame's cursors from the current activeDefaults, outermost frame first. The
  // order matters: a frame with a step derives its cursors from the frame before it, which this
  // same pass has just rebuilt. Example: with three frames, slot 2 is rebuilt first, then slot 5
  // from slot 2, then slot 8 from slot 5. A null chain means no frame was ever pushed.
  private fun recomputeCursors() {
    val frames = chain ?: return
    for (i in 0 until chainSize) {
      val base = i * CHAIN_STRIDE
      val name = frames[base + CHAIN_STEP] as String?
      val enclosing = if (name != null && i != 0) {
        // The previous frame's cursors slot. Frame 0 and frames without a step have no enclosing
        // cursors.
        frames[base - CHAIN_STRIDE + CHAIN_CURSORS]
      } else null
      // The scope slot of a live frame is never null, because only pushChainFrame fills it and
      // popChainFrame clears only frames past chainSize.
      val scope = frames[base + CHAIN_SCOPE] as ExtensibleScope
      frames[base + CHAIN_CURSORS] = cursorsFor(name, scope, enclosing)
    }
  }

    /** Activation origins of [ext] under every node of [cursors]; a single list is returned as is, several are merged. */
    private fun activationOriginsAt(cursors: Any?, ext: ResolvedExtension): List<ActivationOrigin> {
        // Cursors take one of three shapes: null, a single PathNode, or an ArrayList of PathNode.
        // This method and the chain share that encoding.
        if (cursors == null) {
            return emptyList()
        }

        if (cursors is PathNode) {
            return cursors.child(ext.rootName, ext)?.activationOrigins ?: emptyList()
        }

        // Unchecked cast: any cursors value that is neither null nor a PathNode is the list form
        // built by cursorsFor.
        val roots = cursors as ArrayList<PathNode>
        // Merging avoids allocation in the common case. The first non-empty origin list is
        // returned as is, and a new list is built only when a second root also has origins.
        // Example: roots [A, B, C] with origins at A and C give A's origins followed by C's.
        var single: List<ActivationOrigin>? = null
        var all: ArrayList<ActivationOrigin>? = null
        for (i in roots.indices) {
            val origins = roots[i].child(ext.rootName, ext)?.activationOrigins
            if (origins.isNullOrEmpty()) {
                continue
            }

            val merged = all
            if (merged != null) {
                merged.addAll(origins)
            } else if (single == null) {
                single = origins
            } else {
                val list = ArrayList<ActivationOrigin>(single.size + origins.size)
                list.addAll(single)
                list.addAll(origins)
                all = list
            }
        }

        return all ?: single ?: emptyList()
    }

    /** Activation prefab names whose resolved target is one of [applicableExts]. */
    private fun activationPrefabCandidates(applicableExts: List<ResolvedExtension>): List<String> {
        // With no applicable extensions no prefab could target one, so the resolver is not
        // consulted.
        if (applicableExts.isEmpty()) {
            return emptyList()
        }

        val names = prefabResolver.activationNames()
        if (names.isEmpty()) {
            return emptyList()
        }

        // Each activation prefab name is resolved against the current environment. It is kept only
        // when its target is, by identity, one of the applicable extensions. Used to extend
        // unknown-property suggestions.
        return names.filter { candidate ->
            val resolution = prefabResolver.resolveActivation(candidate, activeDefaults)
            resolution is PrefabResolution.Found && applicableExts.any { applicable ->
                applicable === resolution.target
            }
        }
    }

    // Value-prefab names whose resolved target is, by identity, a branch of the union. Used only
    // for suggestions when a named block matches no branch.
    private fun unionPrefabCandidates(expected: ResolvedUnion): List<String> {
        val names = prefabResolver.valueNames()
        if (names.isEmpty()) {
            return emptyList()
        }

        return names.filter { candidate ->
            val resolution = prefabResolver.resolveValue(candidate, activeDefaults)
            if (resolution !is PrefabResolution.Found) {
                return@filter false
            }

            expected.branches.any { branch -> branch === resolution.target }
        }
    }

    /**
     * Diagnostic for a name that duplicates one already present, falling back to the property
     * phrasing when neither an applicable extension nor a prefab activating one of them has the name.
     */
    private fun duplicateNameMessage(
        name: String,
        applicableExts: List<ResolvedExtension>,
        recordType: ResolvedType
    ): String {
        // Checks run in order: extension, then prefab, then plain property. A duplicated extension
        // root name therefore reads as a double activation.
        if (applicableExts.any { ext -> ext.rootName == name }) {
            return "extension '$name' is activated more than once"
        }

        // Only extensible scopes accept prefab activations, matching the resolveActivation guard
        // in evaluateRecordBody.
        if (recordType is ExtensibleScope) {
            val resolution = prefabResolver.resolveActivation(name, activeDefaults)
            val target = (resolution as? PrefabResolution.Found)?.target
            if (target is ResolvedExtension && applicableExts.contains(target)) {
                return "prefab '$name' is invoked more than once"
            }
        }

        return "property '$name' is assigned more than once"
    }

    /** Targets of the prefab activations named by the [assignments] not already consumed. */
    private fun prefabActivatedExtensionTargets(assignments: List<PropertyAssignment>, consumedMask: Long, consumedBig: LongArray?): Set<ExtensibleScope> {
        // For assignments not yet claimed by a declared property, collects the extensions that
        // their names activate as prefabs. evaluateRecordBody uses the set so such an extension is
        // not also activated from defaults. The set is allocated only on the first hit.
        var targets: MutableSet<ExtensibleScope>? = null
        for (i in assignments.indices) {
            val consumed =
                if (consumedBig == null) {
                    consumedMask and (1L shl i) != 0L
                } else {
                    consumedBig[i ushr 6] and (1L shl i) != 0L
                }
            if (consumed) {
                continue
            }

            // Resolved against the environment in effect now, the same one the leftover pass in
            // evaluateRecordBody uses.
            val resolution = prefabResolver.resolveActivation(assignments[i].name.name, activeDefaults)
            if (resolution is PrefabResolution.Found) {
                if (targets == null) {
                    targets = mutableSetOf()
                }
                targets.add(resolution.target)
            }
        }

        return targets ?: emptySet()
    }

    /**
     * [evaluateRecordBody], with a defaults chain frame pushed around it when defaults are active and
     * [recordType] is an extensible scope.
     */
    private fun evaluateRecord(
        block: Block, declaredProperties: List<ResolvedProperty>, ownerLabel: String,
        recordType: ResolvedType, only: Set<String>? = null,
    ): EffectiveRecord {
        // A chain frame is pushed only for extensible scopes, and only while defaults are active.
        // Other records are evaluated without touching the chain.
        if (hasDefaults && recordType is ExtensibleScope) {
            // The step names this record after its enclosing property, so its cursors can descend
            // from the enclosing frame's nodes. It is null for the first frame, and for records
            // whose path depth does not exceed elementOwnerDepth, such as list elements behind a
            // barrier.
            val step = if (chainSize != 0 && ownerPath.size > elementOwnerDepth) {
                ownerPath.lastOrNull()
            } else {
                null
            }

            pushChainFrame(step, recordType)
            try {
                return evaluateRecordBody(block, declaredProperties, ownerLabel, recordType, only)
            } finally {
                // Popping in finally keeps the chain balanced even when evaluation throws.
                popChainFrame()
            }
        }

        return evaluateRecordBody(block, declaredProperties, ownerLabel, recordType, only)
    }

    // Appends one [step, scope, cursors] triple, allocating the array lazily and doubling it when
    // full. Example: with 4 frames in a 12-slot array, the fifth push sees offset 12, grows the
    // array to 24 slots and writes slots 12, 13 and 14.
    private fun pushChainFrame(step: String?, scope: ExtensibleScope) {
        val offset = chainSize * CHAIN_STRIDE
        var array = chain
        if (array == null) {
            array = arrayOfNulls(CHAIN_INITIAL)
            chain = array
        } else if (offset == array.size) {
            array = array.copyOf(array.size * 2)
            chain = array
        }

        // evaluateRecord passes a non-null step only when chainSize is above zero, so offset -
        // CHAIN_STRIDE indexes the previous frame.
        val parent = if (step == null) null else array[offset - CHAIN_STRIDE + CHAIN_CURSORS]
        array[offset + CHAIN_STEP] = step
        array[offset + CHAIN_SCOPE] = scope
        array[offset + CHAIN_CURSORS] = cursorsFor(step, scope, parent)
        chainSize++
    }

    // Clears the popped slots so the array keeps no references to finished scopes, and a later
    // push starts from nulls.
    private fun popChainFrame() {
        chainSize--
        val array = chain!!
        val offset = chainSize * CHAIN_STRIDE
        array[offset + CHAIN_STEP] = null
        array[offset + CHAIN_SCOPE] = null
        array[offset + CHAIN_CURSORS] = null
    }

    /** The defaults cells of the farthest node of the current cursors. */
    private fun currentScopeDefaults(): Map<String, DefaultsCell> =
        farthest(currentCursors())?.cells ?: emptyMap()

    /** Farthest frame of a cursors value: the node itself, or the head of a multi-root list. */
    private fun farthest(cursors: Any?): PathNode? =
        when (cursors) {
            // cursorsFor only builds a list once it has at least two nodes; index 0 is its head.
            null -> null
            is PathNode -> cursors
            else -> (cursors as ArrayList<PathNode>)[0]
        }

    /** The cursors of the innermost chain frame. */
    private fun currentCursors(): Any? =
        chain!![(chainSize - 1) * CHAIN_STRIDE + CHAIN_CURSORS]

    /**
     * Cursors for a pushed frame: the children named [step] under the [enclosing] cursors, followed by the
     * scope's own root; a single node, or a list when several exist. Without a [step] only the own root is used.
     */
    private fun cursorsFor(step: String?, scope: ExtensibleScope, enclosing: Any?): Any? {
        // The scope's own root in the active environment; it may be null when the environment has
        // nothing for this scope.
        val own = activeDefaults.root(scope)
        if (step == null) {
            return own
        }

        // Single child kept primitive; spills to a list only when several enclosing roots share the same-named step.
        var single: PathNode? = null
        var many: ArrayList<PathNode>? = null
        // A single enclosing node is matched directly. A list of enclosing nodes is scanned in
        // order, so the matches keep the enclosing order.
        if (enclosing is PathNode) {
            val match = enclosing.child(step, scope)
            if (match != null) {
                single = match
            }
        } else if (enclosing != null) {
            val roots = enclosing as ArrayList<PathNode>
            for (i in roots.indices) {
                val node = roots[i].child(step, scope)
                if (node != null) {
                    val list = many
                    if (list != null) {
                        list.add(node)
                    } else if (single == null) {
                        single = node
                    } else {
                        // Capacity is one more than the number of enclosing roots: every root
                        // could match, and own may be appended below.
                        val spilled = ArrayList<PathNode>(roots.size + 1)
                        spilled.add(single)
                        spilled.add(node)
                        many = spilled
                    }
                }
            }
        }
        // Without an own root, the result is only the matched children, or null when nothing
        // matched.
        if (own == null) {
            return many ?: single
        }

        val siblings = many
        // The own root always goes last, after the enclosing matches. Example: enclosing [A, B],
        // both with a server child, gives [A.server, B.server, own]. A single match M gives [M,
        // own]. No match gives own alone.
        return when {
            siblings != null -> {
                siblings.add(own)
                siblings
            }

            single == null -> {
                own
            }

            else -> {
                val list = ArrayList<PathNode>(2)
                list.add(single)
                list.add(own)
                list
            }
        }
    }

    // Builds an EffectiveRecord from a block in three passes: declared properties, then applicable
    // extensions, then leftover assignments (duplicates, prefab activations and unknown names).
    // Each assignment claimed by a property or an extension gets its bit set, so the leftover pass
    // sees only what nothing claimed. An error in one property does not stop the others from being
    // evaluated.
    private fun evaluateRecordBody(
        block: Block,
        declaredProperties: List<ResolvedProperty>,
        ownerLabel: String,
        recordType: ResolvedType,
        only: Set<String>? = null
    ): EffectiveRecord {
        val assignments = block.properties
        // putIfAbsent keeps the first index of a duplicated name, matching indexOfFirst on the
        // linear path. Later copies are caught as duplicates in the leftover pass.
        val byName: HashMap<String, Int>? = if (assignments.size > LINEAR_SCAN_MAX) {
            val map = HashMap<String, Int>(assignments.size)
            for (idx in assignments.indices) map.putIfAbsent(assignments[idx].name.name, idx)
            map
        } else null
        val applicableExts: List<ResolvedExtension>
        val scopeDefaults: Map<String, DefaultsCell>
        if (recordType is ExtensibleScope) {
            applicableExts = registry.extensionsFor(recordType)
            // Defaults cells come from the farthest cursor node of the frame that evaluateRecord
            // has just pushed for this scope.
            scopeDefaults = if (hasDefaults) currentScopeDefaults() else emptyMap()
        } else {
            applicableExts = emptyList()
            scopeDefaults = emptyMap()
        }
        // One bit per assignment index, set once a property or extension has claimed that assignment.
        var consumedMask = 0L
        // With more than LINEAR_SCAN_MAX assignments a single 64-bit mask could overflow, so one bit array word
        // covers each 64 indices. For example, 100 assignments give (100 + 63) ushr 6 = 2 words,
        // and index 70 lands in word 1. There, 1L shl 70 sets bit 6, because Kotlin only uses the
        // low six bits of a Long shift count.
        val consumedBig: LongArray? = if (byName != null) LongArray((assignments.size + 63) ushr 6) else null

        // Presized for the declared properties. A skipped or failed property simply leaves no
        // entry.
        val effective = ArrayList<EffectiveProperty>(declaredProperties.size)

        // For each declared property the first available source wins: a config assignment, then a
        // plain default cell, then a record or union materialized from defaults, then a
        // poisoned-cell error, then the schema default. Otherwise a required property gets a
        // missing-property error. List and map properties take the composition branch below
        // instead.
        for (rp in declaredProperties) {
            if (only != null && rp.name !in only) continue
            // Defaults cell for this property, looked up only while defaults are active.
            val cell = if (hasDefaults) scopeDefaults[rp.name] else null
            val idx = firstIndexOf(assignments, byName, rp.name)

            val isList = rp.type is ResolvedList
            val isMap = rp.type is ResolvedMap

            if (isList || isMap) {
                // The assignment is claimed before any check, so even a rejected value is not
                // reported again as an unknown property.
                if (idx >= 0) {
                    if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx)
                    else consumedMask = consumedMask or (1L shl idx)
                }
                val configAssignment = if (idx >= 0) assignments[idx] else null
                val opsSource = configAssignment?.value as? AnonymousBlock
                // Rule lists and maps accept only direct values. An op block here is an error, and
                // the property is dropped.
                if (opsSource != null && rp.type.containsDefaultRule()) {
                    val shape = if (rp.type is ResolvedList) "list" else "map"
                    errors += EvalError(
                        opsSource.loc, "config",
                        "'" + rp.name + "' is a rule " + shape + " and has no composition ops; " +
                            "write the rules directly", opsSource.endLoc
                    )
                    continue
                }
                // With neither a defaults cell nor an op block, a container property behaves like
                // any other: its literal is evaluated, or a missing required property is reported.
                if (cell == null && opsSource == null) {
                    if (configAssignment != null) {
                        val v = evaluateValue(configAssignment.value, rp.type)
                        if (v != null) effective += EffectiveProperty(
                            rp.name, rp.type, v, Provenance.Config, configAssignment.name.loc, configAssignment.name.endLoc
                        )
                    } else if (!rp.optional) {
                        errors += missingPropertyError(rp.name, ownerLabel, block.loc, block.endLoc)
                    }
                    continue
                }
                // Otherwise the value is composed: the cell's descriptors fold first and the
                // config's, if any, last. The casts throw if the cell of a list property is not a
                // ListComposedCell, or that of a map property is not a MapComposedCell.
                val ep = if (isList) {
                    projectListProperty(rp, rp.type as ResolvedList, cell as ListComposedCell?, configAssignment, ownerLabel, block)
                } else {
                    projectMapProperty(rp, rp.type as ResolvedMap, cell as MapComposedCell?, configAssignment, ownerLabel, block)
                }
                if (ep != null) effective += ep
                continue
            }

            if (idx >= 0) {
                if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx)
                else consumedMask = consumedMask or (1L shl idx)
                val configAssignment = assignments[idx]
                // Scalar and record values are evaluated under this property's path segment, so
                // nested records find their defaults below it.
                val v = underPathSegment(rp.name) { evaluateValue(configAssignment.value, rp.type) }
                if (v != null) effective += EffectiveProperty(
                    rp.name, rp.type, v, Provenance.Config,
                    configAssignment.name.loc, configAssignment.name.endLoc
                )
                continue
            }
            // A resolved default is used as is, with Prefab or UserDefault provenance depending on
            // whether a prefab contributed it. The -1 ends mark the absence of a config span.
            if (cell is ResolvedDefault) {
                effective += EffectiveProperty(
                    rp.name, rp.type, cell.value,
                    defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab), -1, -1
                )
                continue
            }
            // A presence-only default builds the record from an empty block, so the record's own
            // defaults and schema defaults fill it. This is skipped while selecting, for
            // self-referential records, and for types already on defaultDescentPath, which would
            // otherwise recurse without end.
            if (cell is RecordPresenceCell && !selecting &&
                recordPresenceMaterializes(rp.type) && rp.type !in defaultDescentPath
            ) {
                val recordType = rp.type as ResolvedRecord
                effective += EffectiveProperty(
                    rp.name, rp.type,
                    underPathSegment(rp.name) {
                        descendDefaultRecord(recordType, recordType.qname.last, block.loc, block.endLoc)
                    },
                    defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab), -1, -1
                )
                continue
            }
            if (cell is UnionCell && !selecting && unionCanMaterialize(cell)) {
                val prov = defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab)
                effective += EffectiveProperty(
                    rp.name, rp.type,
                    cell.scalarValue ?: underPathSegment(rp.name) {
                        descendDefaultRecord(
                            cell.branch as ResolvedRecord,
                            cell.branch.qname.last, block.loc, block.endLoc
                        )
                    },
                    prov, -1, -1
                )
                continue
            }
            // Conflicting defaults are reported at the block with every contributor and their
            // distinct literal values. The detail text loses its surrounding parentheses in the
            // structured data.
            if (cell is PoisonedCell) {
                errors += EvalError(
                    block.loc, "config",
                    "conflicting defaults for property '" + rp.name + "' on '" + ownerLabel + "': " +
                        cell.contributors.joinToString(" and ") { DefaultsEnvironment.contributorLabel(it) } +
                        " " + cell.detail + "; set it explicitly to resolve the conflict",
                    block.endLoc, "C-DEFAULT-CONFLICT", relatedLocations(cell.contributors),
                    DiagnosticData.ConflictingDefaults(
                        rp.name, cell.contributors.mapNotNull { it.valueLiteral }.distinct(),
                        ownerPath = pathTo(rp.name), contributors = cell.contributors,
                        details = cell.detail.removeSurrounding("(", ")")
                    )
                )
                continue
            }
            // The schema default literal, bound to the property type. A failed bind throws instead
            // of being reported.
            if (rp.default != null) {
                effective += EffectiveProperty(
                    rp.name, rp.type,
                    literalToEffectiveValue(rp.default, rp.type),
                    Provenance.SchemaDefault, -1, -1
                )
                continue
            }
            // Optional properties with no source are simply left out.
            if (!rp.optional) {
                errors += missingPropertyError(rp.name, ownerLabel, block.loc, block.endLoc)
            }
        }

        val activeExtensions = ArrayList<EffectiveExtension>()
        var prefabActivations: HashMap<String, String>? = null
        // Cursors of the frame that evaluateRecord pushed for this scope, or null when no frame
        // was pushed.
        val cursors: Any? = if (hasDefaults && recordType is ExtensibleScope) currentCursors() else null
        // The prefab-target set is built only when a prefab resolver other than noPrefabs exists
        // and defaults could activate extensions. Otherwise it stays empty and costs nothing.
        val prefabActivatedExtTargets: Set<ExtensibleScope> =
            if (prefabResolver !== noPrefabs && hasDefaults && !selecting && cursors != null)
                prefabActivatedExtensionTargets(assignments, consumedMask, consumedBig)
            else emptySet()
        // Each applicable extension is activated explicitly by an assignment named after its root,
        // or implicitly when the defaults hold activation origins for it at these cursors.
        // Implicit activation is skipped while selecting, while the extension is already being
        // descended, and when a leftover assignment activates it through a prefab that the pass
        // below handles.
        for (ext in applicableExts) {
            val idx = firstIndexOf(assignments, byName, ext.rootName)
            val extOrigins = activationOriginsAt(cursors, ext)
            if (idx >= 0) {
                if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx)
                else consumedMask = consumedMask or (1L shl idx)
                val e = activateExtension(assignments[idx], ext, extOrigins)
                if (e != null) activeExtensions += e
            } else if (hasDefaults && !selecting && ext !in defaultDescentPath && extOrigins.isNotEmpty() &&
                ext !in prefabActivatedExtTargets
            ) {
                activeExtensions += activateDefaultExtension(ext, block.loc, block.endLoc, extOrigins)
            }
        }

        // Pass over the assignments nothing claimed. A name whose first index differs from i is a
        // later duplicate, and it is reported once per name however many copies follow.
        var dupReported: HashSet<String>? = null
        for (i in assignments.indices) {
            val a = assignments[i]
            val name = a.name.name
            if (firstIndexOf(assignments, byName, name) != i) {
                if (dupReported == null) dupReported = HashSet()
                if (dupReported.add(name)) {
                    errors += EvalError(
                        a.name.loc, "config",
                        duplicateNameMessage(name, applicableExts, recordType), a.name.endLoc
                    )
                }
                continue
            }
            val isConsumed = if (consumedBig != null) (consumedBig[i ushr 6] and (1L shl i)) != 0L
                else (consumedMask and (1L shl i)) != 0L
            if (isConsumed) continue
            // Names outside the filter are skipped silently, just like filtered declared
            // properties.
            if (only != null && name !in only) continue
            // Only extensible scopes consult the prefab resolver. For other records a leftover
            // name always goes to the unknown-property path.
            val activation =
                if (recordType is ExtensibleScope) prefabResolver.resolveActivation(name, activeDefaults) else null
            // No prefab has that name. The error names the unknown property, with suggestions that
            // may include activation prefabs for the applicable extensions.
            if (activation == null) {
                val prefabCandidates = activationPrefabCandidates(applicableExts)
                val suggestions = registry.unknownPropertySuggestions(name, recordType, prefabCandidates)
                errors += EvalError(
                    a.name.loc, "config",
                    registry.unknownPropertyMessage(name, recordType, prefabCandidates), a.name.endLoc,
                    if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null
                )
                continue
            }
            when (activation) {
                is PrefabResolution.Poisoned -> errors += prefabPoisonedError(
                    name, activation.contributors, activation.detail, a.name.loc, a.name.endLoc
                )
                is PrefabResolution.WrongKind -> errors += prefabPositionMismatchError(
                    name, activation.kindLabel, activation.scopeName, "an extension activation",
                    a.name.loc, a.name.endLoc
                )
                is PrefabResolution.Found -> {
                    val ext = activation.target as ResolvedExtension
                    // A prefab may only activate an extension that applies to this scope. When the
                    // scope is extensible, the registry supplies the reason it does not apply.
                    if (ext !in applicableExts) {
                        val target = recordType as? ExtensibleScope
                        val reason = target?.let { registry.extensionApplicabilityError(ext, it) }
                            ?: "extension '" + ext.qname.last + "' is not applicable here"
                        errors += EvalError(
                            a.name.loc, "config",
                            "prefab '" + activation.prefabName + "' activates " + reason, a.name.endLoc
                        )
                        continue
                    }
                    // An extension already in activeExtensions cannot be activated again, whether
                    // it came from an assignment, from defaults or from an earlier prefab. The
                    // message names the prefab when one did the first activation.
                    if (activeExtensions.any { it.rootName == ext.rootName }) {
                        val byPrefab = prefabActivations?.get(ext.rootName)
                        errors += EvalError(
                            a.name.loc, "config",
                            "prefab '" + activation.prefabName + "' activates extension '" + ext.rootName +
                                "', " + (if (byPrefab != null)
                                    "which is already activated by prefab '" + byPrefab + "'"
                                else "which is already activated directly"),
                            a.name.endLoc
                        )
                        continue
                    }
                    // The extension body is evaluated with the prefab's environment active, so its
                    // defaults supply whatever the assignment leaves out.
                    val e = withPrefabLayer(activation) { activateExtension(a, ext) }
                    if (e != null) {
                        activeExtensions += e
                        (prefabActivations ?: HashMap<String, String>().also { prefabActivations = it })[ext.rootName] =
                            activation.prefabName
                    }
                }
            }
        }

        // A named block records the span of its name segment; anonymous blocks get -1 for both
        // ends.
        val nameSegment = (block as? NamedBlock)?.soleName?.last
        return EffectiveRecord(
            effective, activeExtensions, recordType,
            nameSegment?.loc ?: -1, nameSegment?.endLoc ?: -1, block.loc, block.endLoc
        )
    }

    // Copies every field of a container origin into a composition origin, the form the fold
    // functions take.
    private fun toCompositionOrigin(origin: ContainerOrigin): CompositionOrigin.Contribution =
        CompositionOrigin.Contribution(
            origin.documentName, origin.stratum, origin.rank, origin.scope, origin.loc, origin.endLoc, origin.prefab,
        )

    // A non-null prefab name selects Prefab provenance. Otherwise the default is attributed as a
    // UserDefault.
    private fun defaultsProvenance(source: ScopeKey, documentName: String, loc: Int, endLoc: Int, stratum: String, prefab: String?): Provenance =
        if (prefab != null) {
            Provenance.Prefab(prefab, source, documentName, loc, endLoc, stratum)
        } else {
            Provenance.UserDefault(source, documentName, loc, endLoc, stratum)
        }

    // Provenance of a container value taken from defaults without composition, read from a single
    // origin.
    private fun plainDefaultProvenance(origin: ContainerOrigin): Provenance =
        defaultsProvenance(origin.scope, origin.documentName, origin.loc, origin.endLoc, origin.stratum, origin.prefab)

    /**
     * Builds a container-defaults [EffectiveProperty]. When [configAssignment] is given, the property is
     * located at the config assignment's name span; otherwise both ends are -1.
     */
    private fun containerProperty(rp: ResolvedProperty, value: EffectiveValue, provenance: Provenance, configAssignment: PropertyAssignment?): EffectiveProperty =
        EffectiveProperty(
            name = rp.name, type = rp.type, value = value, source = provenance,
            loc = configAssignment?.name?.loc ?: -1,
            endLoc = configAssignment?.name?.endLoc ?: -1,
        )

    /** Reports a C-DEFAULT-CONFLICT at [block] for a container property whose defaults composed to a [ContainerPoison]. */
    private fun containerPoisonError(propName: String, ownerLabel: String, poison: ContainerPoison, block: Block) {
        // Same message shape as the scalar conflict in evaluateRecordBody, except that the detail
        // is wrapped in parentheses here and poison.escapes is carried into the data.
        val message = "conflicting defaults for property '$propName' on '$ownerLabel': " +
            poison.contributors.joinToString(" and ") { containerContributorLabel(it) } +
            " (${poison.detail}); set it explicitly to resolve the conflict"
        val locs = relatedLocations(poison.contributors)
        val literals = poison.contributors.mapNotNull { it.valueLiteral }.distinct()
        errors.add(
            EvalError(
                block.loc, "config", message, block.endLoc, "C-DEFAULT-CONFLICT", locs,
                DiagnosticData.ConflictingDefaults(
                    propName,
                    literals,
                    poison.escapes,
                    pathTo(propName),
                    poison.contributors,
                    poison.detail,
                ),
            ),
        )
    }

    /**
     * Keeps the leaf poisons whose path still reaches a value in [fold] that config did not set: a scalar
     * from a non-config origin, or any other value under a top-level key config never touched.
     */
    private fun survivingLeafPoisons(
        fold: MapFoldResult,
        leafPoisons: List<LeafPoison>,
        origins: List<CompositionOrigin>,
        configTouchedKeys: Set<Any>,
    ): List<LeafPoison> =
        leafPoisons.filter { lp ->
            when (val terminal = foldValueAt(fold, lp.path)) {
                // A path that no longer exists in the fold cannot reach a value, so that poison is
                // dropped. A scalar poison survives unless config wrote the scalar. Any other
                // terminal survives unless config touched its top-level key. Example: path [Key
                // api, Leaf rate] ending at a scalar from a defaults origin survives; if config
                // wrote that scalar, the poison is dropped.
                null -> false
                is MapValueFold.ScalarValue -> origins.getOrNull(terminal.originIndex) != CompositionOrigin.Config
                else -> valueKey((lp.path.first() as PoisonPathStep.Key).key) !in configTouchedKeys
            }
        }

    /**
     * The [MapValueFold] at [path] inside [fold], or null when the path leaves the fold or passes a
     * shape it cannot descend.
     */
    private fun foldValueAt(fold: MapFoldResult, path: List<PoisonPathStep>): MapValueFold? {
        // The first step is cast to a key step, so a path that does not start at a map key throws.
        // Keys are compared through valueKey on both sides.
        var current: MapValueFold? = (path.first() as PoisonPathStep.Key).let { key ->
            fold.entries.firstOrNull { valueKey(it.key) == valueKey(key.key) }?.value
        } ?: return null
        // Key steps descend into nested maps and leaf steps into record merges. Any other shape
        // yields null, and the next iteration ends the walk.
        for (step in path.drop(1)) {
            val value = current ?: return null
            current = when (step) {
                is PoisonPathStep.Key ->
                    (value as? MapValueFold.MapValue)?.fold?.entries
                        ?.firstOrNull { valueKey(it.key) == valueKey(step.key) }?.value
                is PoisonPathStep.Leaf ->
                    (value as? MapValueFold.RecordMerge)?.leaves?.firstOrNull { it.first == step.name }?.second
            }
        }
        return current
    }

    /** Reports every poison found inside a property's materialized value, one per poisoned leaf. */
    private fun emitMaterializedPoisons(propName: String, ownerLabel: String, value: EffectiveValue, block: Block) {
        // A cheap scan runs first, so the path list is allocated only when a poison exists.
        if (!containsPoison(value)) return
        collectPoisons(value, ArrayList()) { path, contributors, detail, kind, escapes ->
            emitMaterializedLeafPoison(block, propName, ownerLabel, path, contributors, detail, kind, escapes)
        }
    }

    // Restrict collisions get no advice suffix; the other kinds tell the user to set the value
    // explicitly.
    private fun poisonAdvice(kind: PoisonKind): String =
        when (kind) {
            PoisonKind.Precomputed -> "; set it explicitly to resolve the conflict"
            PoisonKind.StructuralRestrictCollision -> ""
            PoisonKind.StructuralWindowInversion -> "; set it explicitly to resolve the conflict"
        }

    private fun containsPoison(value: EffectiveValue): Boolean = when (value) {
        is EffectivePoison -> true
        // A poisoned entry counts by itself; a clean one may hold a poison further down.
        is EffectiveComposedMap -> value.entries.any { it is PoisonedMapEntry || (it is CleanMapEntry && containsPoison(it.value)) }
        is EffectiveMap -> value.entries.any { containsPoison(it.value) }
        is EffectiveRecord -> value.properties.any { containsPoison(it.value) }
        else -> false
    }

    // Depth-first walk sharing one mutable path. Each step is added before recursing and removed
    // after, so emit receives a copy rather than the list that keeps changing. Records add leaf
    // steps and maps add key steps, the same path shape that foldValueAt reads.
    private fun collectPoisons(
        value: EffectiveValue,
        path: ArrayList<PoisonPathStep>,
        emit: (List<PoisonPathStep>, List<PoisonContributor>, String, PoisonKind, List<String>) -> Unit,
    ) {
        when (value) {
            is EffectivePoison -> emit(ArrayList(path), value.contributors, value.detail, value.kind, value.escapes)
            is EffectiveComposedMap -> value.entries.forEach { entry ->
                path.add(PoisonPathStep.Key(entry.key))
                when (entry) { // a poisoned entry is itself the poison; a clean one may hide one deeper.
                    is PoisonedMapEntry -> emit(ArrayList(path), entry.contributors, entry.detail, entry.kind, entry.escapes)
                    is CleanMapEntry -> collectPoisons(entry.value, path, emit)
                }
                path.removeAt(path.size - 1)
            }
            is EffectiveMap -> value.entries.forEach { entry ->
                path.add(PoisonPathStep.Key(entry.key))
                collectPoisons(entry.value, path, emit)
                path.removeAt(path.size - 1)
            }
            is EffectiveRecord -> value.properties.forEach { prop ->
                path.add(PoisonPathStep.Leaf(prop.name))
                collectPoisons(prop.value, path, emit)
                path.removeAt(path.size - 1)
            }
            else -> {}
        }
    }

    // Reported when buildListValue or buildMapValue returns null and the fold shows no restrict
    // collision.
    private fun containerWindowInversionError(propName: String, ownerLabel: String, block: Block) {
        errors.add(
            EvalError(
                block.loc, "config",
                "conflicting defaults for property '$propName' on '$ownerLabel': a reset sits above a restrict \u2014 the floor discards the lock, the lock forbids the floor; set it explicitly to resolve the conflict",
                block.endLoc, "C-COMPOSE-WINDOW-INVERSION",
            ),
        )
    }

    // Reported when the fold result flags a restrict collision.
    private fun containerRestrictCollisionError(propName: String, ownerLabel: String, block: Block) {
        errors.add(
            EvalError(
                block.loc, "config",
                "conflicting defaults for property '$propName' on '$ownerLabel': a restrict sits above another restrict with a different value \u2014 the lower lock forbids everything above it, the higher lock asserts otherwise; drop one of the two restricts, or make their values agree",
                block.endLoc, "C-COMPOSE-RESTRICT-COLLISION",
            ),
        )
    }

    /** Warns when config writes an empty list literal while contributed elements still remain. */
    private fun emitEmptySeedWarningForList(configAssignment: PropertyAssignment, value: EffectiveValue) {
        // Only a literal empty list triggers the warning; an op block or a non-empty literal never
        // does.
        val configValue = configAssignment.value
        if (configValue is ListValue && configValue.elements.isEmpty()) {
            // A value that is not an EffectiveComposedList, or that has no elements, produces no
            // warning.
            val composed = value as? EffectiveComposedList ?: return
            if (composed.elements.isEmpty()) return
            warnings.add(
                EvalWarning(
                    configValue.loc, "config",
                    "'[]' sets an empty seed but ${composed.elements.size} contributed element(s) remain \u2014 write '{ reset [] }' to empty the value (W-COMPOSE-NONEMPTY-EMPTY-SEED)",
                    configValue.endLoc, "W-COMPOSE-NONEMPTY-EMPTY-SEED",
                ),
            )
        }
    }

    /** Warns when config writes an empty map literal while contributed entries still remain. */
    private fun emitEmptySeedWarningForMap(configAssignment: PropertyAssignment, value: EffectiveValue) {
        // Map counterpart of the list warning, triggered only by a literal empty map.
        val configValue = configAssignment.value
        if (configValue is MapValue && configValue.entries.isEmpty()) {
            val composed = value as? EffectiveComposedMap ?: return
            if (composed.entries.isEmpty()) return
            warnings.add(
                EvalWarning(
                    configValue.loc, "config",
                    "'[:]' sets an empty seed but ${composed.entries.size} contributed element(s) remain \u2014 write '{ reset [:] }' to empty the value (W-COMPOSE-NONEMPTY-EMPTY-SEED)",
                    configValue.endLoc, "W-COMPOSE-NONEMPTY-EMPTY-SEED",
                ),
            )
        }
    }

    /**
     * Turns a config value for a list property into a [ListDescriptor]: an [AnonymousBlock] of list ops,
     * or a plain list literal used as the seed. Any other value is reported as a type mismatch.
     */
    private fun extractConfigListDescriptor(value: Value, expected: ResolvedList): ListDescriptor? =
        when (value) {
            is AnonymousBlock -> {
                // Op parsing reports its own errors; null here makes the caller drop the property.
                val parsed = parseListOpRecord(value, expected) ?: return null
                ListDescriptor(parsed.seed, parsed.seedElements, parsed.prepend, parsed.append, parsed.remove, overrideFresh = true)
            }
            is ListValue -> ListDescriptor(
                SeedOp.SEED, evaluateListLiteralElements(value, expected),
                overrideFresh = true,
            )
            else -> {
                typeMismatch(value, renderTypeName(expected))
                null
            }
        }

    /**
     * Decodes a map property's config value into a [MapDescriptor], or `null` after
     * reporting an error.
     */
    private fun extractConfigMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? {
        // An operation block: seed, put and remove parts.
        if (value is AnonymousBlock) {
            // Op parsing reports its own errors; null here drops the property, the same as in the
            // list case.
            val ops = parseMapOpRecord(value, expected) ?: return null
            return MapDescriptor(
                ops.seed, ops.seedEntries, ops.put, ops.removeKeys,
                explicitEmpty = true,
            )
        }
        return when (value) {
            is MapValue -> MapDescriptor(
                // A bare map literal seeds the map with its entries.
                SeedOp.SEED,
                evaluateMapLiteralEntries(value, expected),
                explicitEmpty = true,
            )
            else -> { typeMismatch(value, renderTypeName(expected)); null }
        }
    }

    /**
     * When the config assignment wrote a `remove:` key, marks a composed list or map with
     * the location of the last such key; any other value is returned unchanged.
     */
    private fun withConfigRemoveOutcome(
        value: EffectiveValue,
        configAssignment: PropertyAssignment?,
        wroteRemove: Boolean,
    ): EffectiveValue {
        // Only config with a remove op is marked. When several remove fields were written, the
        // location is that of the last one.
        if (!wroteRemove) return value
        val remove = (configAssignment?.value as? AnonymousBlock)
            ?.properties?.lastOrNull { it.name.name == "remove" }
            ?: return value
        return when (value) {
            is EffectiveComposedList -> value.copy(
                deadRemove = true, deadRemoveLoc = remove.loc, deadRemoveEndLoc = remove.endLoc,
            )
            is EffectiveComposedMap -> value.copy(
                deadRemove = true, deadRemoveLoc = remove.loc, deadRemoveEndLoc = remove.endLoc,
            )
            else -> value
        }
    }

    /**
     * Projects a list-typed property from its composed cell: the config descriptor, when
     * present, folds last via buildListValue. Every fold failure is reported; `null` means
     * reported and the value dropped.
     */
    private fun projectListProperty(
        rp: ResolvedProperty,
        type: ResolvedList,
        cell: ListComposedCell?,
        configAssignment: PropertyAssignment?,
        ownerLabel: String,
        block: Block,
    ): EffectiveProperty? {
        // Config is parsed first. Any error in it drops the property without a fallback to
        // defaults.
        val configDescriptor = configAssignment?.let { extractConfigListDescriptor(it.value, type) }
        if (configAssignment != null && configDescriptor == null) return null
        // A poisoned cell is cut only by a config reset, which is then folded alone. Anything
        // else, including no config at all, reports the conflict and drops the property.
        cell?.cellPoison?.let { poison ->
            // A poisoned cell is an error unless the config resets it.
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, poison, block)
                return null
            }
            // The config descriptor is folded alone with a Config origin. configDescriptor and
            // configAssignment are non-null here because the seed was just checked to be RESET.
            val folded = checkNotNull(
                buildListValue(
                    listOf(configDescriptor!!), listOf(CompositionOrigin.Config),
                    type, configAssignment!!.value.loc, configAssignment.value.endLoc,
                ),
            ) { "a single descriptor can never structurally poison the fold" }
            val withDeadRemove = withConfigRemoveOutcome(
                folded, configAssignment, configDescriptor.remove.isNotEmpty(),
            )
            return containerProperty(rp, withDeadRemove, Provenance.Composed, configAssignment)
        }
        // Descriptors and origins are parallel lists: defaults in cell order, then config.
        // Example: two defaults layers and a config op block give three descriptors and the
        // origins [d1, d2, Config].
        val descriptors = (cell?.descriptors ?: emptyList()) + listOfNotNull(configDescriptor)
        val origins = (cell?.origins?.map { toCompositionOrigin(it) } ?: emptyList()) +
            listOfNotNull(configDescriptor?.let { CompositionOrigin.Config })
        // hasOwnStep tells containerReaches whether this level adds a descriptor of its own on top
        // of what the cell reaches below.
        val reaches = containerReaches(cell?.reachableBelow, hasOwnStep = configDescriptor != null)
        val folded = buildListValue(
            descriptors, origins, type,
            configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reaches = reaches,
        ) ?: run {
            // buildListValue returns null for a structural conflict. The fold is rerun only to
            // tell a restrict collision from a window inversion.
            if (foldList(descriptors, reaches).restrictCollision)
                containerRestrictCollisionError(rp.name, ownerLabel, block)
            else containerWindowInversionError(rp.name, ownerLabel, block)
            return null
        }
        val withDeadRemove = withConfigRemoveOutcome(
            folded, configAssignment, configDescriptor?.remove?.isNotEmpty() ?: false,
        )
        // The warning compares config's literal with the value after folding, so it fires only
        // when other layers' elements survived an empty seed.
        if (configDescriptor != null) emitEmptySeedWarningForList(configAssignment!!, withDeadRemove)
        // A composition keeps Composed provenance and a plain config value gets Config. Otherwise
        // the value came from defaults alone, and cell is non-null: with no config descriptor the
        // assignment was absent, so this method was reached through a defaults cell.
        val provenance = when {
            withDeadRemove is EffectiveComposition -> Provenance.Composed
            configDescriptor != null -> Provenance.Config
            // A plain value keeps the provenance of the cell's first origin.
            else -> plainDefaultProvenance(cell!!.origins[0])
        }
        return containerProperty(rp, withDeadRemove, provenance, configAssignment)
    }

    /** Map property projection: the config descriptor, when present, folds last. */
    private fun projectMapProperty(
        rp: ResolvedProperty,
        type: ResolvedMap,
        cell: MapComposedCell?,
        configAssignment: PropertyAssignment?,
        ownerLabel: String,
        block: Block,
    ): EffectiveProperty? {
        // Map counterpart of projectListProperty. It adds leaf-poison survival and
        // required-property checks for records inside the map.
        val configDescriptor = configAssignment?.let { extractConfigMapDescriptor(it.value, type) }
        if (configAssignment != null && configDescriptor == null) return null
        cell?.cellPoison?.let { poison ->
            // Reset cut — see the list case above.
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, poison, block)
                return null
            }
            val folded = checkNotNull(
                buildMapValue(
                    listOf(configDescriptor!!), listOf(CompositionOrigin.Config),
                    emptyList(), emptyList(),
                    type, configAssignment!!.value.loc, configAssignment.value.endLoc,
                ),
            ) { "a single descriptor can never structurally poison the fold" }
            // Records in a reset map still need their required properties, and only the config
            // contribution can have written them.
            reportUnwrittenRequired(folded, MapValueContribution.NestedMap(configDescriptor, -1, -1), block.loc, block.endLoc)
            val withDeadRemove = withConfigRemoveOutcome(
                folded, configAssignment, configDescriptor.removeKeys.isNotEmpty(),
            )
            return containerProperty(rp, withDeadRemove, Provenance.Composed, configAssignment)
        }
        // Same parallel descriptor and origin lists as the list case, with config last.
        val descriptors = (cell?.descriptors ?: emptyList()) + listOfNotNull(configDescriptor)
        val origins = (cell?.origins?.map { toCompositionOrigin(it) } ?: emptyList()) +
            listOfNotNull(configDescriptor?.let { CompositionOrigin.Config })
        val reaches = containerReaches(cell?.reachableBelow, hasOwnStep = configDescriptor != null)
        // Keys written by the config's seed entries and puts.
        val configTouchedKeys = configDescriptor
            ?.let { d -> (d.seedEntries + d.put).map { valueKey(it.first) }.toSet() }
            ?: emptySet()
        // The fold for leaf-poison survival is computed only when the cell has leaf poisons.
        val leafPoisons = cell?.leafPoisons ?: emptyList()
        // Leaf poisons are filtered against a fold without reaches. A poison whose leaf config
        // overwrote is dropped; the rest go to buildMapValue.
        val survivingPoisons = if (leafPoisons.isEmpty()) emptyList() else survivingLeafPoisons(
            foldMap(descriptors), leafPoisons, origins, configTouchedKeys,
        )
        val folded = buildMapValue(
            descriptors, origins, survivingPoisons, emptyList(),
            type, configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reaches = reaches,
        ) ?: run {
            if (foldMap(descriptors, reaches).restrictCollision)
                containerRestrictCollisionError(rp.name, ownerLabel, block)
            else containerWindowInversionError(rp.name, ownerLabel, block)
            return null
        }
        val withDeadRemove = withConfigRemoveOutcome(
            folded, configAssignment, configDescriptor?.removeKeys?.isNotEmpty() ?: false,
        )
        // Poisons left in the built value are reported one per leaf. Missing required fields are
        // then checked against config's own contribution.
        emitMaterializedPoisons(rp.name, ownerLabel, withDeadRemove, block)
        reportUnwrittenRequired(
            folded, configDescriptor?.let { MapValueContribution.NestedMap(it, -1, -1) }, block.loc, block.endLoc,
        )
        if (configDescriptor != null) emitEmptySeedWarningForMap(configAssignment!!, withDeadRemove)
        val provenance = when {
            withDeadRemove is EffectiveComposition -> Provenance.Composed
            configDescriptor != null -> Provenance.Config
            else -> plainDefaultProvenance(cell!!.origins[0])
        }
        return containerProperty(rp, withDeadRemove, provenance, configAssignment)
    }

    /** First assignment index for a name, via the name index when present; -1 if none. */
    private fun firstIndexOf(
        assignments: List<PropertyAssignment>, byName: Map<String, Int>?, name: String,
    ): Int =
        if (byName != null) byName[name] ?: -1
        else assignments.indexOfFirst { it.name.name == name }

    /** A record type materializes on presence, except a self-referential record. */
    private fun recordPresenceMaterializes(type: ResolvedType): Boolean =
        type is ResolvedRecord && !registry.isSelfReferentialRecord(type)

    /**
     * A union cell can materialize when it holds a scalar value, or when its branch is a
     * materializing record not already being descended into.
     */
    private fun unionCanMaterialize(cell: UnionCell): Boolean =
        cell.scalarValue != null ||
            (recordPresenceMaterializes(cell.branch) && cell.branch !in defaultDescentPath)

    /**
     * Evaluates a record from an empty block, with the record type on the descent path
     * while it runs.
     */
    private fun descendDefaultRecord(
        recordType: ResolvedRecord,
        ownerLabel: String,
        blockLoc: Int,
        blockEndLoc: Int,
    ): EffectiveRecord {
        // The type is added before evaluation and removed in finally, so nested presence cells of
        // the same type stay unmaterialized. Both callers check that the type is not already on
        // the path, so the removal never drops an outer entry.
        defaultDescentPath += recordType
        return try {
            // An empty anonymous block carries no assignments, so every property falls back to
            // defaults, schema defaults or a missing-property error located at the parent block.
            evaluateRecord(
                AnonymousBlock(emptyList(), blockLoc, blockEndLoc),
                recordType.properties, ownerLabel, recordType,
            )
        } finally {
            defaultDescentPath -= recordType
        }
    }

    /**
     * Activates an extension that has no block in source: its root record is evaluated
     * from an empty block, with the extension on the descent path while it runs.
     */
    private fun activateDefaultExtension(
        ext: ResolvedExtension,
        blockLoc: Int,
        blockEndLoc: Int,
        activationOrigins: List<ActivationOrigin> = emptyList(),
    ): EffectiveExtension {
        // Same recursion guard as descendDefaultRecord. evaluateRecordBody reaches this method
        // only when the extension is not already on the path.
        defaultDescentPath += ext
        return try {
            val record = if (hasDefaults) {
                // The root name is pushed by hand so the extension's chain frame takes it as its
                // step, as in activateExtension.
                ownerPath += ext.rootName
                try {
                    evaluateRecord(
                        AnonymousBlock(emptyList(), blockLoc, blockEndLoc),
                        ext.rootProperties, ext.rootName, ext,
                    )
                } finally {
                    ownerPath.removeAt(ownerPath.size - 1)
                }
            } else {
                evaluateRecord(
                    AnonymousBlock(emptyList(), blockLoc, blockEndLoc),
                    ext.rootProperties, ext.rootName, ext,
                )
            }
            // No source range: -1 for both ends.
            EffectiveExtension(ext.rootName, record, startLoc = -1, endLoc = -1, activationOrigins = activationOrigins)
        } finally {
            // Removed in finally, so a throw inside the extension's evaluation cannot leave it
            // blocking later activations.
            defaultDescentPath -= ext
        }
    }

    /** Activates an extension from its `{ ... }` block; any other value is reported. */
    private fun activateExtension(
        assignment: PropertyAssignment,
        ext: ResolvedExtension,
        activationOrigins: List<ActivationOrigin> = emptyList(),
    ): EffectiveExtension? {
        val value = assignment.value
        // Any other value form, such as a list or a literal, cannot activate an extension.
        if (value !is AnonymousBlock) {
            errors += EvalError(
                value.loc, "config",
                "extension '${ext.rootName}' must be activated with a '{ ... }' block",
                value.endLoc,
            )
            return null
        }
        // The ownerPath push mirrors underPathSegment and is skipped without defaults, since
        // nothing reads the path then.
        val record = if (hasDefaults) {
            ownerPath += ext.rootName
            try {
                evaluateRecord(value, ext.rootProperties, ext.rootName, ext)
            } finally {
                ownerPath.removeAt(ownerPath.size - 1)
            }
        } else {
            evaluateRecord(value, ext.rootProperties, ext.rootName, ext)
        }
        // Explicit activations carry the assignment's name span, unlike default activations, which
        // use -1.
        return EffectiveExtension(
            ext.rootName, record,
            assignment.name.loc, assignment.name.endLoc, activationOrigins,
        )
    }

    // ----- value dispatch -----

    private fun evaluateValue(value: Value, expected: ResolvedType): EffectiveValue? = when (expected) {
        is ResolvedPrimitive -> evaluatePrimitive(value, expected)
        is ResolvedList -> evaluateList(value, expected)
        is ResolvedMap -> evaluateMap(value, expected)
        is ResolvedRecord -> evaluateRecordValue(value, expected)
        is ResolvedUnion -> resolveUnion(value, expected)
        is ResolvedRefinement -> evaluateRefinement(value, expected)
        // ResolvedDefaultRule is matched as a single object, not by a type check.
        ResolvedDefaultRule -> evaluateDefaultRule(value)
        is ResolvedTemplate, is ResolvedExtension -> {
            // Template and extension types are not expected at a value
            // position; surface as an internal error rather than
            // silently passing through unevaluated.
            errors += EvalError(
                value.loc, "config",
                "internal error: ${renderTypeName(expected)} type at value position",
                value.endLoc,
            )
            null
        }
    }

    // Only Head { … } blocks are rule candidates. Resolution is delegated to the configured
    // resolver, and the default resolver returns null for every block.
    private fun evaluateDefaultRule(value: Value): EffectiveValue? {
        // `@defaults` rule-block dispatch. The block form is
        // `Head { … }` parsed as a NamedBlock; the rule resolver
        // handles the rest.
        if (value !is NamedBlock) {
            errors += EvalError(value.loc, "config", "expected a defaults rule ('Head { … }')", value.endLoc)
            return null
        }
        return ruleResolver.resolve(registry, value)
    }

    private fun evaluateRefinement(value: Value, expected: ResolvedRefinement): EffectiveValue? {
        // Evaluate against the underlying primitive. If that fails,
        // primitive returns null with its own error.
        val primitive = evaluatePrimitive(value, expected.base) as? EffectivePrimitive ?: return null
        // The refinement check runs only on a value that already typed as the base primitive.
        return applyRefinement(primitive, expected, value.loc, value.endLoc)
    }

    /**
     * The underlying primitive result is already in hand
     * (`EffectivePrimitive`): validate the predicate and rewrap with
     * the refinement's narrowed type label.
     */
    private fun applyRefinement(
        primitive: EffectivePrimitive,
        expected: ResolvedRefinement,
        loc: Int,
        endLoc: Int,
    ): EffectiveValue? {
        // On failure, the message and any suggested names come from RefinementChecker, and the
        // value is dropped.
        if (!RefinementChecker.satisfies(primitive, expected.predicate)) {
            val suggestions = RefinementChecker.suggestionNames(primitive, expected.predicate)
            errors += EvalError(
                loc, "config",
                RefinementChecker.violationMessage(primitive, expected),
                endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
            )
            return null
        }
        // The same primitive value is kept, retyped to the refinement.
        return primitive.copy(type = expected)
    }

    // Resolves a value against a union in two stages: blocks go through selectUnionRecordBranch,
    // and everything else is matched by syntactic kind.
    private fun resolveUnion(value: Value, expected: ResolvedUnion): EffectiveValue? {
        // Named `Name { … }` and anonymous `{ … }` block values pick a
        // record branch first (see [selectUnionRecordBranch]); a named
        // value may also resolve to a prefab, which is then evaluated
        // under the prefab's defaults environment. Non-block values are
        // dispatched by value kind below.
        when (val selection = selectUnionRecordBranch(value, expected, true)) {
            is BranchSelection.Failed -> return null
            is BranchSelection.Matched -> {
                val branch = selection.branch
                val prefab = selection.prefab
                // Without a prefab, a named block is evaluated as the branch record directly, and
                // an anonymous block reaches the record evaluator through evaluateValue.
                if (prefab == null) {
                    return when (value) {
                        is NamedBlock -> evaluateRecord(value, branch.properties, branch.qname.last, branch)
                        else -> evaluateValue(value, branch)
                    }
                }
                // Prefab branch: evaluate under the prefab's defaults
                // environment and restore the enclosing one afterwards.
                val savedDefaults = activeDefaults
                // Same save, swap, recompute and restore sequence as withPrefabLayer, written out
                // inline.
                val savedHasDefaults = hasDefaults
                activeDefaults = prefab.environment
                hasDefaults = !activeDefaults.isEmpty
                recomputeCursors()
                try {
                    return when (value) {
                        is NamedBlock -> evaluateRecord(value, branch.properties, branch.qname.last, branch)
                        else -> evaluateValue(value, branch)
                    }
                } finally {
                    activeDefaults = savedDefaults
                    hasDefaults = savedHasDefaults
                    recomputeCursors()
                }
            }
            is BranchSelection.NotABlock -> {}
        }

        // Non-block value: filter by value kind.
        val kindMatches = expected.branches.filter { branchAcceptsKind(it, value) }
        // No branch accepts this kind, for example a string given to a union of records and lists.
        if (kindMatches.isEmpty()) {
            errors += EvalError(
                value.loc, "config",
                "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]",
                value.endLoc,
            )
            return null
        }
        // Exactly one branch of the right kind. A refinement branch has already passed
        // verifyRefinementBranch inside branchAcceptsKind, so calling it again here succeeds.
        if (kindMatches.size == 1) {
            val only = kindMatches[0]
            return when (only) {
                is ResolvedRefinement -> verifyRefinementBranch(value, only)
                else -> evaluateValue(value, only)
            }
        }
        // Two or more kind matches, such as two String branches, are refused rather than resolved
        // by picking one.
        errors += EvalError(
            value.loc, "config",
            "value matches multiple non-record branches of union [${branchListString(expected)}]; this is not supported",
            value.endLoc,
        )
        return null
    }

    // Returns Matched for a chosen record branch, Failed after reporting an error, or NotABlock so
    // the caller can fall back to kind matching. allowPrefab is false for map contributions, where
    // a named block must match a branch by name.
    private fun selectUnionRecordBranch(value: Value, expected: ResolvedUnion, allowPrefab: Boolean): BranchSelection {
        if (value is NamedBlock) {
            // Name-first routing: a record branch whose last name segment
            // matches, then a prefab in scope.
            val match = value.soleName?.let { expected.recordBranchNamed(it) }
            // A branch name match wins over any prefab with the same name.
            if (match != null) {
                return BranchSelection.Matched(match)
            }
            val sn = value.simpleName
            if (allowPrefab && sn != null) {
                val resolution = prefabResolver.resolveValue(sn.name, activeDefaults)
                if (resolution != null) {
                    return when (resolution) {
                        is PrefabResolution.Found -> {
                            val scope = resolution.target
                            // The prefab must target, by identity, one of the union's record
                            // branches; otherwise it is reported as used in the wrong position.
                            if (scope is ResolvedRecord && expected.branches.any { it === scope }) {
                                return BranchSelection.Matched(scope, resolution)
                            }
                            errors += prefabPositionMismatchError(
                                resolution.prefabName,
                                scope.kindLabel,
                                scope.qname.last,
                                "a branch of union [${branchListString(expected)}]",
                                value.loc,
                                value.endLoc,
                            )
                            BranchSelection.Failed
                        }
                        is PrefabResolution.Poisoned -> {
                            errors += prefabPoisonedError(
                                sn.name,
                                resolution.contributors,
                                resolution.detail,
                                value.loc,
                                value.endLoc,
                            )
                            BranchSelection.Failed
                        }
                        is PrefabResolution.WrongKind -> {
                            errors += prefabPositionMismatchError(
                                sn.name,
                                resolution.kindLabel,
                                resolution.scopeName,
                                "a branch of union [${branchListString(expected)}]",
                                value.loc,
                                value.endLoc,
                            )
                            BranchSelection.Failed
                        }
                    }
                }
            }
            // Unknown name: suggestions come only from value prefabs that target a branch, and
            // only when prefabs are allowed.
            val prefabSuggestions = if (allowPrefab) unionPrefabCandidates(expected) else emptyList()
            val suggestions = if (sn != null) DidYouMean.suggestNames(sn.name, prefabSuggestions) else emptyList()
            val suffix = DidYouMean.formatSuffix(suggestions) ?: ""
            errors += EvalError(
                value.loc, "config",
                "'${value.head.headText()}' is not a valid branch of union [${branchListString(expected)}]$suffix",
                value.endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
            )
            return BranchSelection.Failed
        }
        // Values that are neither named nor anonymous blocks are left to resolveUnion's kind
        // matching.
        if (value !is AnonymousBlock) {
            return BranchSelection.NotABlock
        }
        // Anonymous blocks are candidates only for record branches.
        val candidates = expected.branches.filterIsInstance<ResolvedRecord>().filter { branchAcceptsKind(it, value) }
        if (candidates.isEmpty()) {
            errors += EvalError(
                value.loc, "config",
                "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]",
                value.endLoc,
            )
            return BranchSelection.Failed
        }
        // A single record branch needs no scoring.
        if (candidates.size == 1) {
            return BranchSelection.Matched(candidates[0])
        }
        // Structural scoring: among the branches that accept the provided
        // keys, a uniquely highest-scoring branch wins.
        val configKeys = value.properties.map { it.name.name }.toSet()
        // Branches for which registry.recordBranchAcceptsKeys accepts the written keys survive,
        // and the registry's score then has to pick a unique best. Example: two accepting branches
        // scoring 2 and 1 select the first; equal top scores are ambiguous.
        val accepting = candidates.filter { registry.recordBranchAcceptsKeys(configKeys, it) }
        if (accepting.isEmpty()) {
            errors += EvalError(
                value.loc, "config",
                "value does not structurally match any branch of union [${branchListString(expected)}]",
                value.endLoc,
            )
            return BranchSelection.Failed
        }
        val maxScore = accepting.maxOf { registry.recordBranchScore(configKeys, it) }
        val topBranches = accepting.filter { registry.recordBranchScore(configKeys, it) == maxScore }
        if (topBranches.size == 1) {
            return BranchSelection.Matched(topBranches[0])
        }
        val branchNames = topBranches.map { renderTypeName(it) }
        // The ambiguity message asks the user to name the branch, which then matches by name on
        // the named-block path above.
        errors += EvalError(
            value.loc, "config",
            "ambiguous record value matches branches [${branchNames.joinToString(", ")}]; clarify with 'BranchName { ... }'",
            value.endLoc,
            code = "C-AMBIGUOUS-UNION-BRANCH",
            data = DiagnosticData.AmbiguousBranches(branchNames),
        )
        return BranchSelection.Failed
    }

    /** Whether a union branch can accept the value's syntactic kind. */
    private fun branchAcceptsKind(branch: ResolvedType, value: Value): Boolean {
        // Primitive-literal values are decided by kind alone, except refinements, which also need
        // the predicate to hold.
        val primKind = value.primitiveKindOrNull
        if (primKind != null) {
            return when (branch) {
                is ResolvedPrimitive -> branch.kind == primKind
                is ResolvedRefinement -> verifyRefinementBranch(value, branch) != null
                else -> false
            }
        }
        // Exhaustive over value kinds: containers match their container type, anonymous blocks
        // match any record, and named blocks and identifiers never match by kind.
        return when (value) {
            is ListValue -> branch is ResolvedList
            is MapValue -> branch is ResolvedMap
            is AnonymousBlock -> branch is ResolvedRecord
            is IdentifierValue -> false
            is NamedBlock, is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue -> false
        }
    }

    /**
     * Evaluates the value as the refinement's base primitive and returns it
     * retyped to the refinement, or null when the kind or predicate doesn't match.
     */
    private fun verifyRefinementBranch(value: Value, branch: ResolvedRefinement): EffectivePrimitive? {
        // Emits no diagnostics, because branchAcceptsKind calls it only to test a branch.
        if (value.primitiveKindOrNull != branch.base.kind) return null
        val prim = value.toPrimitiveValueOrNull() ?: return null
        val candidate = EffectivePrimitive(prim, branch.base, value.loc, value.endLoc)
        if (!RefinementChecker.satisfies(candidate, branch.predicate)) return null
        return candidate.copy(type = branch)
    }

    private fun branchListString(union: ResolvedUnion): String =
        union.branches.joinToString(", ") { renderTypeName(it) }

    // Anonymous blocks are evaluated as the record, named blocks must be prefabs, and anything
    // else is a type mismatch.
    private fun evaluateRecordValue(value: Value, expected: ResolvedRecord): EffectiveValue? = when (value) {
        is AnonymousBlock -> evaluateRecord(value, expected.properties, expected.qname.last, expected)
        is NamedBlock -> evaluateRecordValueNamedBlock(value, expected)
        else -> typeMismatch(value, renderTypeName(expected))
    }

    /**
     * A named block in a record position must reference a prefab of exactly
     * the expected record; its content is evaluated under the prefab's defaults.
     */
    private fun evaluateRecordValueNamedBlock(value: NamedBlock, expected: ResolvedRecord): EffectiveValue? {
        val sn = value.simpleName
        if (sn != null) {
            val resolution = prefabResolver.resolveValue(sn.name, activeDefaults)
            if (resolution != null) {
                return when (resolution) {
                    is PrefabResolution.Found -> {
                        val scope = resolution.target
                        // Identity check: the prefab must target exactly this record type.
                        if (scope === expected) {
                            withPrefabLayer(resolution) {
                                evaluateRecord(value, expected.properties, expected.qname.last, expected)
                            }
                        } else {
                            errors.add(prefabPositionMismatchError(resolution.prefabName,
                                scope.kindLabel, scope.qname.last,
                                "a ${renderTypeName(expected)}-typed value",
                                value.loc, value.endLoc))
                            null
                        }
                    }
                    is PrefabResolution.Poisoned -> {
                        errors.add(prefabPoisonedError(sn.name,
                            resolution.contributors, resolution.detail,
                            value.loc, value.endLoc))
                        null
                    }
                    is PrefabResolution.WrongKind -> {
                        errors.add(prefabPositionMismatchError(sn.name,
                            resolution.kindLabel, resolution.scopeName,
                            "a ${renderTypeName(expected)}-typed value",
                            value.loc, value.endLoc))
                        null
                    }
                }
            }
        }
        // Reached when the name resolves to no prefab, or when the block has no simple name.
        errors.add(EvalError(value.loc,
            "config",
            "expected ${renderTypeName(expected)}; got '${value.head.headText()} {...}'",
            value.endLoc))
        return null
    }

    // Anonymous blocks are op records, list literals are evaluated element by element, and other
    // values are type mismatches.
    private fun evaluateList(value: Value, expected: ResolvedList): EffectiveValue? {
        // anonymous-block form → list op record
        if (value is AnonymousBlock) return evaluateListOpRecord(value, expected)

        val list = value as? ListValue
            ?: return typeMismatch(value, renderTypeName(expected))

        return EffectiveList(
            elements = evaluateListLiteralElements(list, expected),
            type = expected, loc = value.loc, endLoc = value.endLoc)
    }

    /**
     * Evaluates a list literal's elements against the element type, dropping
     * those that fail; under defaults this runs behind a path barrier.
     */
    private fun evaluateListLiteralElements(literal: ListValue, expected: ResolvedList): List<EffectiveValue> = underPathBarrier {
        // Elements that fail are dropped after reporting their own errors, so the result can be
        // shorter than the literal.
        literal.elements.mapNotNull { elem -> evaluateValue(elem, expected.element) }
    }

    /**
     * Parses the op record's fields into op payloads, or null after any
     * diagnostic. `seed`, `reset` and `restrict` each set the value and
     * exclude one another; `prepend`, `append` and `remove` combine freely.
     */
    private fun parseListOpRecord(block: AnonymousBlock, expected: ResolvedList): ParsedListOps? {
        // An empty op block names no operation and is rejected.
        if (block.properties.isEmpty()) {
            errors.add(EvalError(block.loc,
                "config",
                "empty '{ }' is not a valid op record for '${renderTypeName(expected)}'; " +
                    "specify at least one of {${LIST_OPS.joinToString(", ")}}",
                block.endLoc))
            return null
        }

        var seedProp: PropertyAssignment? = null
        var seed: SeedOp? = null
        var seedElements = emptyList<EffectiveValue>()
        var prepend = emptyList<EffectiveValue>()
        var append = emptyList<EffectiveValue>()
        var remove = emptyList<EffectiveValue>()
        // Cleared by any field error. Scanning continues, so every faulty field in the block is
        // reported before null is returned.
        var clean = true

        for (field in block.properties) {
            val opName = field.name.name
            if (opName !in LIST_OPS) {
                val suggestions = opSuggestionNames(opName, LIST_OPS)
                errors.add(EvalError(field.name.loc,
                    "config",
                    "unknown op '$opName' for '${renderTypeName(expected)}'; " +
                        "expected one of {${LIST_OPS.joinToString(", ")}}" +
                        (DidYouMean.formatSuffix(suggestions) ?: ""),
                    field.name.endLoc,
                    code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null))
                clean = false; continue
            }
            // Example: { seed [1] reset [2] } records seed, then rejects reset, naming seed as the
            // op already used.
            if (opName in SEED_OPS) {
                if (seedProp != null) {
                    errors.add(EvalError(field.name.loc,
                        "config",
                        "'seed' / 'reset' / 'restrict' all set the value — choose one; " +
                            "'${seedProp.name.name}' already does",
                        field.name.endLoc))
                    clean = false; continue
                }
                seedProp = field
            }
            val arg = field.value
            // Every list op, remove included, takes a list literal as its argument.
            if (arg !is ListValue) {
                errors.add(EvalError(arg.loc,
                    "config",
                    "op '$opName' expects a ${renderTypeName(expected)} list literal, got ${valueKind(arg)}",
                    arg.endLoc))
                clean = false; continue
            }
            // Each op's literal is evaluated against the list's element type. Repeated prepend,
            // append or remove fields are concatenated in order.
            val elements = evaluateListLiteralElements(arg, expected)
            when (opName) {
                "seed" -> { seed = SeedOp.SEED; seedElements = elements }
                "reset" -> { seed = SeedOp.RESET; seedElements = elements }
                "restrict" -> { seed = SeedOp.RESTRICT; seedElements = elements }
                "prepend" -> prepend += elements
                "append" -> append += elements
                "remove" -> remove += elements
            }
        }
        if (!clean) return null
        return ParsedListOps(seed, seedElements, prepend, append, remove)
    }

    /**
     * An anonymous block in a list position is an op record whose fields are
     * op names. It is parsed to a single descriptor and folded through the
     * shared list builder.
     */
    private fun evaluateListOpRecord(block: AnonymousBlock, expected: ResolvedList): EffectiveValue? {
        // A descriptor folded alone cannot conflict, so a null from buildListValue is treated as
        // an internal error and throws.
        val descriptor = extractConfigListDescriptor(block, expected) ?: return null
        return buildListValue(
            descriptors = listOf(descriptor),
            origins = listOf(CompositionOrigin.Config),
            type = expected, loc = block.loc, endLoc = block.endLoc)
            ?: error("a single descriptor can never structurally poison the fold")
    }

    /** Parses a config-level list expression to a [ListDescriptor]. */
    override fun extractListDescriptor(value: Value, expected: ResolvedList): ListDescriptor? {
        // Same parsing as extractConfigListDescriptor, exposed through BodyEvaluator and used here
        // for list values nested in map entries.
        if (value is AnonymousBlock) {
            val ops = parseListOpRecord(value, expected) ?: return null
            return ListDescriptor(ops.seed, ops.seedElements, ops.prepend, ops.append, ops.remove, overrideFresh = true)
        }
        if (value !is ListValue) {
            typeMismatch(value, renderTypeName(expected))
            return null
        }
        // a bare literal seeds the list
        return ListDescriptor(SeedOp.SEED, evaluateListLiteralElements(value, expected), overrideFresh = true)
    }

    /**
     * Suggestions for a mistyped op name: close matches among the container's
     * own ops, otherwise the matching op of the other container kind.
     */
    private fun opSuggestionNames(opName: String, ownOps: Set<String>): List<String> {
        // Example: appnd matches append among the list ops. put written in a list, with no close
        // list op, suggests append and prepend.
        val own = DidYouMean.suggestNames(opName, ownOps.toList())
        if (own.isNotEmpty()) return own
        return crossContainerHint(opName)
    }

    // Hints for an op name that belongs to the other container kind.
    private fun crossContainerHint(opName: String): List<String> = when (opName) {
        "put" -> listOf("append", "prepend")
        "append", "prepend" -> listOf("put")
        else -> emptyList()
    }

    // Evaluates a map literal entry by entry. An entry whose key or value fails is dropped, and a
    // repeated key keeps its first entry and reports the later one.
    private fun evaluateMap(value: Value, expected: ResolvedMap): EffectiveValue? {
        // anonymous-block form → map op record
        if (value is AnonymousBlock) return evaluateMapOpRecord(value, expected)

        val map = value as? MapValue
            ?: return typeMismatch(value, renderTypeName(expected))

        val entries = ArrayList<EffectiveMapEntry>(map.entries.size)
        val seen = HashSet<PrimitiveValue>(map.entries.size)
        // The barrier stops entry values from using the enclosing property name as their defaults
        // step or conflict path.
        underPathBarrier {
            for (entry in map.entries) {
                val k = evaluateMapKey(entry.key, expected.key)
                val v = evaluateValue(entry.value, expected.value)
                if (k != null && v != null) {
                    // Keys are compared by their primitive value after evaluation.
                    val keyPrim = (k as EffectivePrimitive).value
                    if (!seen.add(keyPrim)) {
                        errors.add(EvalError(entry.key.loc,
                            "config",
                            "duplicate map key ${renderPrimitiveLiteral(keyPrim)}",
                            entry.key.endLoc))
                    } else {
                        // Only defaults-entry values take the entry's doc comment.
                        entries.add(EffectiveMapEntry(k, attachEntryDoc(v, entry.docComment), entry.loc, entry.endLoc))
                    }
                }
            }
        }
        return EffectiveMap(entries, expected, value.loc, value.endLoc)
    }

    // --- helpers ---

    /** Attaches the entry's doc comment to a defaults entry; other values pass through. */
    private fun attachEntryDoc(resolved: EffectiveValue, docComment: DocComment?): EffectiveValue {
        if (docComment != null && resolved is EffectiveDefaultsEntry) {
            return resolved.copy(doc = docComment.text)
        }
        return resolved
    }

    // Like evaluateMap, but produces fold contributions instead of effective values, so nested
    // lists, maps and records can compose with defaults. Key and value are both evaluated before
    // the duplicate check, so errors inside a duplicate's value are still reported.
    private fun evaluateMapLiteralEntries(
        value: MapValue,
        expected: ResolvedMap,
    ): List<Pair<EffectiveValue, MapValueContribution>> =
        underPathBarrier {
            val entries = ArrayList<Pair<EffectiveValue, MapValueContribution>>(value.entries.size)
            val seenKeys = HashSet<PrimitiveValue>(value.entries.size)
            for (entry in value.entries) {
                val keyResolved = evaluateMapKey(entry.key, expected.key)
                val contribution = mapValueContribution(entry.value, expected.value)
                if (keyResolved == null || contribution == null) continue
                val keyPrim = (keyResolved as EffectivePrimitive).value
                if (!seenKeys.add(keyPrim)) {
                    errors +=
                        EvalError(
                            entry.key.loc,
                            "config",
                            "duplicate map key ${renderPrimitiveLiteral(keyPrim)}",
                            endLoc = entry.key.endLoc,
                        )
                    continue
                }
                entries += keyResolved to contribution
            }
            entries
        }

    // Container and record values become structured contributions that the fold can merge per key
    // or field. Values of other types are evaluated completely and carried as scalars.
    private fun mapValueContribution(value: Value, valueType: ResolvedType): MapValueContribution? =
        when (valueType) {
            is ResolvedList ->
                extractListDescriptor(value, valueType)?.let {
                    MapValueContribution.NestedList(it, value.loc, value.endLoc)
                }
            is ResolvedMap ->
                extractMapDescriptor(value, valueType)?.let {
                    MapValueContribution.NestedMap(it, value.loc, value.endLoc)
                }
            is ResolvedRecord -> recordContribution(value, valueType)
            is ResolvedUnion -> unionContribution(value, valueType)
            else -> evaluateValue(value, valueType)?.let { MapValueContribution.Scalar(it) }
        }

    // Prefabs are not allowed here. A matched branch becomes a record contribution tagged with the
    // branch type, and a non-block value is evaluated fully and tagged with its resulting type.
    private fun unionContribution(value: Value, expected: ResolvedUnion): MapValueContribution? =
        when (val selection = selectUnionRecordBranch(value, expected, false)) {
            is BranchSelection.Failed -> null
            is BranchSelection.Matched -> {
                val inner = recordContribution(value, selection.branch) ?: return null
                MapValueContribution.UnionValue(selection.branch, inner, value.loc, value.endLoc)
            }
            is BranchSelection.NotABlock -> {
                val evaluated = resolveUnion(value, expected) ?: return null
                MapValueContribution.UnionValue(
                    evaluated.type,
                    MapValueContribution.Scalar(evaluated),
                    value.loc,
                    value.endLoc,
                )
            }
        }

    // Turns a block into per-field contributions without checking required properties;
    // reportUnwrittenRequired does that after the fold.
    private fun recordContribution(value: Value, recordType: ResolvedRecord): MapValueContribution? {
        val properties =
            when (value) {
                is AnonymousBlock -> value.properties
                is NamedBlock -> value.properties
                else -> {
                    // Not a block: the regular record path reports the problem.
                    evaluateRecordValue(value, recordType)
                    return null
                }
            }
        // Lookup table of the record's declared properties by name.
        val byName = recordType.properties.associateBy { it.name }
        val leaves = ArrayList<RecordLeafContribution>(properties.size)
        for (assignment in properties) {
            val rp = byName[assignment.name.name]
            if (rp == null) {
                val suggestions = registry.unknownPropertySuggestions(assignment.name.name, recordType)
                errors +=
                    EvalError(
                        assignment.name.loc,
                        "config",
                        registry.unknownPropertyMessage(assignment.name.name, recordType),
                        endLoc = assignment.name.endLoc,
                        code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                        data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                    )
                continue
            }
            // A field whose contribution fails is skipped after reporting its own error; the other
            // fields remain.
            val contribution = mapValueContribution(assignment.value, rp.type) ?: continue
            leaves +=
                RecordLeafContribution(
                    assignment.name.name,
                    contribution,
                    assignment.name.loc,
                    assignment.name.endLoc,
                )
        }
        // A NestedRecord is returned even when no field survived, so the block still counts as
        // written.
        return MapValueContribution.NestedRecord(recordType, leaves, value.loc, value.endLoc)
    }

    // Map op records: seed, reset or restrict gives at most one base, put accumulates, and remove
    // takes a list of keys. Every field is checked and the errors collected before null is
    // returned.
    private fun parseMapOpRecord(block: AnonymousBlock, expected: ResolvedMap): ParsedMapOps? {
        var ok = true
        if (block.properties.isEmpty()) {
            errors +=
                EvalError(
                    block.loc,
                    "config",
                    "empty '{ }' is not a valid op record for '${renderTypeName(expected)}'; specify at least one of " +
                        "{${MAP_OPS.joinToString(", ")}}",
                    endLoc = block.endLoc,
                )
            return null
        }
        var seedProp: PropertyAssignment? = null
        var seedOp: SeedOp? = null
        var seedList: List<Pair<EffectiveValue, MapValueContribution>> = emptyList()
        var putList: List<Pair<EffectiveValue, MapValueContribution>> = emptyList()
        var removeList: List<EffectiveValue> = emptyList()
        for (p in block.properties) {
            val opName = p.name.name
            if (opName !in MAP_OPS) {
                val suggestions = opSuggestionNames(opName, MAP_OPS)
                errors +=
                    EvalError(
                        p.name.loc,
                        "config",
                        "unknown op '$opName' for '${renderTypeName(expected)}'; expected one of " +
                            "{${MAP_OPS.joinToString(", ")}}${DidYouMean.formatSuffix(suggestions) ?: ""}",
                        endLoc = p.name.endLoc,
                        code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                        data = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
                    )
                ok = false
                continue
            }
            if (opName in SEED_OPS) {
                if (seedProp != null) {
                    errors +=
                        EvalError(
                            p.name.loc,
                            "config",
                            "'seed' / 'reset' / 'restrict' all set the value — choose one; '${seedProp.name.name}' " +
                                "already does",
                            endLoc = p.name.endLoc,
                        )
                    ok = false
                    continue
                }
                seedProp = p
            }
            val payload = p.value
            if (opName == "remove") {
                // must be a list literal `[k1, …]`
                if (payload !is ListValue) {
                    errors +=
                        EvalError(
                            payload.loc,
                            "config",
                            "op 'remove' expects a list of ${renderTypeName(expected.key)} keys, got ${valueKind(payload)}",
                            endLoc = payload.endLoc,
                        )
                    ok = false
                    continue
                }
                // Remove keys are evaluated as elements of a list of the map's key type, so each
                // must be a valid key.
                removeList = removeList + evaluateListLiteralElements(payload, ResolvedList(expected.key))
                continue
            }
            // Every op other than remove takes a map literal.
            if (payload !is MapValue) {
                errors +=
                    EvalError(
                        payload.loc,
                        "config",
                        "op '$opName' expects a ${renderTypeName(expected)} map literal, got ${valueKind(payload)}",
                        endLoc = payload.endLoc,
                    )
                ok = false
                continue
            }
            val entries = evaluateMapLiteralEntries(payload, expected)
            when (opName) {
                "seed" -> {
                    seedOp = SeedOp.SEED
                    seedList = entries
                }

                "reset" -> {
                    seedOp = SeedOp.RESET
                    seedList = entries
                }

                "restrict" -> {
                    seedOp = SeedOp.RESTRICT
                    seedList = entries
                }

                "put" -> putList = putList + entries
            }
        }
        // A key in BOTH seed(or reset/restrict)+put ⇒ ambiguous last-wins ⇒ error.
        if (seedList.isNotEmpty() && putList.isNotEmpty()) {
            // Example: { seed [a: 1] put [a: 2] } reports key a at its put position. Keys are
            // compared by primitive value.
            val seedKeys = seedList.associate { (k, _) -> (k as EffectivePrimitive).value to k }
            for ((keyVal, _) in putList) {
                val k = (keyVal as EffectivePrimitive).value
                if (k in seedKeys) {
                    errors +=
                        EvalError(
                            keyVal.loc,
                            "config",
                            "key ${renderPrimitiveLiteral(k)} is set by both '${seedProp!!.name.name}' and 'put' in one " +
                                "block — a key may appear in only one of them",
                            endLoc = keyVal.endLoc,
                        )
                    ok = false
                }
            }
        }
        if (!ok) return null
        return ParsedMapOps(
            seedOp,
            seedList,
            putList,
            removeList,
        )
    }

    /** Evaluates an op record to its full map value. */
    private fun evaluateMapOpRecord(block: AnonymousBlock, expected: ResolvedMap): EffectiveValue? {
        // The record is folded alone with a Config origin and no leaf poisons or refine paths, so only
        // its own ops shape the result.
        val descriptor = extractConfigMapDescriptor(block, expected) ?: return null
        // A single descriptor can never structurally poison (no overlap), so the fold succeeds.
        val folded = buildMapValue(
            descriptors = listOf(descriptor),
            origins = listOf(CompositionOrigin.Config),
            leafPoisons = emptyList(),
            refinePaths = emptyList(),
            mapType = expected,
            loc = block.loc,
            endLoc = block.endLoc,
        )
            ?: error("a single descriptor can never structurally poison the fold")
        // Records inside the op record's result are checked for required properties, with the
        // descriptor as config's contribution.
        reportUnwrittenRequired(folded, MapValueContribution.NestedMap(descriptor, -1, -1), block.loc, block.endLoc)
        return folded
    }

    /**
     * Reports each required property without a schema default that no layer wrote on a record in
     * the folded map [value], as [evaluateRecord] does: at the record where [written] (the config's
     * own contribution) holds it, else at [loc]..[endLoc], the config's block that holds the map.
     */
    private fun reportUnwrittenRequired(value: EffectiveValue, written: MapValueContribution?, loc: Int, endLoc: Int) {
        // Config's contribution for a key of this map: the last seed or put entry with the same
        // valueKey, or null when config wrote no map here.
        fun entry(key: EffectiveValue): MapValueContribution? =
            (written as? MapValueContribution.NestedMap)?.descriptor
                ?.let { d -> (d.seedEntries + d.put).lastOrNull { valueKey(it.first) == valueKey(key) }?.second }
        when (value) {
            is EffectiveMap -> for (e in value.entries) reportUnwrittenRequired(e.value, entry(e.key), loc, endLoc)
            is EffectiveComposedMap ->
                for (e in value.entries) if (e is CleanMapEntry) reportUnwrittenRequired(e.value, entry(e.key), loc, endLoc)
            is EffectiveRecord -> {
                val type = value.type as? ResolvedRecord ?: return
                // A union value is unwrapped to its inner record contribution before use.
                val record = ((written as? MapValueContribution.UnionValue)?.inner ?: written) as? MapValueContribution.NestedRecord
                // Required properties absent from the built record. They are reported when config
                // did not write this record, or wrote it without any config error inside its span.
                val missing = type.properties.filter { rp -> !rp.optional && value.properties.none { it.name == rp.name } }
                // A property the config wrote but whose value failed is already reported there.
                if (missing.isNotEmpty() && (record == null || errors.none { it.documentName == "config" && it.loc in record.loc until record.endLoc })) {
                    // Errors go at the config's record when config wrote one, otherwise at the
                    // enclosing block span.
                    for (rp in missing) errors += missingPropertyError(rp.name, type.qname.last, record?.loc ?: loc, record?.endLoc ?: endLoc)
                }
                // Each property value is checked recursively against config's leaf of the same
                // name, the last one winning.
                for (p in value.properties) {
                    val leaf = record?.leaves?.lastOrNull { it.name == p.name }?.contribution
                    reportUnwrittenRequired(p.value, leaf, loc, endLoc)
                }
            }
            else -> {}
        }
    }

    /** The error for a required property [name] of [ownerLabel] that nothing set. */
    private fun missingPropertyError(name: String, ownerLabel: String, loc: Int, endLoc: Int): EvalError =
        EvalError(
            loc, "config",
            "missing required property '" + name + "' on '" + ownerLabel + "'",
            endLoc, "C-MISSING-PROPERTY",
            data = DiagnosticData.MissingProperty(name, ownerLabel)
        )

    // Public counterpart of extractConfigMapDescriptor, used for map values nested in map entries.
    override fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? {
        return if (value is AnonymousBlock) {
            val parsed = parseMapOpRecord(value, expected) ?: return null
            MapDescriptor(parsed.seed, parsed.seedEntries, parsed.put, parsed.removeKeys, explicitEmpty = true)
        } else if (value is MapValue) {
            MapDescriptor(SeedOp.SEED, evaluateMapLiteralEntries(value, expected), explicitEmpty = true)
        } else {
            typeMismatch(value, renderTypeName(expected))
            null
        }
    }

    // Identifier keys, such as name in [name: 1], take a separate path; every other key is
    // evaluated as a value of the key type.
    private fun evaluateMapKey(key: Value, expected: ResolvedType): EffectiveValue? =
        if (key is IdentifierValue) {
            // Map keys written as identifiers go through the identifier key adapter.
            identifierKeyAdapter(key, expected)
        } else {
            evaluateValue(key, expected)
        }

	// Records a mismatch and always returns null, so callers can return it directly as a failed
	// value.
	private fun typeMismatch(
		value: Value,
		expected: String,
	): EffectiveValue? {
		errors.add(
			EvalError(
				loc = value.loc,
				documentName = "config",
				message = "type mismatch: expected $expected, got ${valueKind(value)}",
				endLoc = value.endLoc,
			),
		)
		return null
	}

	// Result of record-branch selection for a union.
	private sealed interface BranchSelection {
		data class Matched(
			val branch: ResolvedRecord,
			val prefab: PrefabResolution.Found? = null,
		) : BranchSelection

		data object NotABlock : BranchSelection

		data object Failed : BranchSelection
	}

	// Converts a bare identifier used as a map key into the expected key type.
	private fun identifierKeyAdapter(
		value: IdentifierValue,
		expected: ResolvedType,
	): EffectiveValue? =
		when (expected) {
			is ResolvedPrimitive ->
				when (expected.kind) {
					// An identifier used as a String key becomes a string of its name.
					PrimitiveKind.String -> EffectivePrimitive(PrimitiveValue.Str(value.name), expected, value.loc, value.endLoc)
					PrimitiveKind.Symbol -> {
						// Symbol keys need the colon form, and the message suggests it.
						errors.add(EvalError(value.loc, "config", "map key '${value.name}' is an identifier; this map expects Symbol keys (try ':${value.name}')", value.endLoc))
						null
					}

					else -> {
						errors.add(EvalError(value.loc, "config", "map key '${value.name}' is an identifier; this map expects ${expected.kind.name} keys", value.endLoc))
						null
					}
				}

			is ResolvedRefinement ->
				(identifierKeyAdapter(value, expected.base) as? EffectivePrimitive)?.let {
					// A refined key type checks the base first, then the predicate.
					applyRefinement(it, expected, value.loc, value.endLoc)
				}

			else -> typeMismatch(value, renderTypeName(expected))
		}

	// No conversion is attempted: the value's primitive kind must equal the expected kind exactly.
	private fun evaluatePrimitive(
		value: Value,
		expected: ResolvedPrimitive,
	): EffectiveValue? {
		val prim = value.toPrimitiveValueOrNull()
		if (prim != null && value.primitiveKindOrNull == expected.kind) {
			return EffectivePrimitive(prim, expected, value.loc, value.endLoc)
		}
		return typeMismatch(value, expected.kind.name)
	}

	// Kind names for messages; primitives use their kind's enum name.
	private fun valueKind(v: Value): String =
		when (v) {
			is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue -> v.primitiveKindOrNull!!.name
			is ListValue -> "list"
			is MapValue -> "map"
			is AnonymousBlock, is NamedBlock -> "record"
			is IdentifierValue -> "identifier"
		}

	// Binds a literal default to `type` via `DefaultLiteral`. A failed bind is an
	// internal error (such defaults are rejected at registry-build time), so it throws
	// `IllegalStateException` instead of reporting an `EvalError`.
	private fun literalToEffectiveValue(
		lit: LiteralValue,
		type: ResolvedType,
	): EffectiveValue {
		val target =
			DefaultLiteral.bind(lit, type)
				?: throw IllegalStateException("default literal does not bind to ${renderTypeName(type)} (rejected at registry-build time)")
		// The primitive value comes from the literal and the type from the bind result. Defaults
		// have no config span, hence -1 for both ends.
		return EffectivePrimitive(lit.toPrimitiveValue(), target, -1, -1)
	}

    /** The payloads of one list op record; [seed] is null when no seed-like op was written. */
    private class ParsedListOps(
        val seed: SeedOp?,
        val seedElements: List<EffectiveValue>,
        val prepend: List<EffectiveValue>,
        val append: List<EffectiveValue>,
        val remove: List<EffectiveValue>,
    )

    /** The payloads of one map op record; [seed] is null when no seed-like op was written. */
    private class ParsedMapOps(
        val seed: SeedOp?,
        val seedEntries: List<Pair<EffectiveValue, MapValueContribution>>,
        val put: List<Pair<EffectiveValue, MapValueContribution>>,
        val removeKeys: List<EffectiveValue>,
    )

    /** One contributor as the container-conflict message names it. */
    private fun containerContributorLabel(c: PoisonContributor): String = DefaultsEnvironment.contributorLabel(c)

    /**
     * Reports one poisoned leaf of [propName]'s materialized value, naming the leaf by its key and
     * field steps below the property.
     */
    private fun emitMaterializedLeafPoison(
        block: Block,
        propName: String,
        ownerLabel: String,
        path: List<PoisonPathStep>,
        contributors: List<PoisonContributor>,
        detail: String,
        kind: PoisonKind,
        escapes: List<String>,
    ) {
        /**
         * Example: property limits with path [Key k, Leaf rate] renders as limits[<literal of
         * k>].rate. A key that is not a primitive is shown as ?.
         */
        val leaf = propName + path.joinToString("") { step ->
            when (step) {
                is PoisonPathStep.Key -> "[" + ((step.key as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: "?") + "]"
                is PoisonPathStep.Leaf -> "." + step.name
            }
        }
        /**
         * The advice suffix depends on the poison kind.
         */
        val message = "conflicting defaults for '$leaf' on '$ownerLabel': " +
            contributors.joinToString(" and ") { DefaultsEnvironment.contributorLabel(it) } +
            " ($detail)" + poisonAdvice(kind)
        /**
         * The message names the full leaf, while the structured data keeps only the property name
         * and its owner path.
         */
        errors.add(
            EvalError(
                block.loc, "config", message, block.endLoc, DiagnosticCodes.C_DEFAULT_CONFLICT_LEAF, relatedLocations(contributors),
                DiagnosticData.ConflictingDefaults(
                    propName, contributors.mapNotNull { it.valueLiteral }.distinct(), escapes, pathTo(propName), contributors, detail,
                ),
            ),
        )
    }
}
