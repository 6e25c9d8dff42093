/*
 * Sorts buy orders newest first: swapping a and b in compareValues puts larger createdAt earlier.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.network.BuyOrderEntry

/** 订单列表排序：按创建时间降序（新订单在前） */
internal class CreatedAtDescendingComparator : Comparator<BuyOrderEntry> {
    override fun compare(a: BuyOrderEntry, b: BuyOrderEntry): Int =
        compareValues(b.createdAt, a.createdAt)
}
