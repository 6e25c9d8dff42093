/*
 * Serves the item blacklist screen: each client request is dropped unless the player holds the
 * blacklist permission. Adding and removing both end in changed, which answers with the full list.
 * The entry write and read helpers set one entry's wire layout, with the UTF id first and then the
 * NBT spec, so the two must stay in the same order.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.market.ItemBlacklistEntry
import com.braronix.cobblemarket.market.ItemBlacklistState
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import net.minecraft.ChatFormatting
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

/** The item blacklist's handlers (node blacklist): the list, add the held item, remove entries; each change answers with the list. */
object ItemBlacklistNetwork {
    fun register() {
        // Registers the client-bound list type that every sendList reply uses.
        registerS2CType(ItemBlacklistDataPayload.ID, ItemBlacklistDataPayload.CODEC)
        registerC2S(RequestItemBlacklistPayload.ID, RequestItemBlacklistPayload.CODEC) { _, player ->
            if (MarketPermissions.has(player, MarketPermissions.BLACKLIST)) sendList(player)
        }
        registerC2S(AddHeldItemBlacklistPayload.ID, AddHeldItemBlacklistPayload.CODEC) { _, player ->
            if (!MarketPermissions.has(player, MarketPermissions.BLACKLIST)) return@registerC2S
            // An empty hand yields null, and heldItemRule has already messaged the player and
            // played a sound, so nothing is added, saved or resent.
            val (itemId, spec) = heldItemRule(player) ?: return@registerC2S
            ItemBlacklistState.get(player.server).add(ItemBlacklistEntry(itemId, spec))
            changed(player)
        }
        registerC2S(RemoveItemsBlacklistPayload.ID, RemoveItemsBlacklistPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, MarketPermissions.BLACKLIST)) return@registerC2S
            val state = ItemBlacklistState.get(player.server)
            // Each entry sent by the client is removed one by one, and changed still runs once
            // when the payload holds no entries.
            payload.entries.forEach(state::remove)
            changed(player)
        }
    }

    /**
     * Requests a save, then plays the result sound, then resends the list, so the client sees the
     * state after the change.
     */
    private fun changed(player: ServerPlayer) {
        PersistHelper.requestSave(player.server)
        sendResultSound(player)
        sendList(player)
    }

    private fun sendList(player: ServerPlayer) = sendToPlayer(player, ItemBlacklistDataPayload(ItemBlacklistState.get(player.server).all))
}

/** The item id and rule spec of the item in [player]'s main hand; null (the player told so) when the hand is empty. */
fun heldItemRule(player: ServerPlayer): Pair<String, CompoundTag?>? {
    val stack = player.mainHandItem
    if (stack.isEmpty) {
        player.displayClientMessage(Component.translatable("cobblemarket.rule.no_held_item").withStyle(ChatFormatting.RED), false)
        sendResultSound(player, false)
        return null
    }
    // The registry key becomes its namespaced string, and ItemRuleComponents builds the spec from
    // the stack using the server's registry access.
    return BuiltInRegistries.ITEM.getKey(stack.item).toString() to ItemRuleComponents.specOf(stack, player.server.registryAccess())
}

fun ItemBlacklistEntry.write(buf: FriendlyByteBuf) {
    buf.writeUtf(itemId)
    buf.writeNbt(componentsSpec)
}

/**
 * Reads the fields in the order write puts them: the id, then the NBT spec.
 */
fun readItemBlacklistEntry(buf: FriendlyByteBuf): ItemBlacklistEntry {
    val id = buf.readUtf()
    val spec = buf.readNbt()
    return ItemBlacklistEntry(id, spec)
}
