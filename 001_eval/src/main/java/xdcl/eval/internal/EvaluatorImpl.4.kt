package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.EffectiveExtension
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.Provenance
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedType
import xdcl.eval.SchemaRegistry
import xdcl.eval.UnionCell
import xdcl.eval.containsDefaultRule
import xdcl.eval.noPrefabs
import xdcl.eval.relatedLocations

/**
 * Problems are collected in errors and the offending property is skipped, so one pass reports
 * every fault in a block.
 */
class EvaluatorImpl(
    private val registry: SchemaRegistry,
    private val prefabResolver: PrefabResolver
) : BodyEvaluator {
    private val errors = ArrayList<EvalError>()
    private var activeDefaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY
    private var hasDefaults = false
    private var selecting = true
    private val defaultDescentPath = HashSet<ResolvedType>()
    private val ownerPath = ArrayList<String>()

    private fun evaluateRecordBody(
        block: Block,
        declaredProperties: List<ResolvedProperty>,
        ownerLabel: String,
        recordType: ResolvedType,
        only: Set<String>? = null
    ): EffectiveRecord {
        val assignments = block.properties
        // Small blocks skip the map: firstIndexOf gets null and has to find the index without it.
        val byName: HashMap<String, Int>? = if (assignments.size > 16) {
            val map = HashMap<String, Int>(assignments.size)
            // putIfAbsent keeps the first index of a repeated name, so the first occurrence is the
            // one evaluated and later ones are reported as duplicates.
            for (idx in assignments.indices) map.putIfAbsent(assignments[idx].name.name, idx)
            map
        } else null
        val applicableExts: List<ResolvedExtension>
        val scopeDefaults: Map<String, DefaultsCell>
        if (recordType is ExtensibleScope) {
            applicableExts = registry.extensionsFor(recordType)
            scopeDefaults = if (hasDefaults) currentScopeDefaults() else emptyMap()
        } else {
            applicableExts = emptyList()
            scopeDefaults = emptyMap()
        }
        // One bit per assignment index, set once a property or extension has claimed that assignment.
        var consumedMask = 0L
        // With more than 16 assignments a single 64-bit mask could overflow, so one bit array word
        // covers each 64 indices. For example, 100 assignments give (100 + 63) ushr 6 = 2 words,
        // and index 70 lands in word 1. There, 1L shl 70 sets bit 6, because Kotlin only uses the
        // low six bits of a Long shift count.
        val consumedBig: LongArray? = if (byName != null) LongArray((assignments.size + 63) ushr 6) else null

        val effective = ArrayList<EffectiveProperty>(declaredProperties.size)

        for (rp in declaredProperties) {
            if (only != null && rp.name !in only) continue
            val cell = if (hasDefaults) scopeDefaults[rp.name] else null
            val idx = firstIndexOf(assignments, byName, rp.name)

            val isList = rp.type is ResolvedList
            val isMap = rp.type is ResolvedMap

            if (isList || isMap) {
                // The assignment is marked consumed before any validation. A rejected list or map
                // assignment then still never shows up again as an unknown property.
                if (idx >= 0) {
                    if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx)
                    else consumedMask = consumedMask or (1L shl idx)
                }
                val configA = if (idx >= 0) assignments[idx] else null
                val opsSource = configA?.value as? AnonymousBlock
                // A rule list or map given as a block of ops is rejected outright. No value or
                // default is used for that property.
                if (opsSource != null && containsDefaultRule(rp.type)) {
                    val shape = if (rp.type is ResolvedList) "list" else "map"
                    errors += EvalError(
                        opsSource.loc, "config",
                        "'" + rp.name + "' is a rule " + shape + " and has no composition ops; " +
                            "write the rules directly", opsSource.endLoc
                    )
                    continue
                }
                // With no defaults cell and no ops block, a list or map is either taken from
                // config as written or reported missing.
                if (cell == null && opsSource == null) {
                    if (configA != null) {
                        val v = evaluateValue(configA.value, rp.type)
                        if (v != null) effective += EffectiveProperty(
                            rp.name, rp.type, v, Provenance.Config, configA.name.loc, configA.name.endLoc
                        )
                    } else if (!rp.optional) {
                        errors += EvalError(
                            block.loc, "config",
                            "missing required property '" + rp.name + "' on '" + ownerLabel + "'",
                            block.endLoc, "C-MISSING-PROPERTY",
                            diagnostic = DiagnosticData.MissingProperty(rp.name, ownerLabel)
                        )
                    }
                    continue
                }
                val ep = if (isList) {
                    projectListProperty(rp, rp.type as ResolvedList, cell as ListComposedCell?, configA, ownerLabel, block)
                } else {
                    projectMapProperty(rp, rp.type as ResolvedMap, cell as MapComposedCell?, configA, ownerLabel, block)
                }
                if (ep != null) effective += ep
                continue
            }

            if (idx >= 0) {
                if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx)
                else consumedMask = consumedMask or (1L shl idx)
                val configA = assignments[idx]
                val v = underPathSegment(rp.name) { evaluateValue(configA.value, rp.type) }
                if (v != null) effective += EffectiveProperty(
                    rp.name, rp.type, v, Provenance.Config,
                    configA.name.loc, configA.name.endLoc
                )
                continue
            }
            // Precedence for a scalar or record property is config, then defaults cell, then
            // schema default. A poisoned cell is only an error when config did not set the value.
            if (cell is ResolvedDefault) {
                effective += EffectiveProperty(
                    rp.name, rp.type, cell.value,
                    defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab), -1, -1
                )
                continue
            }
            // Presence defaults only build a nested record when not selecting. A type already in
            // defaultDescentPath is not descended into again from here.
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
                            (cell.branch as ResolvedRecord).qname.last, block.loc, block.endLoc
                        )
                    },
                    prov, -1, -1
                )
                continue
            }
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
            if (rp.default != null) {
                effective += EffectiveProperty(
                    rp.name, rp.type,
                    literalToEffectiveValue(rp.default, rp.type),
                    Provenance.SchemaDefault, -1, -1
                )
                continue
            }
            if (!rp.optional) {
                errors += EvalError(
                    block.loc, "config",
                    "missing required property '" + rp.name + "' on '" + ownerLabel + "'",
                    block.endLoc, "C-MISSING-PROPERTY",
                    diagnostic = DiagnosticData.MissingProperty(rp.name, ownerLabel)
                )
            }
        }

        val activeExtensions = ArrayList<EffectiveExtension>()
        var prefabActivations: HashMap<String, String>? = null
        val cursors: Any? = if (hasDefaults && recordType is ExtensibleScope) currentCursors() else null
        // Extensions that a prefab in this block will activate are excluded from default
        // activation below. Otherwise the same extension would be activated twice.
        val prefabActivatedExtTargets: Set<ResolvedExtension> =
            if (prefabResolver !== noPrefabs && hasDefaults && !selecting && cursors != null)
                prefabActivatedExtensionTargets(assignments, consumedMask, consumedBig)
            else emptySet()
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

        var dupReported: HashSet<String>? = null
        // Every assignment is visited again to catch duplicates and leftovers. Each duplicated
        // name is reported once, at its second occurrence.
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
            // Consumed assignments were already handled as a property or an extension.
            val isConsumed = if (consumedBig != null) (consumedBig[i ushr 6] and (1L shl i)) != 0L
                else (consumedMask and (1L shl i)) != 0L
            if (isConsumed) continue
            // With a property subset, leftover names outside it are ignored, not reported as
            // unknown.
            if (only != null && name !in only) continue
            // Only extensible scopes can resolve a leftover name as a prefab activation. Elsewhere
            // every leftover is an unknown property.
            val activation =
                if (recordType is ExtensibleScope) prefabResolver.resolveActivation(name, activeDefaults) else null
            if (activation == null) {
                val prefabCandidates = activationPrefabCandidates(applicableExts)
                val suggestions = registry.unknownPropertySuggestions(name, recordType, prefabCandidates)
                errors += EvalError(
                    a.name.loc, "config",
                    registry.unknownPropertyMessage(name, recordType, prefabCandidates), a.name.endLoc,
                    if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    diagnostic = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null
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
                    // A prefab may name an extension that does not apply to this record type. That
                    // becomes an error rather than an activation.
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
                    // Each extension root may be active once, whether set directly, by a defaults
                    // origin or by one prefab. The map records which prefab did it for the
                    // message.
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
                    // The prefab's layer stays in effect only while its extension body is
                    // evaluated.
                    val e = withPrefabLayer(activation) { activateExtension(a, ext) }
                    if (e != null) {
                        activeExtensions += e
                        (prefabActivations ?: HashMap<String, String>().also { prefabActivations = it })[ext.rootName] =
                            activation.prefabName
                    }
                }
            }
        }

        // Without a single name segment the name span is -1.
        val nameSegment = (block as? NamedBlock)?.soleName?.last
        return EffectiveRecord(
            effective, activeExtensions, recordType,
            nameSegment?.loc ?: -1, nameSegment?.endLoc ?: -1, block.loc, block.endLoc
        )
    }
}
