package com.braronix.cobblemarket.client.api

import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.screen.BuyOrderScreen
import net.minecraft.client.Minecraft

/**
 * 第三方 mod 可调用的市场 UI 入口。
 *
 * 目前只暴露"预设寻购物种打开创建界面"这一种行为。
 */
object MarketUiApi {

    /**
     * 打开寻购创建界面并预填目标物种与形态变体。
     *
     * @param client 当前 Minecraft 客户端实例。
     * @param species 目标物种名（如 "pikachu"）。
     * @param formAspects 可选形态变体标记（如 setOf("mega") / setOf("alolan")）。空集表示默认形态。
     * @return `true` 表示 Screen 已打开；`false` 表示玩家不存在或当前不允许创建宝可梦寻购。
     */
    fun openBuyOrderCreate(
        client: Minecraft,
        species: String,
        formAspects: Set<String> = emptySet(),
    ): Boolean {
        // Both early returns leave the current screen unchanged.
        if (client.player == null) return false
        // 开关未开启时不打开创建界面。
        if (!canCreatePokemonBuyOrder()) return false
        // Replaces whatever screen is open; species and formAspects are passed through without any
        // check here.
        client.setScreen(
            BuyOrderScreen(
                prefill = BuyOrderCreatePrefill(
                    species = species,
                    formAspects = formAspects,
                )
            )
        )
        // True means only that the screen was set, not that the prefill matched a species.
        return true
    }

    /**
     * 客户端缓存的开关快照是否允许创建宝可梦寻购（市场、寻购、宝可梦寻购均已开启）。
     */
    fun canCreatePokemonBuyOrder(): Boolean =
        MarketStateCache.enabled
            && MarketStateCache.buyOrderEnabled
            && MarketStateCache.buyOrderPokemonEnabled
}
