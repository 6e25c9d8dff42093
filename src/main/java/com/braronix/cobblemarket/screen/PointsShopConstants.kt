package com.braronix.cobblemarket.screen

object PointsShopConstants {
    /** The main points shop (the same id as the server's main shop). */
    const val DEFAULT_SHOP_ID = "main"
}
