package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.currency.MarketCurrency

/**
 * 客户端缓存的市场开关与状态。各开关默认值为 true。
 */
object MarketStateCache {
    /**
     * Shared mutable fields with no change notification, so a reader sees a new value only on its
     * next read.
     */
    var enabled = true
    var pokemonMarketEnabled = true
    var itemMarketEnabled = true
    var auctionEnabled = true
    var auctionPokemonEnabled = true
    var auctionItemEnabled = true
    var buyOrderEnabled = true
    var buyOrderPokemonEnabled = true
    var buyOrderItemEnabled = true
    /** 悬停显示价格走势图，默认关。 */
    var hoverStatsChart = false
    var photoEnabled = true
    var photoCaptureEnabled = true
    var teleportEnabled = true
    var pendingReturns = 0
    var offlineRewardAt = 0L
    /** 当前货币模式，默认 PRIMARY。 */
    var marketCurrency: MarketCurrency = MarketCurrency.PRIMARY
}
