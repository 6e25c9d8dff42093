/*
 * Answers preview requests for auctions, buy orders and shares: it looks the object up by UUID and
 * sends the asking player an ObjectPreviewPayload. register wires the payload types and a
 * throttled request handler, which hands the work to sendPreview on the server executor.
 * sendPreview dispatches by kind to auctionPreview, deliveryPreview, buyOrderPreview or
 * ShareNetwork. Each builder fills either the Pokemon fields (speciesId, aspects, shiny) or the
 * item fields (itemId, itemNbt or component spec, count) and blanks the others. An unknown kind, a
 * bad UUID or a missing object ends with nothing sent rather than an error reply.
 */
package com.braronix.cobblemarket.network

import com.cobblemon.mod.common.pokemon.Pokemon
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.market.BuyOrder
import com.braronix.cobblemarket.market.BuyOrderState
import com.braronix.cobblemarket.market.BuyOrderType
import com.braronix.cobblemarket.market.PendingDelivery
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PokemonLoader
import com.braronix.cobblemarket.util.RequestThrottle
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import java.util.UUID

/**
 * Resolves a single auction / buy order / share to its preview payload on
 * request, with a per-player throttle.
 */
object ObjectPreviewNetwork {

    fun register() {
        registerS2CType(ObjectPreviewPayload.ID, ObjectPreviewPayload.CODEC)
        registerC2S(RequestObjectPreviewPayload.ID, RequestObjectPreviewPayload.CODEC) { payload, player ->
            if (!RequestThrottle.allow(player.uuid, "object_preview", 500L)) return@registerC2S
            // Queues the lookup on the server's executor, so the market state is read there rather
            // than inside the packet handler.
            player.server.execute { sendPreview(player, payload.kind, payload.id) }
        }
    }

    /**
     * Sends [player] the preview of the object [rawId] of this [kind]: the preview request's answer, and
     * the `/cobblemarket share <id>` chat link's.
     */
    fun sendPreview(player: ServerPlayer, kind: String, rawId: String) {
        val server = player.server
        // A malformed id from the client is ignored silently rather than throwing out of the
        // handler.
        val id = try {
            UUID.fromString(rawId)
        } catch (_: Throwable) {
            return
        }
        val preview = when (kind) {
            KIND_AUCTION -> AuctionState.get(server).getAuction(id)
                ?.let { auctionPreview(server, it) }
            // If the latest delivery yields no preview (no item NBT and no speciesId), the elvis
            // falls back to the order's own filter preview.
            KIND_BUY_ORDER -> BuyOrderState.get(server).getOrder(id)
                ?.let { order ->
                    // An order with pending deliveries previews its
                    // latest delivery rather than the acceptance filter.
                    order.pendingDeliveries.lastOrNull()
                        ?.let { deliveryPreview(server, it, order.currency) }
                        ?: buyOrderPreview(order)
                }
            KIND_SHARE -> ShareNetwork.getPreview(id)
            else -> null
        } ?: return
        sendToPlayer(player, preview)
    }

    private fun auctionPreview(server: MinecraftServer, auction: AuctionListing): ObjectPreviewPayload {
        if (auction.type == AuctionType.POKEMON) {
            val nbt = auction.pokemonNbt
            val pokemon: Pokemon? = if (nbt != null) {
                try {
                    // A failed load is logged and treated like missing NBT, so the summary
                    // fallback below still sends a preview.
                    PokemonLoader.fromNbt(server.registryAccess(), nbt)
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Failed to load pokemon NBT for preview {}: {}", auction.id, e.message)
                    null
                }
            } else null

            // Only a loaded Pokemon supplies the held item, its visibility and the listing entry;
            // the fallback leaves those at their defaults.
            if (pokemon != null) {
                return ObjectPreviewPayload(
                    id = auction.id.toString(),
                    isPokemon = true,
                    speciesId = pokemon.species.resourceIdentifier.toString(),
                    aspects = pokemon.aspects.toList(),
                    shiny = pokemon.shiny,
                    heldItemNbt = encodeStack(pokemon.heldItem(), server),
                    itemId = "",
                    itemNbt = null,
                    itemComponentsSpec = null,
                    count = 1,
                    heldItemVisible = pokemon.heldItemVisible,
                    listing = MarketNetwork.buildListingEntry(auction, server),
                    auction = auctionInfoOf(auction)
                )
            }
            // No loadable Pokemon (missing or unreadable NBT): build the
            // preview from the stored summary data instead.
            return ObjectPreviewPayload(
                id = auction.id.toString(),
                isPokemon = true,
                speciesId = auction.extraData["speciesId"] as? String
                    ?: "cobblemon:${auction.species.lowercase()}",
                aspects = (auction.extraData["aspects"] as? String ?: "")
                    .split(',').filter { it.isNotBlank() },
                shiny = auction.shiny,
                heldItemNbt = null,
                itemId = "",
                itemNbt = null,
                itemComponentsSpec = null,
                count = 1,
                auction = auctionInfoOf(auction)
            )
        }

        // A non-Pokemon auction stores its item id in the species field, so that field is sent as
        // itemId together with the stored item NBT and count.
        return ObjectPreviewPayload(
            id = auction.id.toString(),
            isPokemon = false,
            speciesId = "",
            aspects = emptyList(),
            shiny = false,
            heldItemNbt = null,
            itemId = auction.species,
            itemNbt = auction.itemNbt,
            itemComponentsSpec = null,
            count = auction.count,
            auction = auctionInfoOf(auction)
        )
    }

