package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.CustomShopCooldownStatusPayload

/**
 * Holds cooldowns for one shop only. Any other shop id reads as zero remaining.
 */
object CustomShopCooldownCache {
    private var shopId: String = ""
    private var shopUntil: Long = 0L
    private var slots: Map<String, Long> = emptyMap()

    fun clear() {
        shopId = ""; shopUntil = 0L; slots = emptyMap()
    }

    fun accept(payload: CustomShopCooldownStatusPayload) {
        shopId = payload.shopId
        shopUntil = payload.shopUntil
        slots = payload.slots
    }

    fun shopRemainingOf(shop: String, now: Long = System.currentTimeMillis()): Long =
        if (shop == shopId) (shopUntil - now).coerceAtLeast(0L) else 0L

    fun slotRemainingOf(shop: String, entryId: String, now: Long = System.currentTimeMillis()): Long {
        if (shop != shopId) return 0L
        val until = slots[entryId] ?: return 0L
        return (until - now).coerceAtLeast(0L)
    }

    /**
     * The longer wait wins: a shop ending in 5000 ms and a slot in 12000 ms gives 12000.
     */
    fun remainingOf(shop: String, entryId: String, now: Long = System.currentTimeMillis()): Long =
        maxOf(shopRemainingOf(shop, now), slotRemainingOf(shop, entryId, now))

    /**
     * Returns an absolute end time, not clamped, so it may already be in the past.
     */
    fun untilOf(shop: String, entryId: String): Long =
        if (shop != shopId) 0L else maxOf(shopUntil, slots[entryId] ?: 0L)
}
