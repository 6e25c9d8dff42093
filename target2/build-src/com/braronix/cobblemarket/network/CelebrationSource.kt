package com.braronix.cobblemarket.network

/** 庆祝动画触发来源。 */
enum class CelebrationSource { MARKET, AUCTION, BUY_ORDER, STORE, GACHA }
