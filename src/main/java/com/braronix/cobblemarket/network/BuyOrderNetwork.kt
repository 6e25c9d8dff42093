/*
 * Serves buy orders. Client packets registered in register land in handlers that read and write
 * BuyOrderState, move currency through CurrencyService and ask PersistHelper to save. Placing an
 * order takes maxPrice times totalCount plus a fee from the buyer. Sellers then hand in goods,
 * which sit on the order as PendingDelivery entries until the buyer accepts or rejects them.
 * Accepting pays the seller the delivery's price and refunds the gap up to maxPrice. Cancelling or
 * expiring runs close, which refunds maxPrice for each unit still wanted and returns waiting
 * goods. Clients see orders only through buyOrderToEntry snapshots.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.market.BuyOrder
import com.braronix.cobblemarket.market.BuyOrderState
import com.braronix.cobblemarket.market.BuyOrderType
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.market.OfflineMessageState
import com.braronix.cobblemarket.market.PendingDelivery
import com.braronix.cobblemarket.market.PriceBounds
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PokemonDynamax
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TypeTextColors
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/**
 * 把 BuyOrder 转成只含必要字段的客户端可渲染格式。
 * @param server 用于 OT 条目查名字。
 */
fun buyOrderToEntry(o: BuyOrder, server: MinecraftServer): BuyOrderEntry {
    // Only the first waiting delivery is shown, and with none, pendingPokemon is null. The other
    // deliveries stay on the order and appear once earlier ones are accepted or rejected.
    val pd = o.pendingDeliveries.firstOrNull()
    val pe: BuyOrderPendingEntry? = pd?.let { p ->
        val gmax = PokemonDynamax.fromNbt(p.pokemonNbt)
        // The extraData sum keeps the stored keys, but on a clash the right-hand map wins. So the
        // stored "moves" string is replaced by the value MoveText.resolve builds from it and the
        // NBT.
        BuyOrderPendingEntry(
            id = p.id,
            sellerName = p.sellerName,
            price = p.price,
            speciesKey = p.extraData["speciesKey"],
            level = p.level,
            shiny = p.shiny,
            // 在原 extraData 上追加招式、极巨化、OT、非法标记与昵称词条。
            extraData = p.extraData + mapOf(
                "moves" to MoveText.resolve(p.extraData["moves"], p.pokemonNbt),
                "gmaxFactor" to gmax.gmaxFactor.toString(),
                "dmaxLevel" to gmax.dmaxLevel.toString(),
                "ot" to PokemonOT.fromNbt(p.pokemonNbt, server),
                // 非法宝可梦标记。
                "illegal" to PokemonTags.hasInNbt(p.pokemonNbt, "cobblemarket:illegal").toString(),
                // 昵称(空串=没昵称)。
                "nickname" to (PokemonNickname.fromNbt(p.pokemonNbt) ?: "")
            ),
            count = p.count,
            itemNbt = p.itemNbt
        )
    }
    // The order's IV fields are passed as minimums, and the names do not line up one to one:
    // ivSpDef goes to ivSpdMin and ivSpd goes to ivSpeMin. Both type keys come from the species
    // id, with the flag picking primary or secondary. Enums travel as their names.
    return BuyOrderEntry(
        id = o.id,
        type = o.type.name,
        buyerUuid = o.buyerUuid,
        buyerName = o.buyerName,
        speciesId = o.speciesId,
        speciesKey = o.speciesKey,
        primaryType = TypeTextColors.typeKeyOf(o.speciesId, true),
        secondaryType = TypeTextColors.typeKeyOf(o.speciesId, false),
        shinyFilter = o.shinyFilter,
        hiddenAbilityFilter = o.htFilter,
        ivHpMin = o.ivHp, ivAtkMin = o.ivAtk, ivDefMin = o.ivDef,
        ivSpaMin = o.ivSpAtk, ivSpdMin = o.ivSpDef, ivSpeMin = o.ivSpd,
        aspects = o.aspects,
        abilityRequirement = o.abilityKey,
        natureRequirement = o.natureKey,
        requiredItemId = o.itemId,
        requiredItemComponents = o.itemComponentsSpec,
        totalCount = o.totalCount,
        remainingCount = o.remainingCount,
        minPrice = o.minPrice,
        maxPrice = o.maxPrice,
        rawNote = o.note,
        createdAt = o.createdAt,
        expiresAt = o.expiresAt,
        pendingPokemon = pe,
        currency = o.currency.name
    )
}

