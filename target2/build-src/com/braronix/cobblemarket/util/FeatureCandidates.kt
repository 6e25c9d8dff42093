package com.braronix.cobblemarket.util

/**
 * A feature key together with its default value and all enumerable aspects.
 */
data class FeatureCandidates(val key: String, val default: String, val aspects: List<String>)
