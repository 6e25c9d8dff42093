package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.CustomShopClaimStatusPayload

/**
 * 自定义商店领取状态的客户端缓存，由 [CustomShopClaimStatusPayload] 更新，
 * 供 UI 显示剩余可领数与重置时间。
 */
object CustomShopClaimCache {
    /** 缓存所属的商店 id（空 = 无缓存）。 */
    private var shopId: String = ""

    /** 下次重置的时间戳。 */
    private var nextResetAt: Long = 0L

    /** entryId → 本周期剩余可领数。 */
    private var remaining: Map<String, Int> = emptyMap()

    /** 是否只能领取一次。 */
    private var claimOnce: Boolean = false

    fun accept(payload: CustomShopClaimStatusPayload) {
        // Only one shop is cached at a time. Accepting a payload replaces every field, dropping
        // the previous shop's data.
        shopId = payload.shopId
        nextResetAt = payload.nextResetAt
        remaining = payload.remaining
        claimOnce = payload.claimOnce
    }
    fun clear() { shopId = ""; nextResetAt = 0L; remaining = emptyMap(); claimOnce = false }

    /** 该商店某条目的剩余可领数：缓存中无该条目时为 [quota]；非缓存商店返回 -1。 */
    fun remainingOf(shop: String, entryId: String, quota: Int): Int =
        if (shop == shopId) (remaining[entryId] ?: quota) else -1

    /** 该商店的下次重置时间；非缓存商店返回 0。 */
    fun nextResetAtOf(shop: String): Long = if (shop == shopId) nextResetAt else 0L

    /** 该商店是否只能领取一次（仅缓存商店有效，其余为 false）。 */
    fun claimOnceOf(shop: String): Boolean = shop == shopId && claimOnce

    /** 该商店是否还有可领条目；非缓存商店无数据，视为可领（true）。 */
    fun hasClaimable(shop: String): Boolean {
        if (shop != shopId) return true
        // An empty remaining map counts as nothing claimable for the cached shop.
        return remaining.values.any { it > 0 }
    }
}