/**
 * The buy orders on the server: the open orders of a currency; orders for a Pokémon or items, for which the buyer's
 * price times the count plus the fee is held; deliveries matching an order, which wait for the buyer to accept
 * (the seller paid) or reject (the goods back); cancels with a refund of what is still held, and expiry each second.
 */
object BuyOrderNetwork {
    /**
     * One day in milliseconds. Expiry is now plus buyOrderExpiryDays times this, so 7 days put it
     * 604,800,000 ms after creation.
     */
    private const val DAY_MS = 86_400_000L

    /**
     * Must run before any of these packets arrive. The two server-to-client types are declared
     * first, then each client packet gets a handler that runs with the sending player.
     */
    fun register() {
        registerS2CType(BuyOrderListDataPayload.ID, BuyOrderListDataPayload.CODEC)
        registerS2CType(BuyOrderEventPayload.ID, BuyOrderEventPayload.CODEC)
        registerC2S(RequestBuyOrderListPayload.ID, RequestBuyOrderListPayload.CODEC) { p, player ->
            val orders = BuyOrderState.get(player.server).getOpenOrders(MarketCurrency.fromStored(p.currency))
            sendToPlayer(player, BuyOrderListDataPayload(orders.map { buyOrderToEntry(it, player.server) }))
        }
        registerC2S(CreatePokemonBuyOrderPayload.ID, CreatePokemonBuyOrderPayload.CODEC) { p, player -> createPokemon(player, p) }
        registerC2S(CreateItemBuyOrderPayload.ID, CreateItemBuyOrderPayload.CODEC) { p, player -> createItem(player, p) }
        registerC2S(CancelBuyOrderPayload.ID, CancelBuyOrderPayload.CODEC) { p, player -> cancel(player, p.orderId, false) }
        // Without the BUY_ORDER permission the packet is dropped with no reply. With it, cancel
        // skips the owner check.
        registerC2S(ForceCancelBuyOrderPayload.ID, ForceCancelBuyOrderPayload.CODEC) { p, player ->
            if (MarketPermissions.has(player, MarketPermissions.BUY_ORDER)) cancel(player, p.orderId, true)
        }
        registerC2S(DeliverPokemonBuyOrderPayload.ID, DeliverPokemonBuyOrderPayload.CODEC) { p, player -> deliverPokemon(player, p) }
        registerC2S(DeliverItemBuyOrderPayload.ID, DeliverItemBuyOrderPayload.CODEC) { p, player -> deliverItems(player, p) }
        registerC2S(AcceptPendingDeliverPayload.ID, AcceptPendingDeliverPayload.CODEC) { p, player -> accept(player, p.orderId, p.deliveryId) }
        registerC2S(RejectPendingDeliverPayload.ID, RejectPendingDeliverPayload.CODEC) { p, player -> reject(player, p) }
    }

    /**
     * Pokémon orders always want one. The species text must resolve by name or id to a
     * ResourceLocation and then to a known species, and any miss gives not_found.
     */
    private fun createPokemon(player: ServerPlayer, p: CreatePokemonBuyOrderPayload) {
        val currency = MarketCurrency.fromStored(p.currency)
        // marketRefusal gets the global and Pokémon switches combined. A non-null reason is sent
        // back and nothing else happens.
        marketRefusal(player, CobbleMarketConfig.buyOrderEnabled && CobbleMarketConfig.buyOrderPokemonEnabled, currency)?.let { return sendResult(player, false, it) }
        val species = SpeciesText.resolveByNameOrId(p.speciesId)?.let(ResourceLocation::tryParse)?.let(PokemonSpecies::getByIdentifier)
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        val now = System.currentTimeMillis()
        // The translated species name only labels the success message. The order stores the
        // species id and translation key, the payload's filters and a totalCount of 1.
        place(player, species.translatedName, BuyOrder(UUID.randomUUID(), BuyOrderType.POKEMON, player.uuid, player.name.string, 1,
            now + CobbleMarketConfig.buyOrderExpiryDays * DAY_MS, currency, species.resourceIdentifier.toString(), p.aspects, p.shinyFilter,
            speciesKey = species.translationKey, htFilter = p.htFilter, ivHp = p.ivHp, ivAtk = p.ivAtk, ivDef = p.ivDef, ivSpAtk = p.ivSpAtk,
            ivSpDef = p.ivSpDef, ivSpd = p.ivSpd, abilityKey = p.abilityKey, natureKey = p.natureKey, minPrice = p.minPrice,
            maxPrice = p.maxPrice, note = p.note, createdAt = now))
    }

