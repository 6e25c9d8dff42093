/*
 * Serves the price-limit screen by registering the two server-to-client list payloads and the
 * client-to-server handlers. Each handler does nothing for a player without the price-limit
 * permission. Item-limit edits go through ItemPriceLimitState, and then changed() asks for a save,
 * plays the result sound and sends the full item list again. These handlers only send Pokémon
 * limits and never edit them. The write and read pairs at the end define each entry's wire layout,
 * so both sides of each pair must change together.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.ItemPriceLimitEntry
import com.braronix.cobblemarket.market.ItemPriceLimitState
import com.braronix.cobblemarket.market.PokemonPriceLimitEntry
import com.braronix.cobblemarket.market.PokemonPriceLimitState
import com.braronix.cobblemarket.market.PriceBounds
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import net.minecraft.ChatFormatting
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

/**
 * The price limits' handlers (node pricelimit): item limits are listed, set for the held item and
 * removed, each change answering with the list; Pokémon limits are listed as the world's save holds them.
 */
object PriceLimitNetwork {
    fun register() {
        registerS2CType(ItemPriceLimitDataPayload.ID, ItemPriceLimitDataPayload.CODEC)
        registerS2CType(PokemonPriceLimitDataPayload.ID, PokemonPriceLimitDataPayload.CODEC)
        registerC2S(RequestItemPriceLimitPayload.ID, RequestItemPriceLimitPayload.CODEC) { _, player ->
            if (MarketPermissions.has(player, MarketPermissions.PRICE_LIMIT)) sendItemList(player)
        }
        registerC2S(AddHeldItemPriceLimitPayload.ID, AddHeldItemPriceLimitPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, MarketPermissions.PRICE_LIMIT)) return@registerC2S
            // An empty range is turned down before the held item is looked at, with a red chat
            // line and a failure sound, and no state changes.
            if (PriceBounds(payload.minPrice, payload.maxPrice).isEmptyRange) {
                player.displayClientMessage(Component.translatable("cobblemarket.price_limit.empty_range").withStyle(ChatFormatting.RED), false)
                return@registerC2S sendResultSound(player, false)
            }
            // When heldItemRule gives null, the handler returns without a sound or a list.
            val (itemId, spec) = heldItemRule(player) ?: return@registerC2S
            // The currency is normalized through fromStored and stored by its enum name, so put
            // and remove key on the same string.
            val currency = MarketCurrency.fromStored(payload.currency).name
            ItemPriceLimitState.get(player.server).put(ItemPriceLimitEntry(itemId, spec, payload.minPrice, payload.maxPrice, currency))
            changed(player)
        }
        registerC2S(RemoveItemPriceLimitPayload.ID, RemoveItemPriceLimitPayload.CODEC) { payload, player ->
            if (!MarketPermissions.has(player, MarketPermissions.PRICE_LIMIT)) return@registerC2S
            // Removal keys on item id, component spec and normalized currency name, the way add
            // stores them. changed() runs even if nothing matched.
            ItemPriceLimitState.get(player.server).remove(payload.itemId, payload.componentsSpec, MarketCurrency.fromStored(payload.currency).name)
            changed(player)
        }
        registerC2S(RequestPokemonPriceLimitPayload.ID, RequestPokemonPriceLimitPayload.CODEC) { _, player ->
            if (MarketPermissions.has(player, MarketPermissions.PRICE_LIMIT))
                sendToPlayer(player, PokemonPriceLimitDataPayload(PokemonPriceLimitState.get(player.server).all))
        }
    }

    /**
     * Shared ending of every item edit: first the save request, then the result sound, then the
     * refreshed list for the client to redraw.
     */
    private fun changed(player: ServerPlayer) {
        PersistHelper.requestSave(player.server)
        sendResultSound(player)
        sendItemList(player)
    }

    private fun sendItemList(player: ServerPlayer) = sendToPlayer(player, ItemPriceLimitDataPayload(ItemPriceLimitState.get(player.server).all))
}

/**
 * An optional int is a presence boolean, followed by the int only when it is present, so a null
 * costs one byte.
 */
private fun FriendlyByteBuf.writeOptionalInt(v: Int?) { writeBoolean(v != null); v?.let { writeInt(it) } }

private fun FriendlyByteBuf.readOptionalInt(): Int? = if (readBoolean()) readInt() else null

/** Field order here must match readItemPriceLimitEntry exactly. */
fun ItemPriceLimitEntry.write(buf: FriendlyByteBuf) {
    buf.writeUtf(itemId); buf.writeNbt(componentsSpec)
    buf.writeOptionalInt(minPrice); buf.writeOptionalInt(maxPrice); buf.writeUtf(currency)
}

fun readItemPriceLimitEntry(buf: FriendlyByteBuf) =
    ItemPriceLimitEntry(buf.readUtf(), buf.readNbt(), buf.readOptionalInt(), buf.readOptionalInt(), buf.readUtf())

/** Field order here must match readPokemonPriceLimitEntry exactly. */
fun PokemonPriceLimitEntry.write(buf: FriendlyByteBuf) {
    buf.writeUtf(speciesId)
    // Each list is a varint count followed by its strings, and the reader takes it back through
    // readBoundedStrings with 64 and the list's name.
    buf.writeVarInt(aspects.size); aspects.forEach { buf.writeUtf(it) }
    buf.writeVarInt(variantAspects.size); variantAspects.forEach { buf.writeUtf(it) }
    // These three are fixed four-byte ints that are read back by position, so their order must
    // match the constructor's parameter order.
    buf.writeInt(shinyFilter); buf.writeInt(htFilter); buf.writeInt(vCount)
    buf.writeOptionalInt(minPrice); buf.writeOptionalInt(maxPrice); buf.writeUtf(currency)
}

fun readPokemonPriceLimitEntry(buf: FriendlyByteBuf) = PokemonPriceLimitEntry(
    buf.readUtf(), readBoundedStrings(buf, 64, "aspects"), readBoundedStrings(buf, 64, "variantAspects"),
    buf.readInt(), buf.readInt(), buf.readInt(), buf.readOptionalInt(), buf.readOptionalInt(), buf.readUtf(),
)
