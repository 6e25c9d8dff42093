/*
 * Turns a points-market error into a translatable chat message whose key ends with the error's
 * enum name.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointMarketError
import net.minecraft.network.chat.Component

/**
 * The message for a points-market error: `cobblemarket.points.store.err.<error>`; too little money
 * names the shop's currency.
 */
fun pointMarketErrorText(error: PointMarketError, currency: MarketCurrency = MarketCurrency.POINTS): Component =
    if (error == PointMarketError.NOT_ENOUGH_FUNDS) {
        // Funds errors use the not_enough_points key for every currency, and the currency's unit
        // text fills in its argument.
        Component.translatable("cobblemarket.points.store.err.not_enough_points", CurrencyService.unitText(currency))
    } else {
        Component.translatable("cobblemarket.points.store.err." + error.name.lowercase())
    }
