package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.ActivationOrigin
import xdcl.eval.BodyEvaluator
import xdcl.eval.CompositionOrigin
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveComposition
import xdcl.eval.EffectiveExtension
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.Provenance
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedType
import xdcl.eval.SchemaRegistry
import xdcl.eval.SeedOp
import xdcl.eval.UnionCell
import xdcl.eval.buildListValue
import xdcl.eval.buildMapValue
import xdcl.eval.containerReaches
import xdcl.eval.foldList
import xdcl.eval.foldMap
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey

internal class EvaluatorImpl(
    private val registry: SchemaRegistry,
    private val errors: ArrayList<EvalError>,
    /**
     * Defaults mode: while on, extension evaluation pushes the extension's root name onto
     * [ownerPath] for the duration of its record evaluation.
     */
    private var hasDefaults: Boolean,
    /** Recursion guard: types currently being descended into with defaults. */
    private val defaultDescentPath: HashSet<ResolvedType>,
    /** Defaults mode only: the extension root names above the record being evaluated (outermost first). */
    private val ownerPath: ArrayList<String>,
) : BodyEvaluator {

    /**
     * Decodes a map property's config value into a [MapDescriptor], or `null` after
     * reporting an error.
     */
    private fun extractConfigMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? {
        // An operation block: seed, put and remove parts.
        if (value is AnonymousBlock) {
            // A null result means the operation block was already reported as malformed.
            val ops = parseMapOpRecord(value, expected) ?: return null
            // Both the block form and the literal form set explicitEmpty, so an empty config still
            // counts as written.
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
        // Values are left unmarked when no remove step was written, even if the assignment holds a
        // `remove` key.
        if (!wroteRemove) return value
        // Only the last `remove` key is used for the location, even if the block repeats the key.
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
        val configDescriptor = configAssignment?.let { extractConfigListDescriptor(it.value, type) }
        // The descriptor is null only after the decoder has already reported an error. The
        // property is then dropped rather than folded without the config step.
        if (configAssignment != null && configDescriptor == null) return null
        cell?.cellPoison?.let { poison ->
            // A poisoned cell is an error unless the config resets it.
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, poison, block)
                return null
            }
            // Only the config descriptor is folded here. The poisoned cell's own descriptors and
            // origins are discarded, so a reset replaces everything the cell held.
            val folded = checkNotNull(
                buildListValue(
                    listOf(configDescriptor), listOf(CompositionOrigin.Config),
                    type, configAssignment!!.value.loc, configAssignment.value.endLoc,
                ),
            ) { "a single descriptor can never structurally poison the fold" }
            // The descriptor is non-null here because its seed compared equal to RESET.
            val withDeadRemove = withConfigRemoveOutcome(
                folded, configAssignment, configDescriptor!!.remove.isNotEmpty(),
            )
            // A reset over a poisoned cell is always marked Composed, whatever shape the fold
            // produced.
            return containerProperty(rp, withDeadRemove, Provenance.Composed, configAssignment)
        }
        // Descriptors and origins must stay index-aligned, and the config entry is appended last
        // on both so it folds after every cell step.
        val descriptors = (cell?.descriptors ?: emptyList()) + listOfNotNull(configDescriptor)
        val origins = (cell?.origins?.map { toCompositionOrigin(it) } ?: emptyList()) +
            listOfNotNull(configDescriptor?.let { CompositionOrigin.Config })
        // The config's own step counts toward reachability only when a config descriptor exists.
        val reaches = containerReaches(cell?.reachableBelow, hasOwnStep = configDescriptor != null)
        // With no config assignment, the source range passed is -1 for both ends.
        val folded = buildListValue(
            descriptors, origins, type,
            configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reaches = reaches,
        ) ?: run {
            // The fold is rerun only to tell the two failure causes apart: a restrict collision
            // versus, in every other case, a window inversion.
            if (foldList(descriptors, reaches).restrictCollision)
                containerRestrictCollisionError(rp.name, ownerLabel, block)
            else containerWindowInversionError(rp.name, ownerLabel, block)
            return null
        }
        val withDeadRemove = withConfigRemoveOutcome(
            folded, configAssignment, configDescriptor?.remove?.isNotEmpty() ?: false,
        )
        if (configDescriptor != null) emitEmptySeedWarningForList(configAssignment, withDeadRemove)
        // A composed result outranks the config's provenance, and config outranks the cell's
        // defaults.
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
        val configDescriptor = configAssignment?.let { extractConfigMapDescriptor(it.value, type) }
        if (configAssignment != null && configDescriptor == null) return null
        cell?.cellPoison?.let { poison ->
            // Reset cut — see the list case above.
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, poison, block)
                return null
            }
            // Map poisons are cut by a reset the same way as list poisons. No leaf poisons and no
            // second poison list are carried into the single-descriptor fold.
            val folded = checkNotNull(
                buildMapValue(
                    listOf(configDescriptor), listOf(CompositionOrigin.Config),
                    emptyList(), emptyList(),
                    type, configAssignment!!.value.loc, configAssignment.value.endLoc,
                ),
            ) { "a single descriptor can never structurally poison the fold" }
            val withDeadRemove = withConfigRemoveOutcome(
                folded, configAssignment, configDescriptor!!.removeKeys.isNotEmpty(),
            )
            return containerProperty(rp, withDeadRemove, Provenance.Composed, configAssignment)
        }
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
        // Surviving leaf poisons are judged on a fold without reachability, and keys the config
        // itself seeds or puts are passed in. A leaf poison on such a key can be overridden by the
        // config.
        val survivingPoisons = if (leafPoisons.isEmpty()) emptyList() else survivingLeafPoisons(
            foldMap(descriptors), leafPoisons, origins, configTouchedKeys,
        )
        val folded = buildMapValue(
            descriptors, origins, survivingPoisons, emptyList(),
            type, configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reaches = reaches,
        ) ?: run {
            // As in the list case, this refold only classifies the failure for the error message.
            if (foldMap(descriptors, reaches).restrictCollision)
                containerRestrictCollisionError(rp.name, ownerLabel, block)
            else containerWindowInversionError(rp.name, ownerLabel, block)
            return null
        }
        val withDeadRemove = withConfigRemoveOutcome(
            folded, configAssignment, configDescriptor?.removeKeys?.isNotEmpty() ?: false,
        )
        // Poisons that made it into the folded map are reported only after a successful fold.
        // Without a successful fold, nothing reaches this point.
        emitMaterializedPoisons(rp.name, ownerLabel, withDeadRemove, block)
        if (configDescriptor != null) emitEmptySeedWarningForMap(configAssignment, withDeadRemove)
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
        // The type stays on the descent path only while its nested evaluation runs. The finally
        // block removes it even when evaluation throws.
        defaultDescentPath += recordType
        return try {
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
        // The extension joins the descent path just like a record type does, so union cells
        // branching to it are not materialized again below it.
        defaultDescentPath += ext
        return try {
            val record = if (hasDefaults) {
                // The push and pop are paired in try/finally. removeAt on the last index pops this
                // push even if the same root name already appears higher in the path.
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
            defaultDescentPath -= ext
        }
    }

    /** Activates an extension from its `{ ... }` block; any other value is reported. */
    private fun activateExtension(
        assignment: PropertyAssignment,
        ext: ResolvedExtension,
        activationOrigins: List<ActivationOrigin>,
    ): EffectiveExtension? {
        val value = assignment.value
        // Any value other than an anonymous block is reported at the value's own range, and no
        // extension is produced.
        if (value !is AnonymousBlock) {
            errors += EvalError(
                value.loc, "config",
                "extension '${ext.rootName}' must be activated with a '{ ... }' block",
                value.endLoc,
            )
            return null
        }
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
        // The activation's range is the property name's span, not the block's.
        return EffectiveExtension(
            ext.rootName, record,
            assignment.name.loc, assignment.name.endLoc, activationOrigins,
        )
    }
}
