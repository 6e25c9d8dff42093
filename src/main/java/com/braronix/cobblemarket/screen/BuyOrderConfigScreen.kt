/*
 * Supplies the buy-order settings page to MarketConfigScreenBase as data: three toggles and three
 * numeric fields, each pairing a translation key with a settings key. It also overrides
 * onToggleChanged to tie the master buy-order switch to its Pokémon and item sub-switches.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.network.chat.Component

/** 求购订单配置页。继承 [MarketConfigScreenBase]，仅参数化定义。 */
class BuyOrderConfigScreen : MarketConfigScreenBase(Component.translatable("cobblemarket.op.buyorder_config")) {

    override val toggleDefs: List<Pair<String, String>> = listOf(
        "cobblemarket.op.scfg_buyorder_enabled" to "buyOrderEnabled",
        "cobblemarket.op.scfg_buyorder_pokemon_enabled" to "buyOrderPokemonEnabled",
        "cobblemarket.op.scfg_buyorder_item_enabled" to "buyOrderItemEnabled",
    )

    override val numDefs: List<Pair<NumDef, String>> = listOf(
        NumDef("cobblemarket.op.scfg_buyorder_fee", false) to "buyOrderFee",
        NumDef("cobblemarket.op.scfg_buyorder_days", true) to "buyOrderExpiry",
        NumDef("cobblemarket.op.scfg_max_buyorders", true) to "maxBuyOrders",
    )

    /**
     * Switching the master off also clears both sub-switches, and switching either sub-switch on
     * forces the master on. A later change therefore leaves no sub-switch on under a disabled
     * master.
     */
    override fun onToggleChanged(key: String, next: Boolean) {
        when (key) {
            "buyOrderEnabled" -> if (!next) {
                localToggles["buyOrderPokemonEnabled"] = false
                localToggles["buyOrderItemEnabled"] = false
            }

            "buyOrderPokemonEnabled", "buyOrderItemEnabled" ->
                if (next) localToggles["buyOrderEnabled"] = true
        }
    }
}