    /** An order for the item named, or with [CreateItemBuyOrderPayload.useHeldItem] for the held item as it is (its components). */
    private fun createItem(player: ServerPlayer, p: CreateItemBuyOrderPayload) {
        val currency = MarketCurrency.fromStored(p.currency)
        marketRefusal(player, CobbleMarketConfig.buyOrderEnabled && CobbleMarketConfig.buyOrderItemEnabled, currency)?.let { return sendResult(player, false, it) }
        // With useHeldItem, the id and spec come from heldItemRule, and a null from it ends the
        // handler here with no reply from this method. Otherwise the typed id's components spec is
        // passed through sanitizeFullSpec against the server's registries.
        val (itemId, spec) = if (p.useHeldItem) heldItemRule(player) ?: return
            else p.itemId to ItemRuleComponents.sanitizeFullSpec(p.itemId, p.componentsSpec, player.server.registryAccess())
        // The id must parse and name a registered item. The ItemStack built from it is used only
        // for its display name.
        val item = ResourceLocation.tryParse(itemId)?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        val now = System.currentTimeMillis()
        place(player, ItemStack(item).hoverName, BuyOrder(UUID.randomUUID(), BuyOrderType.ITEM, player.uuid, player.name.string, p.totalCount,
            now + CobbleMarketConfig.buyOrderExpiryDays * DAY_MS, currency, itemId = itemId, itemComponentsSpec = spec, minPrice = p.minPrice,
            maxPrice = p.maxPrice, note = p.note, createdAt = now))
    }

    /** Places [order] once its prices and count hold, the buyer is under the maximum, and its price times the count plus the fee is taken. */
    private fun place(player: ServerPlayer, name: Component, order: BuyOrder) {
        val state = BuyOrderState.get(player.server)
        val max = CobbleMarketConfig.maxBuyOrdersPerPlayer
        // The hold uses maxPrice, the most the buyer could pay per unit, widened to Long before
        // multiplying. Example: maxPrice 500, count 4 and a 5 percent fee give 2000 plus 100, so
        // 2100 is taken.
        val price = order.maxPrice.toLong() * order.totalCount
        // Points orders use their own fee percent; every other currency uses buyOrderFeePercent.
        val percent = if (order.currency == MarketCurrency.POINTS) CobbleMarketConfig.pointsBuyOrderFeePercent else CobbleMarketConfig.buyOrderFeePercent
        val held = price + (price * percent / 100).toLong()
        // The when branches run in order and stop at the first hit, so currency is taken only
        // after the price, count and order-limit checks all pass. minPrice must lie in 0..maxPrice
        // with maxPrice above 0. A maximum of 0 or less means no limit, and the limit counts only
        // the buyer's orders that still want something.
        val refusal = when {
            order.maxPrice <= 0 || order.minPrice !in 0..order.maxPrice -> Component.translatable("cobblemarket.market.bad_price")
            order.totalCount <= 0 -> Component.translatable("cobblemarket.market.bad_count")
            max > 0 && state.allOrders.count { it.buyerUuid == player.uuid && it.remainingCount > 0 } >= max ->
                Component.translatable("cobblemarket.buy_order.max_orders", max)
            // A failed remove leaves the order unplaced and reports the full held amount as what
            // was needed.
            !CurrencyService.remove(player, order.currency, held) -> Component.translatable("cobblemarket.market.not_enough", CurrencyService.amountText(held, order.currency))
            else -> null
        }
        if (refusal != null) return sendResult(player, false, refusal)
        // The order is stored only after payment has succeeded, and then a save is requested.
        state.addOrder(order)
        PersistHelper.requestSave(player.server)
        sendResult(player, true, Component.translatable("cobblemarket.buy_order.created", name, CurrencyService.amountText(held, order.currency)))
    }

