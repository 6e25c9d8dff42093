/*
 * Gives MarketConfigScreenBase its translated title and two definition lists; every entry pairs a
 * translation key with a field name string.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.network.chat.Component

/**
 * ItemMarketConfigScreen — 物品市场 OP 配置页
 */
class ItemMarketConfigScreen : MarketConfigScreenBase(
    Component.translatable("cobblemarket.op.item_market_config")
) {
    override val toggleDefs: List<Pair<String, String>> = listOf(
        "cobblemarket.op.scfg_item_market_enabled" to "itemMarketEnabled"
    )
    /**
     * The NumDef flag is false only for itemFee and true for the listing limit and both day
     * counts.
     */
    override val numDefs: List<Pair<NumDef, String>> = listOf(
        NumDef("cobblemarket.op.scfg_item_fee", false) to "itemFee",
        NumDef("cobblemarket.op.scfg_max_items", true) to "maxItemListings",
        NumDef("cobblemarket.op.scfg_listing_days", true) to "listingDays",
        NumDef("cobblemarket.op.scfg_pending_days", true) to "pendingDays"
    )
}