    /**
     * Shared by both auction branches; bidCount is the size of the bid list, so an auction with no
     * bids sends 0.
     */
    private fun auctionInfoOf(auction: AuctionListing) = AuctionPreviewInfo(
        sellerName = auction.sellerName,
        sellerUuid = auction.sellerUuid,
        startingPrice = auction.startingPrice,
        minIncrement = auction.minIncrement,
        currentPrice = auction.currentPrice,
        bidCount = auction.bids.size,
        endsAt = auction.endsAt,
        currentBidderName = auction.currentBidderName
    )

    private fun deliveryPreview(
        server: MinecraftServer,
        delivery: PendingDelivery,
        currency: MarketCurrency
    ): ObjectPreviewPayload? {
        // Item NBT takes precedence: a delivery that has it is always previewed as an item,
        // whatever its extraData holds.
        if (delivery.itemNbt != null) {
            return ObjectPreviewPayload(
                id = delivery.id.toString(),
                isPokemon = false,
                speciesId = "",
                aspects = emptyList(),
                shiny = false,
                heldItemNbt = null,
                itemId = "",
                itemNbt = delivery.itemNbt,
                itemComponentsSpec = null,
                count = delivery.count
            )
        }
        val extra = delivery.extraData
        // A Pokemon delivery is previewable only if extraData holds a speciesId string; otherwise
        // null makes the caller use the order preview.
        val speciesId = extra["speciesId"] as? String ?: return null
        return ObjectPreviewPayload(
            id = delivery.id.toString(),
            isPokemon = true,
            speciesId = speciesId,
            aspects = (extra["aspects"] as? String ?: "")
                .split(',').filter { it.isNotBlank() },
            shiny = delivery.shiny,
            heldItemNbt = null,
            itemId = "",
            itemNbt = null,
            itemComponentsSpec = null,
            count = 1,
            listing = MarketNetwork.buildListingEntry(delivery, currency, server)
        )
    }

    private fun buyOrderPreview(order: BuyOrder): ObjectPreviewPayload? {
        if (order.type == BuyOrderType.POKEMON) {
            // A Pokemon order without a speciesId cannot be previewed, so null is returned and
            // sendPreview sends nothing.
            val speciesId = order.speciesId ?: return null
            return ObjectPreviewPayload(
                id = order.id.toString(),
                isPokemon = true,
                speciesId = speciesId,
                aspects = if (order.aspects.contains("*")) emptyList() else order.aspects,
                shiny = order.shinyFilter == 1,
                heldItemNbt = null,
                itemId = "",
                itemNbt = null,
                itemComponentsSpec = null,
                count = 1
            )
        }
        // An item order is previewed from its component spec instead of NBT, with the order's
        // total count as the stack size.
        return ObjectPreviewPayload(
            id = order.id.toString(),
            isPokemon = false,
            speciesId = "",
            aspects = emptyList(),
            shiny = false,
            heldItemNbt = null,
            itemId = order.itemId,
            itemNbt = null,
            itemComponentsSpec = order.itemComponentsSpec,
            count = order.totalCount
        )
    }

    private fun encodeStack(stack: ItemStack, server: MinecraftServer): CompoundTag? {
        // Empty stacks, such as a Pokemon with no held item, send null instead of an encoded tag.
        if (stack.isEmpty) return null
        return try {
            // save returns a general Tag; a result that is not a CompoundTag becomes null instead
            // of failing.
            stack.save(server.registryAccess()) as? CompoundTag
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to encode item stack for preview: {}", e.message)
            null
        }
    }

    /**
     * These strings must match the kind values clients send in RequestObjectPreviewPayload; any
     * other kind is ignored.
     */
    const val KIND_AUCTION = "auction"
    const val KIND_BUY_ORDER = "buyorder"
    const val KIND_SHARE = "share"
}
