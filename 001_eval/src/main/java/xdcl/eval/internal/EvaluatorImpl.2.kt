package xdcl.eval.internal

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.Identifier
import xdcl.data.ast.QualifiedName
import xdcl.data.ast.Value
import xdcl.data.ast.headText
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.EvalWarning
import xdcl.eval.EvaluationResult
import xdcl.eval.ExtensibleScope
import xdcl.eval.PoisonContributor
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.QName
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedType
import xdcl.eval.SchemaRegistry
import xdcl.eval.noPrefabs
import xdcl.eval.relatedLocations

public class EvaluatorImpl public constructor(
  private val registry: SchemaRegistry,
  private val configFile: ConfigFile,
  defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
  defaultsRuleResolver: DefaultsRuleResolver? = null,
  private val prefabResolver: PrefabResolver = noPrefabs,
) : BodyEvaluator {
  private val errors: MutableList<EvalError> = mutableListOf()

  private val warnings: MutableList<EvalWarning> = mutableListOf()

  private var activeDefaults: DefaultsEnvironment = defaults

  /**
   * This is cached from activeDefaults and must be reassigned whenever activeDefaults changes.
   */
  private var hasDefaults: Boolean = !activeDefaults.isEmpty

  private var selecting: Boolean = false

  private val defaultDescentPath: MutableSet<ResolvedType> = HashSet<ResolvedType>()

  private val ownerPath: MutableList<String> = ArrayList<String>()

  private var pathBarrier: Int = 0

  private var chain: Array<Any?>? = null

  private var chainSize: Int = 0

  private var elementOwnerDepth: Int = -1

  private val ruleResolver: DefaultsRuleResolver = defaultsRuleResolver ?: DefaultDefaultsRuleResolver

  /**
   * With no defaults there is no path to track, so the body runs without touching ownerPath.
   * Removal happens in finally, so the path stays balanced if the body throws.
   */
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

  /**
   * While any barrier is open, pathTo yields an empty path. elementOwnerDepth records the path
   * depth at entry and is restored on exit, so nested barriers unwind correctly.
   */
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

  /**
   * With ownerPath [root, a] and propName "b" this gives [root, a, b].
   */
  private fun pathTo(propName: String): List<String> = if (pathBarrier > 0) emptyList() else ownerPath + propName

  public override fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue? =
      evaluateValue(value, expected)

  public override fun takeErrors(): List<EvalError> {
    // The buffer is drained, so each error is handed out once.
    val out = errors.toList()
    errors.clear()
    return out
  }

  public fun evaluate(only: Set<String>? = null): EvaluationResult {
    // Any non-null set turns on selection, including an empty one.
    selecting = only != null
    if (configFile.bodies.isEmpty()) {
      // The location is 0 because an empty file has no construct to point at.
      errors += EvalError(0, "config", "configuration is empty; expected a top-level body block", 0)
      return EvaluationResult(null, errors.toList())
    }
    if (configFile.bodies.size > 1) {
      val first = configFile.bodies[0].head.headText()
      val second = configFile.bodies[1]
      errors += EvalError(second.loc, "config",
          "multiple top-level bodies are not yet supported; found '$first' and '${second.head.headText()}'", second.endLoc)
      return EvaluationResult(null, errors.toList())
    }
    val body = configFile.bodies[0]
    val head = body.soleName
    if (head == null) {
      errors += EvalError(body.head.first().loc, "config",
          "'${body.head.headText()}' is not a valid template", body.head.last().endLoc)
      return EvaluationResult(null, errors.toList())
    }
    val template = if (head.isQualified) qualifiedTopLevelTemplate(head) else bareTopLevelTemplate(head.last)
    if (template == null) {
      return EvaluationResult(null, errors.toList())
    }
    // The root name opens the owner path, so every property path begins with it.
    val rootRecord = underPathSegment(template.rootName) {
      evaluateRecord(body, template.rootProperties, template.rootName, template, only)
    }
    return EvaluationResult(
        definition = EffectiveDefinition(template.rootName, template, rootRecord),
        errors = errors.toList(),
        warnings = warnings.toList(),
    )
  }

  private fun bareTopLevelTemplate(headIdent: Identifier): ResolvedTemplate? {
    val name = headIdent.name
    val matches = registry.templatesWithRootName(name)
    if (matches.size == 1) {
      return matches[0]
    }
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
        activeDefaults = resolution.environment
        hasDefaults = !activeDefaults.isEmpty
        return resolution.target as ResolvedTemplate
      }
      is PrefabResolution.Poisoned -> {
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
    val suggestions = DidYouMean.suggestNames(
        name,
        registry.knownTemplateRootNames().filter { registry.templatesWithRootName(it).size == 1 } +
            prefabResolver.topLevelNames())
    errors += EvalError(headIdent.loc, "config",
        "'$name' is not a valid template${DidYouMean.formatSuffix(suggestions) ?: ""}",
        headIdent.endLoc,
        code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
        data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null)
    return null
  }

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
    val typeTemplate = registry.resolveTemplateByQName(QName(parts))
    val isTemplateTypeReference = typeTemplate != null
    val suggestions = if (isTemplateTypeReference) {
      // The name is a template type rather than a root name; suggest that template's
      // qualified root name instead.
      listOfNotNull(registry.qualifiedRootNameOf(typeTemplate!!))
    } else {
      // Suggestions stay in the head's own package and cover only templates that have a qualified
      // root name. For parts [a, b, c] a candidate root x is suggested as "a.b.x".
      val pkg = parts.subList(0, parts.size - 1)
      DidYouMean.suggestNames(
          parts.last(),
          registry.allTemplates()
              .filter { t -> t.qname.parts.subList(0, t.qname.parts.size - 1) == pkg
                  && registry.qualifiedRootNameOf(t) != null }
              .map { it.rootName }).map { (pkg + it).joinToString(".") }
    }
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
    val origins = contributors.joinToString(" and ") { it.origin }
    val message = "conflicting prefab '$name': $origins ($detail); invoking a conflicting prefab name is not resolvable"
    return EvalError(loc, "config", message, endLoc,
        code = "C-PREFAB-CONFLICT", related = relatedLocations(contributors))
  }

  /** Error for a [PrefabResolution.WrongKind] resolution. */
  private fun prefabPositionMismatchError(
    name: String, kindLabel: String, scopeName: String, positionClause: String, loc: Int, endLoc: Int,
  ): EvalError {
    val message = "prefab '$name' targets $kindLabel '$scopeName' — usable at " +
        "${invocationPositionPhrase(kindLabel, scopeName)}, not as $positionClause"
    return EvalError(loc, "config", message, endLoc, code = "C-PREFAB-KIND-MISMATCH")
  }

  /** Runs [body] with the prefab's defaults environment active; the cursors are recomputed on entry
   * and again after the previous defaults are restored. */
  private inline fun <T> withPrefabLayer(resolution: PrefabResolution.Found?, body: () -> T): T {
    if (resolution == null) return body()
    val saved = activeDefaults
    val savedHas = hasDefaults
    activeDefaults = resolution.environment
    hasDefaults = !activeDefaults.isEmpty
    // The cursors depend on the active defaults, so they are rebuilt for the prefab's environment
    // before the body runs.
    recomputeCursors()
    try {
      return body()
    }
    finally {
      // Restoring in finally keeps the outer environment intact even if the body throws. The
      // second recompute then realigns the cursors with it.
      activeDefaults = saved
      hasDefaults = savedHas
      recomputeCursors()
    }
  }

  private fun recomputeCursors() {
    // The chain is a flat array of frames, three slots each: name, scope, cursors. Frame i starts
    // at i * 3, so frame 2 occupies slots 6 to 8. Nothing is done until a chain exists.
    val frames = chain ?: return
    for (i in 0 until chainSize) {
      val base = i * 3
      val name = frames[base] as String?
      val enclosing = if (name != null && i != 0) {
        frames[base - 3 + 2]
      } else null
      val scope = frames[base + 1] as ExtensibleScope
      frames[base + 2] = cursorsFor(name, scope, enclosing)
    }
  }
}
