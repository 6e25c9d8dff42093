package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.CustomShopAdminInfo
import com.braronix.cobblemarket.network.CustomShopAdminListPayload
import com.braronix.cobblemarket.network.CustomShopNearbyInfo

object CustomShopAdminCache {
    var shops: List<CustomShopAdminInfo> = emptyList()
        private set
    var nearby: List<CustomShopNearbyInfo> = emptyList()
        private set
    var loaded: Boolean = false
        private set

    /**
     * All three fields are replaced together, so shops and nearby always come from the same
     * payload.
     */
    fun accept(payload: CustomShopAdminListPayload) {
        shops = payload.shops
        nearby = payload.nearby
        loaded = true
    }

    /**
     * Linear search, and the first match wins if ids repeat.
     */
    fun shop(id: String): CustomShopAdminInfo? = shops.firstOrNull { it.id == id }
}
