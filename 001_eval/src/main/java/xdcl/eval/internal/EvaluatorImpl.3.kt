package xdcl.eval.internal

import xdcl.data.ast.Block
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.ActivationOrigin
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveRecord
import xdcl.eval.ExtensibleScope
import xdcl.eval.PathNode
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion

class EvaluatorImpl(
    private val prefabResolver: PrefabResolver,
    private var activeDefaults: DefaultsEnvironment,
    private var hasDefaults: Boolean,
    private val ownerPath: ArrayList<String>,
) : BodyEvaluator {
    private var elementOwnerDepth: Int = 0

    /** The active defaults-scope chain: flat `[step, scope, cursors]` triples, pushed as built. */
    private var chain: Array<Any?>? = null

    private var chainSize: Int = 0

    /** Activation origins of [ext] under every node of [cursors]; a single list is returned as is, several are merged. */
    private fun activationOriginsAt(cursors: Any?, ext: ResolvedExtension): List<ActivationOrigin> {
        if (cursors == null) {
            return emptyList()
        }

        if (cursors is PathNode) {
            return cursors.child(ext.rootName, ext)?.activationOrigins ?: emptyList()
        }

        val roots = cursors as ArrayList<PathNode>
        var single: List<ActivationOrigin>? = null
        var all: ArrayList<ActivationOrigin>? = null
        for (i in roots.indices) {
            val origins = roots[i].child(ext.rootName, ext)?.activationOrigins
            if (origins.isNullOrEmpty()) {
                continue
            }

            // The first non-empty list is returned without copying; a new list is built only once
            // a second non-empty list appears.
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
        if (applicableExts.isEmpty()) {
            return emptyList()
        }

        val names = prefabResolver.activationNames()
        if (names.isEmpty()) {
            return emptyList()
        }

        return names.filter { candidate ->
            val resolution = prefabResolver.resolveActivation(candidate, activeDefaults)
            // Targets are compared by identity, so only the same resolved extension instance
            // qualifies.
            resolution is PrefabResolution.Found && applicableExts.any { applicable ->
                applicable === resolution.target
            }
        }
    }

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
        // An extension name wins over a prefab name, and both win over the plain property
        // phrasing.
        if (applicableExts.any { ext -> ext.rootName == name }) {
            return "extension '$name' is activated more than once"
        }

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
        var targets: MutableSet<ExtensibleScope>? = null
        for (i in assignments.indices) {
            val consumed =
                if (consumedBig == null) {
                    // Only the single mask is consulted here, with bit i marking assignment i as
                    // consumed.
                    consumedMask and (1L shl i) != 0L
                } else {
                    // Word i ushr 6 holds assignment i, and Long shl uses only the low six bits of
                    // the count, so the bit is i % 64; for example i = 70 reads bit 6 of word 1.
                    consumedBig[i ushr 6] and (1L shl i) != 0L
                }
            if (consumed) {
                continue
            }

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
        if (hasDefaults && recordType is ExtensibleScope) {
            // A step is taken from the owner path only inside an existing frame and when the path
            // is deeper than elementOwnerDepth; otherwise the frame starts from the scope's own
            // root alone.
            val step = if (chainSize != 0 && ownerPath.size > elementOwnerDepth) {
                ownerPath.lastOrNull()
            } else {
                null
            }

            // Pop runs in finally so an exception in the body cannot leave a stale frame that
            // later records would resolve defaults against.
            pushChainFrame(step, recordType)
            try {
                return evaluateRecordBody(block, declaredProperties, ownerLabel, recordType, only)
            } finally {
                popChainFrame()
            }
        }

        return evaluateRecordBody(block, declaredProperties, ownerLabel, recordType, only)
    }

    private fun pushChainFrame(step: String?, scope: ExtensibleScope) {
        // Frames are flat triples, so frame k occupies slots 3k..3k+2; the initial 12 slots hold
        // four frames and capacity doubles when full.
        val offset = chainSize * 3
        var array = chain
        if (array == null) {
            array = arrayOfNulls(12)
            chain = array
        } else if (offset == array.size) {
            array = array.copyOf(array.size * 2)
            chain = array
        }

        // A step is passed only when a frame already exists (see evaluateRecord), so offset - 1 is
        // the previous frame's cursors slot; with no frame it would index -1.
        val parent = if (step == null) null else array[offset - 3 + 2]
        array[offset] = step
        array[offset + 1] = scope
        array[offset + 2] = cursorsFor(step, scope, parent)
        chainSize++
    }

    private fun popChainFrame() {
        chainSize--
        val array = chain!!
        // The popped slots are nulled so the chain keeps no reference to scopes or cursors of
        // finished records.
        val offset = chainSize * 3
        array[offset] = null
        array[offset + 1] = null
        array[offset + 2] = null
    }

    /** The defaults cells of the farthest node of the current cursors. */
    private fun currentScopeDefaults(): Map<String, DefaultsCell> =
        farthest(currentCursors())?.cells ?: emptyMap()

    /** Farthest frame of a cursors value: the node itself, or the head of a multi-root list. */
    private fun farthest(cursors: Any?): PathNode? =
        when (cursors) {
            // Cursors are null, a single PathNode, or an ArrayList<PathNode>; element 0 of a list
            // is the first enclosing match, never the own root while a match exists.
            null -> null
            is PathNode -> cursors
            else -> (cursors as ArrayList<PathNode>)[0]
        }

    /** The cursors of the innermost chain frame. */
    private fun currentCursors(): Any? =
        chain!![(chainSize - 1) * 3 + 2]

    /**
     * Cursors for a pushed frame: the children named [step] under the [enclosing] cursors, followed by the
     * scope's own root; a single node, or a list when several exist. Without a [step] only the own root is used.
     */
    private fun cursorsFor(step: String?, scope: ExtensibleScope, enclosing: Any?): Any? {
        val own = activeDefaults.root(scope)
        if (step == null) {
            return own
        }

        // Single child kept primitive; spills to a list only when several enclosing roots share the same-named step.
        var single: PathNode? = null
        var many: ArrayList<PathNode>? = null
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
                        // The capacity leaves room for one match per enclosing root plus the
                        // scope's own root appended below.
                        val spilled = ArrayList<PathNode>(roots.size + 1)
                        spilled.add(single)
                        spilled.add(node)
                        many = spilled
                    }
                }
            }
        }
        if (own == null) {
            return many ?: single
        }

        val siblings = many
        // Enclosing matches keep the order of the enclosing roots and the own root always goes
        // last, so [A, B] with both matching gives [A.step, B.step, own].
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
}
