package com.braronix.cobblemarket.finance

import com.braronix.cobblemarket.permission.MarketPermissions
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * Single-stack, fire-resistant card held only by the server owner or a registered holder.
 */
class MeowthBlackCardItem : Item(Properties().stacksTo(1).fireResistant()) {

    // Removes the card from any player who is neither the server owner nor a registered holder.
    override fun inventoryTick(stack: ItemStack, world: Level, entity: Entity, slot: Int, selected: Boolean) {
        // Runs only on the server side, where finance state and player identity are available.
        if (world.isClientSide || entity !is ServerPlayer) return
        if (MarketPermissions.isServerOwner(entity)) return

        // Holder status is re-read from the server's finance state every tick.
        val state = FinanceState.get(entity.server)
        if (state.isBlackCardHolder(entity.uuid)) return

        // Setting the count to zero empties the stack, which removes the card from the slot.
        stack.count = 0
        entity.displayClientMessage(
            Component.translatable("cobblemarket.card.black_not_holder_removed")
                .withStyle(ChatFormatting.RED),
            false
        )
    }

    /**
     * Display name comes from CardNames rather than a fixed translation key.
     */
    override fun getName(stack: ItemStack): Component = CardNames.genesis()

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltip: MutableList<Component>,
        type: TooltipFlag
    ) {
        tooltip.add(Component.translatable("item.cobblemarket.meowth_black_card.desc").withStyle(ChatFormatting.YELLOW))
    }

    companion object {
        fun isCard(stack: ItemStack): Boolean = stack.item is MeowthBlackCardItem

        /**
         * Walks every entity in every loaded level, so cost grows with entity count.
         */
        fun scanAndDiscardDroppedCards(server: MinecraftServer) {
            for (level in server.allLevels) {
                for (entity in level.allEntities) {
                    // Only dropped item entities holding this card are discarded; carried cards
                    // are untouched.
                    if (entity is ItemEntity && isCard(entity.item)) {
                        entity.discard()
                    }
                }
            }
        }
    }
}
