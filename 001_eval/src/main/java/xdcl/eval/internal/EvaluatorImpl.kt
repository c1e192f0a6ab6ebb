package xdcl.eval.internal

import xdcl.eval.DefaultsRuleResolver

private const val LINEAR_SCAN_MAX = 16

// Layout of a flattened chain entry: stride and slot offsets.
private const val CHAIN_STRIDE = 3
private const val CHAIN_STEP = 0
private const val CHAIN_SCOPE = 1
private const val CHAIN_CURSORS = 2
/**
 * Measured in slots: 12 / CHAIN_STRIDE gives room for 4 entries.
 */
private const val CHAIN_INITIAL = 12

/** Resolver that never supplies a defaults rule. */
private val DefaultDefaultsRuleResolver = DefaultsRuleResolver { _, _ -> null }

private val LIST_OPS: Set<String> = linkedSetOf("seed", "prepend", "append", "remove", "reset", "restrict")

private val MAP_OPS: Set<String> = linkedSetOf("seed", "put", "remove", "reset", "restrict")

/**
 * Every entry here also appears in both LIST_OPS and MAP_OPS.
 */
private val SEED_OPS: Set<String> = setOf("seed", "reset", "restrict")
