@file:JvmName("TooltipPlacementKt")

package com.braronix.cobblemarket.client

/**
 * Clamps an overly long tooltip list and replaces the tail with a hint line.
 *
 * @param rows tooltip lines
 * @param screenH screen height for the max-row budget
 * @param rowH pixels per row for the max-rows calculation
 * @param overflow builds the final row for "+N more…", given the hidden-row count.
 */
fun <T> clampTooltipRows(rows: List<T>, screenH: Int, rowH: Int = 10, overflow: (Int) -> T): List<T> {
    // 16 px are reserved. Example: screenH 116, rowH 10 gives 10 rows. There is always at least
    // one row.
    val maxRows = ((screenH - 16) / rowH).coerceAtLeast(1)
    if (rows.size <= maxRows) return rows
    // One slot goes to the overflow line. With 25 rows and a budget of 10, 9 are kept plus "+16".
    // A budget of 1 leaves only the overflow line.
    val kept = maxRows - 1
    return rows.take(kept) + overflow(rows.size - kept)
}
