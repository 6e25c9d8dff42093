package com.braronix.cobblemarket.currency

import net.minecraft.network.chat.Component

/** Translatable message for each point shop error. */
fun pointShopErrorText(error: PointShopError): Component = Component.translatable(
    when (error) {
        // Each error maps to a translation key under cobblemarket.points.shop; the when is
        // exhaustive, so adding a PointShopError value will not compile until it gets a key here
        // and a matching entry in the language files.
        PointShopError.DISABLED -> "cobblemarket.points.shop.disabled"
        PointShopError.NO_TIER -> "cobblemarket.points.shop.no_tier"
        PointShopError.ALREADY_ACTIVE -> "cobblemarket.points.shop.already_active"
        PointShopError.TOO_MANY_ACTIVE -> "cobblemarket.points.shop.too_many_active"
        PointShopError.NOT_FOUND -> "cobblemarket.points.shop.not_found"
        PointShopError.NOT_OWNER -> "cobblemarket.points.shop.not_owner"
        PointShopError.BAD_STATUS -> "cobblemarket.points.shop.bad_status"
        PointShopError.EXPIRED -> "cobblemarket.points.shop.expired"
        PointShopError.GENERATE_FAILED -> "cobblemarket.points.shop.generate_failed"
    },
)
