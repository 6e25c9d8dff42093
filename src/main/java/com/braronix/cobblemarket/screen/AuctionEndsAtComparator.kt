/*
 * Orders auctions by endsAt ascending, so the soonest-ending come first.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.network.AuctionEntry

/** 即将结束 → 晚结束，按 endsAt 升序 */
class AuctionEndsAtComparator<T> : Comparator<AuctionEntry> {
    override fun compare(a: AuctionEntry, b: AuctionEntry): Int {
        // Example: endsAt 100 sorts before endsAt 200.
        return compareValues(a.endsAt, b.endsAt)
    }
}
