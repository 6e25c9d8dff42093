package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.PointOrderInfo
import com.braronix.cobblemarket.network.ShopTierInfo

/** 积分商店目录 + 订单缓存。 */
object PointsShopCache {
    /**
     * Empty until the catalogue is received. The loaded flag marks whether it has arrived.
     */
    var tiers: List<ShopTierInfo> = emptyList()
    var hasQr: Boolean = false
    /** 当前玩家的订单。 */
    var orders: List<PointOrderInfo> = emptyList()
    /** 货币单位，默认空串 */
    var currencyLabel: String = ""
    var loaded: Boolean = false

    /**
     * Restores every field to its initial value, so the next open sees the cache as never loaded.
     */
    fun clear() {
        tiers = emptyList()
        hasQr = false
        orders = emptyList()
        currencyLabel = ""
        loaded = false
    }
}
