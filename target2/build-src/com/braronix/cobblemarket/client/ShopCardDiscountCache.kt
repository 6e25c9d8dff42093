package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.ShopCardDiscountPayload

/**
 * Holds one shop's discount at a time. Each accept overwrites the previous one.
 */
object ShopCardDiscountCache {

    fun accept(payload: ShopCardDiscountPayload) {
        shopId = payload.shopId
        rate = payload.rate
        card = payload.card
    }
    private var shopId: String = ""
    private var rate: Double = 0.0
    private var card: String = ""

    fun clear() { shopId = ""; rate = 0.0; card = "" }

    /**
     * Any other shop, or a cleared cache, gets 0.0.
     */
    fun rateOf(shop: String): Double = if (shop == shopId) rate else 0.0

    /** 当前商铺对应的卡；商铺不匹配时为空串。 */
    fun cardOf(shop: String): String = if (shop == shopId) card else ""
}
