package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.finance.LoanSource
import com.braronix.cobblemarket.market.ItemBlacklistState
import com.braronix.cobblemarket.market.ItemListing
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.ItemPriceLimitState
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.market.ListingStatus
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.market.SortMode
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.ItemCategoryIndex
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.RecordDetail
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/** The item market on the server: listings of a held (or given slot's) stack, bought in part or whole, cancelled, returned; the lists. */
object ItemMarketNetwork {
    private const val DAY_MS = 86_400_000L

    fun register() {
        registerS2CType(ItemMarketDataPayload.ID, ItemMarketDataPayload.CODEC)
        registerS2CType(ItemReturnDataPayload.ID, ItemReturnDataPayload.CODEC)
        registerC2S(RequestItemMarketPayload.ID, RequestItemMarketPayload.CODEC) { p, player ->
            val category = p.categoryId.takeIf { it.isNotBlank() }?.let(ResourceLocation::tryParse)?.let { ItemCategoryIndex.itemIds(player.level(), it) }
            sendList(player, p.currency, p.sortMode, p.page, p.pageSize) { l, name ->
                (!p.mineOnly || l.sellerUuid == player.uuid) && admits(l, name, p.query, p.itemIds, p.tmMoves, p.enchants) && (category == null || l.itemId in category)
            }
        }
        registerC2S(AdminRequestItemPayload.ID, AdminRequestItemPayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, MarketPermissions.MARKET)) return@registerC2S
            sendList(player, p.currency, p.sortMode, p.page, p.pageSize) { l, name ->
                (!p.mineOnly || l.sellerUuid == player.uuid) && (p.sellerFilter.isBlank() || l.sellerName.contains(p.sellerFilter.trim(), ignoreCase = true)) &&
                    admits(l, name, p.itemFilter, p.itemIds, p.tmMoves, p.enchants)
            }
        }
        registerC2S(SellItemPayload.ID, SellItemPayload.CODEC) { p, player -> sell(player, p) }
        registerC2S(BuyItemPayload.ID, BuyItemPayload.CODEC) { p, player -> buy(player, p.listingId, p.count, p.planIndex) }
        registerC2S(CancelItemPayload.ID, CancelItemPayload.CODEC) { p, player -> cancel(player, p.listingId, false) }
        registerC2S(AdminCancelItemPayload.ID, AdminCancelItemPayload.CODEC) { p, player ->
            if (MarketPermissions.has(player, MarketPermissions.MARKET)) cancel(player, p.listingId, true)
        }
        registerC2S(RequestItemReturnPayload.ID, RequestItemReturnPayload.CODEC) { p, player ->
            val (items, total, current) = pageOf(ItemMarketState.get(player.server).getPendingReturns(player.uuid), p.page, p.pageSize)
            sendToPlayer(player, ItemReturnDataPayload(items.map(::ItemEntry), total, current))
        }
        registerC2S(ClaimItemReturnPayload.ID, ClaimItemReturnPayload.CODEC) { p, player -> claimReturns(player, p.dropOverflow) }
    }

    /**
     * Text filters hold a part of the item id or name; item ids, TM moves (an item `tm_<move>` or `tr_<move>`)
     * and enchantments (the stack's or stored ones) match any of those given; an empty filter lets all through.
     */
    private fun admits(l: ItemListing, name: String, query: String, itemIds: List<String>, tmMoves: List<String>, enchants: List<String>): Boolean =
        (query.isBlank() || l.itemId.contains(query.trim(), ignoreCase = true) || name.contains(query.trim(), ignoreCase = true)) &&
            (itemIds.isEmpty() || l.itemId in itemIds) &&
            (tmMoves.isEmpty() || tmMoves.any { l.itemId.substringAfter(':') in setOf("tm_$it", "tr_$it") }) &&
            (enchants.isEmpty() || RecordDetail.enchantmentLevels(l.nbt).any { it.first in enchants })

    /** The active listings in [currency] (blank: all) that [filter] admits (given the stack's name), sorted and paged. */
    private fun sendList(player: ServerPlayer, currency: String, sortMode: String, page: Int, pageSize: Int, filter: (ItemListing, String) -> Boolean) {
        val server = player.server
        val wanted = MarketCurrency.fromRequest(currency)
        val rows = ItemMarketState.get(server).getActiveListings().filter {
            (wanted == null || it.currency == wanted) && filter(it, ItemStack.parseOptional(server.registryAccess(), it.nbt).hoverName.string)
        }
        val sorted = when (SortMode.entries.firstOrNull { it.name == sortMode }) {
            SortMode.PRICE_ASC -> rows.sortedBy { it.price }
            SortMode.PRICE_DESC -> rows.sortedByDescending { it.price }
            SortMode.OLDEST -> rows.sortedBy { it.listedAt }
            else -> rows.sortedByDescending { it.listedAt }
        }
        val (entries, total, current) = pageOf(sorted, page, pageSize)
        sendToPlayer(player, ItemMarketDataPayload(entries.map(::ItemEntry), total, current,
            MarketState.get(server).getPendingBalance(player.uuid), pendingReturnCount(server, player.uuid)))
    }

    /**
     * Lists [SellItemPayload.count] of the held stack (or of inventory slot [SellItemPayload.slot]) at a price per
     * item: refused while the market is closed or the player banned, past the per-player maximum, for a
     * blacklisted item, or outside the item's price limit. The listing lasts the configured days.
     */
    private fun sell(player: ServerPlayer, p: SellItemPayload) {
        val server = player.server
        val currency = MarketCurrency.fromStored(p.currency)
        marketRefusal(player, CobbleMarketConfig.itemMarketEnabled, currency)?.let { return sendResult(player, false, it) }
        val stack = if (p.slot in player.inventory.items.indices) player.inventory.items[p.slot] else player.mainHandItem
        val state = ItemMarketState.get(server)
        val max = CobbleMarketConfig.maxItemListingsPerPlayer
        val spec by lazy { ItemRuleComponents.specOf(stack, server.registryAccess()) }
        val refusal = when {
            stack.isEmpty || BuiltInRegistries.ITEM.getKey(stack.item).toString() != p.itemId -> Component.translatable("cobblemarket.network.not_found")
            p.count !in 1..stack.count -> Component.translatable("cobblemarket.market.bad_count")
            p.price <= 0 -> Component.translatable("cobblemarket.market.bad_price")
            max > 0 && state.getActiveListings().count { it.sellerUuid == player.uuid } >= max -> Component.translatable("cobblemarket.market.max_listings", max)
            else -> itemRuleRefusal(server, p.itemId, spec, p.price, currency)
        }
        if (refusal != null) return sendResult(player, false, refusal)
        val sold = stack.split(p.count)
        val now = System.currentTimeMillis()
        val listing = ItemListing(UUID.randomUUID(), player.uuid, player.name.string, p.itemId, sold.save(server.registryAccess()) as CompoundTag,
            p.count, p.price, now, now + CobbleMarketConfig.listingDurationDays * DAY_MS, ListingStatus.ACTIVE, null, currency)
        state.addListing(listing)
        recordMarketTrade(server, TransactionType.ADD, player.uuid, player.name.string, null, "", currency, p.price.toLong(), null, listing.nbt, p.count)
        PersistHelper.requestSave(server)
        sendResult(player, true, Component.translatable("cobblemarket.market.listed", sold.hoverName, CurrencyService.amountText(p.price, currency)))
    }

    /** Buys [count] of a listing, paid in full now (or, with a plan [planIndex], lent); what is left stays listed. The seller is paid less the fee and told. */
    private fun buy(player: ServerPlayer, listingId: UUID, count: Int, planIndex: Int) {
        val server = player.server
        val state = ItemMarketState.get(server)
        val listing = state.getListing(listingId)?.takeIf { it.status == ListingStatus.ACTIVE }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        marketRefusal(player, CobbleMarketConfig.itemMarketEnabled, listing.currency)?.let { return sendResult(player, false, it) }
        val cost = listing.price.toLong() * count
        val refusal = when {
            listing.sellerUuid == player.uuid -> Component.translatable("cobblemarket.market.own_listing")
            count !in 1..listing.quantity -> Component.translatable("cobblemarket.market.bad_count")
            else -> FinanceNetwork.payForBuy(player, listing.currency, cost, planIndex, LoanSource.ITEM_BUY)
        }
        if (refusal != null) return sendResult(player, false, refusal)
        if (count < listing.quantity) state.addListing(listing.copy(quantity = listing.quantity - count)) else state.removeListing(listing.id)
        val stack = ItemStack.parseOptional(server.registryAccess(), listing.nbt).also { it.count = count }
        val name = stack.hoverName
        // What the inventory cannot hold falls at the buyer's feet.
        if (!player.inventory.add(stack)) player.drop(stack, false)
        paySeller(server, listing.sellerUuid, listing.currency, cost, CobbleMarketConfig.itemListingFeePercent,
            CobbleMarketConfig.pointsItemListingFeePercent, MarketNoticePayload(false, itemNbt = listing.nbt, count = count)).let {
            recordMarketTrade(server, TransactionType.PURCHASE, listing.sellerUuid, listing.sellerName, player.uuid, player.name.string,
                listing.currency, cost, null, listing.nbt, count, it)
        }
        sendResult(player, true, Component.translatable("cobblemarket.market.bought", name, CurrencyService.amountText(cost, listing.currency)))
    }

    /** The seller (or, [admin], anyone) takes an active listing off the market into the seller's returns. */
    private fun cancel(player: ServerPlayer, listingId: UUID, admin: Boolean) {
        val listing = ItemMarketState.get(player.server).getListing(listingId)?.takeIf { it.status == ListingStatus.ACTIVE && (admin || it.sellerUuid == player.uuid) }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        toReturns(player.server, listing)
        recordMarketTrade(player.server, TransactionType.CANCEL, listing.sellerUuid, listing.sellerName, null, "", listing.currency,
            listing.price.toLong(), null, listing.nbt, listing.quantity)
        sendResult(player, true, Component.translatable("cobblemarket.market.cancelled"))
    }

    /** Takes [listing] off the market into its seller's returns; an online seller hears of the count. */
    fun toReturns(server: MinecraftServer, listing: ItemListing) {
        val state = ItemMarketState.get(server)
        state.removeListing(listing.id)
        state.addPendingReturn(listing.sellerUuid, listing.copy(status = ListingStatus.CANCELLED, expiresAt = System.currentTimeMillis()))
        PersistHelper.requestSave(server)
        server.playerList.getPlayer(listing.sellerUuid)?.let { sendPendingReturns(it, server, false) }
    }

    /** Puts the player's item returns in the inventory; what does not fit stays waiting, or with [dropOverflow] falls at their feet. */
    private fun claimReturns(player: ServerPlayer, dropOverflow: Boolean) {
        val state = ItemMarketState.get(player.server)
        val ids = state.getPendingReturns(player.uuid).map { it.id }.toSet()
        if (ids.isEmpty()) return sendResult(player, false, Component.translatable("cobblemarket.market.no_returns"))
        state.claimReturnsByIds(player, ids)
        if (dropOverflow) for (left in state.getPendingReturns(player.uuid).filter { it.id in ids }) {
            player.drop(ItemStack.parseOptional(player.server.registryAccess(), left.nbt).also { it.count = left.quantity }, false)
            state.removePendingReturn(player.uuid, left.id)
        }
        val done = ids.size - state.getPendingReturns(player.uuid).count { it.id in ids }
        PersistHelper.requestSave(player.server)
        sendPendingReturns(player, player.server, true)
        sendResult(player, done > 0, Component.translatable(if (done > 0) "cobblemarket.market.returns_claimed" else "cobblemarket.market.no_room", done))
    }
}

/** Why the item [itemId] with rule spec [spec] may not be traded at [price] (per item) in [currency]: it is blacklisted or outside its price limit; null when it may. */
fun itemRuleRefusal(server: MinecraftServer, itemId: String, spec: CompoundTag?, price: Int, currency: MarketCurrency): Component? =
    if (ItemBlacklistState.get(server).all.any { it.matches(itemId, spec) }) Component.translatable("cobblemarket.item_blacklist.blocked")
    else ItemPriceLimitState.get(server).boundsFor(itemId, spec, currency.name)?.let { priceOutOfBounds(price, it) }
