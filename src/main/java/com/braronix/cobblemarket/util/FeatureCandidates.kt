package com.braronix.cobblemarket.util

/**
 * A feature key together with its default value and all enumerable aspects, and its shown names by language
 * (none known: the key stands for itself).
 */
data class FeatureCandidates(val key: String, val default: String, val aspects: List<String>, val names: Map<String, String> = emptyMap())