    /** The open order [id] of [type] that [player] may deliver to, or the refusal; with the market's and the ban's checks. */
    private fun orderFor(player: ServerPlayer, id: UUID, type: BuyOrderType, partEnabled: Boolean): Pair<BuyOrder?, Component?> {
        // An order counts as open only when it has the requested type, still wants something and
        // expiresAt is after now. This is the opposite of the test in expireOrders.
        val now = System.currentTimeMillis()
        val order = BuyOrderState.get(player.server).getOrder(id)?.takeIf { it.type == type && it.remainingCount > 0 && it.expiresAt > now }
            ?: return null to Component.translatable("cobblemarket.network.not_found")
        // The market refusal is checked first. Only when there is none is the buyer's own order
        // refused, so no one can fill their own order. A non-null refusal may come paired with a
        // found order.
        val refusal = marketRefusal(player, CobbleMarketConfig.buyOrderEnabled && partEnabled, order.currency)
            ?: if (order.buyerUuid == player.uuid) Component.translatable("cobblemarket.market.own_listing") else null
        return order to refusal
    }

    /** Why [count] at [price] each may not go to [order]: more than it still wants, or a price outside its range. */
    private fun termsRefusal(order: BuyOrder, price: Int, count: Int): Component? =
        if (count !in 1..order.remainingCount) Component.translatable("cobblemarket.market.bad_count")
        else priceOutOfBounds(price, PriceBounds(order.minPrice, order.maxPrice))

    /** Hands in a party or PC Pokémon that matches the order and passes the market's rules at the price asked. */
    private fun deliverPokemon(player: ServerPlayer, p: DeliverPokemonBuyOrderPayload) {
        val server = player.server
        val (order, refused) = orderFor(player, p.orderId, BuyOrderType.POKEMON, CobbleMarketConfig.buyOrderPokemonEnabled)
        // When order is null, the refusal is always not_found, so the !! holds on both branches.
        if (order == null || refused != null) return sendResult(player, false, refused!!)
        val party = Cobblemon.storage.getParty(player)
        val pc = Cobblemon.storage.getPC(player)
        // The Pokémon is looked up by UUID in the party first and then in the PC.
        val pokemon = party.firstOrNull { it.uuid == p.pokemonUuid } ?: pc.firstOrNull { it.uuid == p.pokemonUuid }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        // The checks run in this order: a count of 1 within remainingCount and the price inside
        // the order's range, then the order's own match, then the market's Pokémon rules at that
        // price and currency.
        val refusal = termsRefusal(order, p.price, 1)
            ?: if (!order.matches(pokemon)) Component.translatable("cobblemarket.buy_order.no_match") else pokemonRuleRefusal(server, pokemon, p.price, order.currency)
        if (refusal != null) return sendResult(player, false, refusal)
        // remove reports whether the party held the Pokémon, and only if not is the PC tried, so
        // it leaves the store it was found in.
        if (!party.remove(pokemon)) pc.remove(pokemon)
        // The delivery keeps the species id, the translation key and the comma-joined aspects as
        // text, plus the full NBT that is later passed to handOver.
        deliver(player, order, PendingDelivery(UUID.randomUUID(), player.uuid, player.name.string, p.price, pokemon.level, pokemon.shiny,
            mapOf("speciesId" to pokemon.species.resourceIdentifier.toString(), "speciesKey" to pokemon.species.translationKey,
                "aspects" to pokemon.aspects.joinToString(",")), pokemon.saveToNBT(server.registryAccess())))
    }

