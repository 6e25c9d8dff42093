package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.network.PointMarketNetwork
import com.braronix.cobblemarket.platform.onUseEntity
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity

/**
 * Opens a shop when a player uses an NPC bound to one. The checks run in a fixed order, so the
 * player sees only the first reason that fails.
 */
object CustomShopInteraction {
    private const val MAX_OPEN_DISTANCE = 8.0

    fun register() {
        onUseEntity { player, entity ->
            handle(player, entity)
        }
    }

    /**
     * Returns false only when the entity is not a shop NPC. Returns true once a message or shop
     * screen has been sent.
     */
    private fun handle(player: ServerPlayer, entity: Entity): Boolean {
        if (player.isSpectator) return false
        if (entity is ServerPlayer) return false
        val state = CustomShopState.get(player.server)
        val shop = state.shopForNpc(entity.uuid) ?: return false
        // CLAIM shops are never blocked here, even when points are disabled.
        if ((shop.mode == CustomShopMode.NORMAL || shop.mode == CustomShopMode.GACHA) &&
            shop.currency == MarketCurrency.POINTS && !CobbleMarketConfig.pointsEnabled
        ) {
            player.displayClientMessage(
                Component.translatable("cobblemarket.shop.rp_disabled", CurrencyService.pointsIcon())
                    .withStyle(ChatFormatting.RED),
                false
            )
            return true
        }
        if (!shop.enabled) {
            player.displayClientMessage(
                Component.translatable("cobblemarket.shop.closed", shop.name).withStyle(ChatFormatting.RED),
                false
            )
            return true
        }
        // Squared distances avoid a square root: 8.0 compares against 64.0.
        if (entity.distanceToSqr(player) > MAX_OPEN_DISTANCE * MAX_OPEN_DISTANCE) {
            player.displayClientMessage(
                Component.translatable("cobblemarket.shop.too_far").withStyle(ChatFormatting.RED),
                false
            )
            return true
        }
        PointMarketNetwork.openCustomShop(player, shop, npcUuid = entity.uuid)
        return true
    }
}
