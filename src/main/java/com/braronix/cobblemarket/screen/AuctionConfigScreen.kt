package com.braronix.cobblemarket.screen

import net.minecraft.network.chat.Component

/**
 * 拍卖设置页 —— 承载拍卖相关配置：
 *   总开关 auctionEnabled + 宝可梦 / 道具 双列表开关 + 5 个数字字段。
 *
 * 互制逻辑：
 *   - 拍卖总开关 OFF 时，强制把宝可梦 / 道具两路开关置 OFF
 *   - 宝可梦 / 道具 任一开 ON 时，自动把拍卖总开关置 ON
 *
 * 数字字段：手续费 / 最低加价 / 防狙击CD / 拍卖场上限 / 拍卖时长列表。
 */
class AuctionConfigScreen : MarketConfigScreenBase(Component.translatable("cobblemarket.op.auction_config")) {

    override val toggleDefs: List<Pair<String, String>> = listOf(
        "cobblemarket.op.scfg_auction_enabled"          to "auctionEnabled",
        "cobblemarket.op.scfg_auction_pokemon_enabled"  to "auctionPokemonEnabled",
        "cobblemarket.op.scfg_auction_item_enabled"     to "auctionItemEnabled"
    )

    /**
     * Each NumDef pairs a translation key and a flag with the config field name it edits.
     */
    override val numDefs: List<Pair<NumDef, String>> = listOf(
        NumDef("cobblemarket.op.scfg_auction_fee",              false) to "auctionFee",
        NumDef("cobblemarket.op.scfg_auction_min_bid",          true)  to "auctionMinBid",
        NumDef("cobblemarket.op.scfg_anti_snipe",               true)  to "antiSnipe",
        NumDef("cobblemarket.op.scfg_max_auctions",             true)  to "maxAuctions",
        NumDef("cobblemarket.op.scfg_auction_durations",        false) to "auctionDurations"
    )

    /**
     * 拍卖主开关 ↔ 子开关联动。
     *   - 打开任一子开关 → 总开关自动 ON
     *   - 关闭总开关 → 两个子开关强制 OFF
     */
    override fun onToggleChanged(key: String, next: Boolean) {
        // Keys other than the three listed leave localToggles untouched.
        when (key) {
            "auctionPokemonEnabled", "auctionItemEnabled" -> {
                // Turning a sub-toggle off leaves the master as it is; only turning one on forces
                // the master on.
                if (next) localToggles["auctionEnabled"] = true
            }
            "auctionEnabled" -> {
                // Turning the master on leaves both sub-toggles as they were.
                if (!next) {
                    localToggles["auctionPokemonEnabled"] = false
                    localToggles["auctionItemEnabled"]    = false
                }
            }
        }
    }
}