    /**
     * Hands in [DeliverItemBuyOrderPayload.count] of the order's item with the components [DeliverItemBuyOrderPayload.variantNbt],
     * taken from the inventory; the variant must be the order's when it names components, and pass the market's rules.
     */
    private fun deliverItems(player: ServerPlayer, p: DeliverItemBuyOrderPayload) {
        val server = player.server
        val registries = server.registryAccess()
        val (order, refused) = orderFor(player, p.orderId, BuyOrderType.ITEM, CobbleMarketConfig.buyOrderItemEnabled)
        if (order == null || refused != null) return sendResult(player, false, refused!!)
        // The client's variant is cleaned against the order's item before use. Each inventory
        // stack's specOf result is compared with it, so only stacks of that item with exactly
        // those components count.
        val variant = ItemRuleComponents.sanitizeFullSpec(order.itemId, p.variantNbt, registries)
        // These are the live inventory stacks, so shrinking them below takes the items from the
        // player.
        val stacks = player.inventory.items.filter {
            !it.isEmpty && BuiltInRegistries.ITEM.getKey(it.item).toString() == order.itemId && ItemRuleComponents.specOf(it, registries) == variant
        }
        val refusal = termsRefusal(order, p.price, p.count) ?: when {
            // An order that names components takes only that variant. An order with a null spec
            // takes any variant of the item.
            order.itemComponentsSpec != null && variant != order.itemComponentsSpec -> Component.translatable("cobblemarket.buy_order.no_match")
            // Example: stacks of 6 and 8 cover a count of 10, while stacks of 5 and 4 would not.
            stacks.sumOf { it.count } < p.count -> Component.translatable("cobblemarket.market.bad_count")
            else -> itemRuleRefusal(server, order.itemId, variant, p.price, order.currency)
        }
        if (refusal != null) return sendResult(player, false, refusal)
        // The handed stack is copied before the loop, since the loop may empty the first stack.
        // The list cannot be empty here, because the stacks hold at least count, which is at least
        // 1.
        val handed = stacks.first().copyWithCount(p.count)
        var left = p.count
        // Each stack gives up as much as is still owed. With count 10 and stacks of 6 and 8, the
        // first drops to 0, the second drops to 4, and any later stacks give 0.
        for (stack in stacks) minOf(left, stack.count).let { stack.shrink(it); left -= it }
        // Item deliveries carry no Pokémon data; the stack, with its count and components, is
        // saved as NBT.
        deliver(player, order, PendingDelivery(UUID.randomUUID(), player.uuid, player.name.string, p.price, count = p.count,
            itemNbt = handed.save(registries) as CompoundTag))
    }

    /** Puts [delivery] beside the order, to wait for the buyer, who hears of it when online. */
    private fun deliver(player: ServerPlayer, order: BuyOrder, delivery: PendingDelivery) {
        val server = player.server
        // The order is replaced by a copy with the delivery appended, and the copy is written back
        // through addOrder.
        val updated = order.copy(pendingDeliveries = order.pendingDeliveries + delivery)
        BuyOrderState.get(server).addOrder(updated)
        PersistHelper.requestSave(server)
        sendResult(player, true, Component.translatable("cobblemarket.buy_order.delivered"))
        // An offline buyer gets no event here, and the delivery stays stored on the order.
        server.playerList.getPlayer(order.buyerUuid)?.let { sendToPlayer(it, BuyOrderEventPayload("delivery", buyOrderToEntry(updated, server))) }
    }

    /** The buyer's order [orderId] with its delivery [deliveryId]; null when either is not there. */
    private fun pending(player: ServerPlayer, orderId: UUID, deliveryId: UUID): Pair<BuyOrder, PendingDelivery>? {
        // Only the order's buyer gets a match, so anyone else gets not_found for that order.
        val order = BuyOrderState.get(player.server).getOrder(orderId)?.takeIf { it.buyerUuid == player.uuid } ?: return null
        return order.pendingDeliveries.firstOrNull { it.id == deliveryId }?.let { order to it }
    }

