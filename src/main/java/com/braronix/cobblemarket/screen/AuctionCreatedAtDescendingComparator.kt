package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.network.AuctionEntry

/** "最新发布"排序比较器：按 createdAt 降序（新→旧） */
class AuctionCreatedAtDescendingComparator<T> : Comparator<AuctionEntry> {
    /**
     * Because a and b are swapped, a nullable createdAt would sort null last.
     */
    override fun compare(a: AuctionEntry, b: AuctionEntry): Int {
        // 降序：以 b 的值与 a 的值比较（新的在前）
        return compareValues(b.createdAt, a.createdAt)
    }
}
