package com.braronix.cobblemarket.market

/** 商品排序模式。 */
enum class SortMode { PRICE_ASC, PRICE_DESC, LEVEL_ASC, LEVEL_DESC, NEWEST, OLDEST }