    /**
     * The buyer takes a delivery: the goods come to them (or their returns), the seller is paid the delivery's price for
     * each, and what was held above that price comes back. An order that wants no more closes.
     */
    private fun accept(player: ServerPlayer, orderId: UUID, deliveryId: UUID) {
        val server = player.server
        val (order, delivery) = pending(player, orderId, deliveryId) ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        // A delivery larger than what the order still wants is refused and left waiting.
        if (delivery.count > order.remainingCount) return sendResult(player, false, Component.translatable("cobblemarket.market.bad_count"))
        // The order is written back with its count lowered and the delivery removed before any
        // goods or money move.
        val rest = order.copy(remainingCount = order.remainingCount - delivery.count, pendingDeliveries = order.pendingDeliveries - delivery)
        BuyOrderState.get(server).addOrder(rest)
        // The true flag sends the goods to the buyer, keyed by the delivery id.
        handOver(server, player.uuid, true, delivery.id, delivery.pokemonNbt, delivery.itemNbt, delivery.count, order.currency)
        // The seller gets the asked price for each unit, and the buyer gets back what was held
        // above it. Example: maxPrice 100, price 80 and count 3 give paid = 240, and 300 minus 240
        // = 60 returns to the buyer. The fee taken when the order was placed is not part of this.
        val paid = delivery.price.toLong() * delivery.count
        CurrencyService.creditSeller(server, player.uuid, order.currency, order.maxPrice.toLong() * delivery.count - paid)
        // paySeller's result becomes recordMarketTrade's last argument, so the trade is logged
        // with what the payment returned.
        paySeller(server, delivery.sellerUuid, order.currency, paid, 0.0, 0.0,
            soldNotice(MarketNetwork.buildListingEntry(delivery, order.currency, server), delivery.itemNbt, delivery.count, false)).let {
            recordMarketTrade(server, TransactionType.PURCHASE, delivery.sellerUuid, delivery.sellerName, player.uuid, player.name.string,
                order.currency, paid, delivery.pokemonNbt, delivery.itemNbt, delivery.count, it)
        }
        // A filled order closes. Its remainingCount is 0, so close refunds nothing and only
        // returns any other waiting deliveries to their sellers.
        if (rest.remainingCount == 0) close(server, rest)
        sendResult(player, true, Component.translatable("cobblemarket.buy_order.accepted", CurrencyService.amountText(paid, order.currency)))
    }

    /** The buyer turns a delivery down: the goods go back to the seller's returns and the seller is told the reason. */
    private fun reject(player: ServerPlayer, p: RejectPendingDeliverPayload) {
        val server = player.server
        val (order, delivery) = pending(player, p.orderId, p.deliveryId) ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        // remainingCount is unchanged, so the order stays open for other sellers.
        BuyOrderState.get(server).addOrder(order.copy(pendingDeliveries = order.pendingDeliveries - delivery))
        // The false flag sends the goods back to the seller.
        handOver(server, delivery.sellerUuid, false, delivery.id, delivery.pokemonNbt, delivery.itemNbt, delivery.count, order.currency)
        // The seller is told through OfflineMessageState, with the buyer's name and the reason
        // from the packet.
        OfflineMessageState.notify(server, delivery.sellerUuid, Component.translatable("cobblemarket.buy_order.rejected", player.name.string, p.reason))
        sendResult(player, true, Component.translatable("cobblemarket.buy_order.delivery_rejected"))
    }

    /** The buyer (or, [admin], anyone) closes an order. */
    private fun cancel(player: ServerPlayer, orderId: UUID, admin: Boolean) {
        // With admin, the owner check is skipped, so any order id that is found can be closed.
        val order = BuyOrderState.get(player.server).getOrder(orderId)?.takeIf { admin || it.buyerUuid == player.uuid }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        close(player.server, order)
        sendResult(player, true, Component.translatable("cobblemarket.buy_order.cancelled"))
    }

    /** Each second: orders past their days close. */
    fun expireOrders(server: MinecraftServer) {
        // Runs only on every 20th tick, which is once a second at the normal tick rate.
        if (server.tickCount % 20 != 0) return
        val now = System.currentTimeMillis()
        // filter builds a new list first, so close can remove orders from the state while this
        // loop runs.
        BuyOrderState.get(server).allOrders.filter { it.expiresAt <= now }.forEach { close(server, it) }
    }

    /** Takes [order] away: the price still held for what it wants goes back to the buyer, waiting deliveries to their sellers' returns. */
    private fun close(server: MinecraftServer, order: BuyOrder) {
        // The order is removed first, then the buyer is credited maxPrice for each unit still
        // wanted. Example: maxPrice 50 with 3 left returns 150, and the fee is not returned.
        BuyOrderState.get(server).removeOrder(order.id)
        CurrencyService.creditSeller(server, order.buyerUuid, order.currency, order.maxPrice.toLong() * order.remainingCount)
        // Every waiting delivery goes back to its own seller, not to the buyer.
        order.pendingDeliveries.forEach { handOver(server, it.sellerUuid, false, it.id, it.pokemonNbt, it.itemNbt, it.count, order.currency) }
        PersistHelper.requestSave(server)
    }
}
