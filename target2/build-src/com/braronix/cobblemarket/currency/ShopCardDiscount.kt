package com.braronix.cobblemarket.currency

/**
 * 卡片折扣。`rate` 为 0 表示无折扣（见 [NONE]）；`card` 为
 * [CARD_PURPLE]、[CARD_BLACK] 或空串。
 */
data class ShopCardDiscount(val rate: Double, val card: String) {
    companion object {
        const val CARD_PURPLE = "purple"
        const val CARD_BLACK = "black"
        /**
         * Shared no-discount value with rate 0 and an empty card.
         */
        val NONE = ShopCardDiscount(0.0, "")
    }
}
