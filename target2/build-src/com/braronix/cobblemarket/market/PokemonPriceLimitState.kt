package com.braronix.cobblemarket.market

/** 叠加两条价格界限：下限与上限分别相加（封顶 Int.MAX_VALUE）；任一方无上限则结果无上限；结果无任何约束时返回 null。 */
fun mergePriceBounds(a: PriceBounds?, b: PriceBounds?): PriceBounds? {
    // Merging with a missing side returns the other bounds unchanged, so a single rule's bounds
    // pass through as-is, e.g. an empty min/max pair is not collapsed to null.
    if (a == null) return b
    if (b == null) return a
    // 下限同样叠加，缺失的下限按 0 计。
    val min = ((a.min ?: 0).toLong() + (b.min ?: 0).toLong())
        .coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    // Example: max 100 and 50 gives 150; max 100 and null gives null, because one unbounded rule
    // leaves the sum unbounded.
    val max = if (a.max != null && b.max != null)
        (a.max.toLong() + b.max.toLong()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    else null
    return if (min == 0 && max == null) null else PriceBounds(min, max)
}
