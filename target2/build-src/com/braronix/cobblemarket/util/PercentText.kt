package com.braronix.cobblemarket.util

fun discountPercentText(rate: Double): String {
    // Rounds to two decimals, for example 0.12345 → 1234.5 → 1235 → 12.35.
    val pct = Math.round(rate * 100.0 * 100.0) / 100.0
    // Whole values drop ".0", so 0.2 gives "20".
    return if (pct == pct.toLong().toDouble()) pct.toLong().toString() else pct.toString()
}

fun discountPercentTextWithSymbol(rate: Double): String = "${discountPercentText(rate)}%"
