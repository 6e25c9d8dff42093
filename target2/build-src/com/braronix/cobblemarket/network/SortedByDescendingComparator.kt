package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.event.TransactionRecord
import kotlin.comparisons.compareValues

/**
 * Orders transaction records newest first by timestamp.
 */
class SortedByDescendingComparator: Comparator<TransactionRecord> {
    override fun compare(
        a: TransactionRecord,
        b: TransactionRecord
    ) = compareValues(b.timestamp, a.timestamp)
}
