package com.braronix.cobblemarket.client

/**
 * 客户端积分功能开关与市场/商城子开关缓存。
 */
object PointsStateCache {
    /**
     * These defaults apply until assigned: points and main shop start on, and the market starts
     * off.
     */
    var enabled: Boolean = true
    var marketEnabled: Boolean = false
    var mainShopEnabled: Boolean = true
}
