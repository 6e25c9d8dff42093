/*
 * Runs the auction house between clients and the server: it lists auctions, opens auctions of
 * Pokémon or item stacks, takes bids, settles ended auctions and lets an admin cancel one. Each
 * create or bid request runs the market gate, then the terms and rule checks. Only after every
 * check passes are the goods or the bid's coins taken from the player. The changed AuctionListing
 * then goes to AuctionState, a save is requested and the players in the shared watchers set are
 * told. Every second, tick sends warning knocks and settles ended auctions. finish and handOver
 * move the goods, and paySeller with recordMarketTrade passes on the winning bid that was held
 * when it was placed.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.AuctionType
import com.braronix.cobblemarket.market.ItemListing
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.market.ListingStatus
import com.braronix.cobblemarket.market.MarketListing
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PokemonDynamax
import com.braronix.cobblemarket.util.PokemonLoader
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonSize
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.PokemonTera
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/**
 * Builds the client view of an auction. For a Pokémon the label prefers the speciesKey that
 * summaryOf stored, and the extra data is filled from the saved Pokémon NBT. Stats are added only
 * when the hover chart is enabled. bidCount counts the entries of bids, which gets one uuid for
 * each accepted bid, so a player who bids twice counts twice.
 */
fun auctionToEntry(listing: AuctionListing, server: MinecraftServer): AuctionEntry {
    val poke = listing.type == AuctionType.POKEMON
    val speciesLabel = if (poke) (listing.extraData["speciesKey"] as String? ?: listing.species) else listing.species
    val stats = if (poke && CobbleMarketConfig.hoverStatsChart)
        // The stats are cached by listing id, so each entry for the same auction reads the same
        // cache slot.
        MarketNetwork.cachedStats(listing.id, listing.pokemonNbt, server) else null
    // This is only read for Pokémon, and the !! below sits inside the same poke branch.
    val dyn = if (poke) PokemonDynamax.fromNbt(listing.pokemonNbt) else null
    // With Map plus map, the right-hand value wins for a duplicate key. A stored "moves" or
    // "teraType" is therefore replaced by the resolved value, and the stored value is passed to
    // resolve as its input.
    val extraData = if (poke) listing.extraData + mapOf(
        "size" to PokemonSize.fromNbt(listing.pokemonNbt),
        "moves" to MoveText.resolve(listing.extraData["moves"] as String?, listing.pokemonNbt),
        "teraType" to PokemonTera.resolve(listing.extraData["teraType"] as String?, listing.pokemonNbt),
        "gmaxFactor" to dyn!!.gmaxFactor.toString(),
        "dmaxLevel" to dyn.dmaxLevel.toString(),
        "ot" to PokemonOT.fromNbt(listing.pokemonNbt, server),
        "illegal" to PokemonTags.hasInNbt(listing.pokemonNbt, "cobblemarket:illegal").toString(),
        "nickname" to (PokemonNickname.fromNbt(listing.pokemonNbt) ?: "")
    ) + (stats?.let {
        // Stat array order: HP, Atk, Def, Spe, SpDef, SpAtk
        mapOf(
            "statsHp" to it[0].toString(),
            "statsAtk" to it[1].toString(),
            "statsDef" to it[2].toString(),
            "statsSpe" to it[3].toString(),
            "statsSpDef" to it[4].toString(),
            "statsSpAtk" to it[5].toString()
        )
    } ?: emptyMap()) else listing.extraData
    // The item NBT and display NBT are sent only for item auctions and are null for Pokémon.
    return AuctionEntry(
        id = listing.id,
        type = listing.type.name,
        sellerUuid = listing.sellerUuid,
        sellerName = listing.sellerName,
        speciesLabel = speciesLabel,
        level = listing.level,
        shiny = listing.shiny,
        count = listing.count,
        extraData = extraData,
        startingPrice = listing.startingPrice,
        minIncrement = listing.minIncrement,
        currentPrice = listing.currentPrice,
        currentBidderUuid = listing.currentBidderUuid,
        currentBidderName = listing.currentBidderName,
        bidCount = listing.bids.size,
        endsAt = listing.endsAt,
        createdAt = listing.createdAt,
        itemNbt = if (listing.type == AuctionType.ITEM) listing.itemNbt else null,
        currency = listing.currency.name,
        displayNbt = if (listing.type == AuctionType.ITEM) listing.displayNbt else null
    )
}

/**
 * The auctions on the server: the list (whoever asked for it hears each change until they leave), the durations,
 * auctions of a party or PC Pokémon or of the held stack, bids (each held until the auction ends, the outbid bidder
 * refunded), the settling each second and the admin's cancel.
 */
object AuctionNetwork {
    /**
     * The duration options in the config are in minutes, and this turns them into the millisecond
     * times that endsAt compares against.
     */
    private const val MINUTE_MS = 60_000L
    /** In an auction's last seconds its seller and bidders hear a knock each second. */
    private const val WARN_SECONDS = 3

    /**
     * Holds the uuids of players who asked for the list. It is a set, so asking again adds
     * nothing, and players who are offline are skipped by tellWatchers when getPlayer finds
     * nothing.
     */
    private val watchers = HashSet<UUID>()

    fun register() {
        registerS2CType(AuctionListDataPayload.ID, AuctionListDataPayload.CODEC)
        registerS2CType(AuctionDurationsPayload.ID, AuctionDurationsPayload.CODEC)
        registerS2CType(AuctionEventPayload.ID, AuctionEventPayload.CODEC)
        registerS2CType(AuctionWarnSoundPayload.ID, AuctionWarnSoundPayload.CODEC)
        registerS2CType(AuctionSettleSoundPayload.ID, AuctionSettleSoundPayload.CODEC)
        // Each request adds the asker to the watchers. A null currency from fromRequest means no
        // filter, so every active auction is sent.
        registerC2S(RequestAuctionListPayload.ID, RequestAuctionListPayload.CODEC) { p, player ->
            watchers += player.uuid
            val currency = MarketCurrency.fromRequest(p.currency)
            val auctions = AuctionState.get(player.server).activeAuctions.filter { currency == null || it.currency == currency }
            sendToPlayer(player, AuctionListDataPayload(auctions.map { auctionToEntry(it, player.server) }))
        }
        registerC2S(RequestAuctionDurationsPayload.ID, RequestAuctionDurationsPayload.CODEC) { _, player ->
            sendToPlayer(player, AuctionDurationsPayload(CobbleMarketConfig.auctionDurationOptions, CobbleMarketConfig.auctionMinBidIncrement))
        }
        registerC2S(CreatePokemonAuctionPayload.ID, CreatePokemonAuctionPayload.CODEC) { p, player -> createPokemon(player, p) }
        registerC2S(CreateItemAuctionPayload.ID, CreateItemAuctionPayload.CODEC) { p, player -> createItem(player, p) }
        registerC2S(PlaceBidPayload.ID, PlaceBidPayload.CODEC) { p, player -> bid(player, p) }
        // Without the auction permission the request is dropped and no result is sent. Otherwise
        // the current bidder gets back the amount held from them, and finish runs with no winner,
        // so the goods go into the seller's returns.
        registerC2S(ForceCancelAuctionPayload.ID, ForceCancelAuctionPayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, MarketPermissions.AUCTION)) return@registerC2S
            val auction = AuctionState.get(player.server).getAuction(p.auctionId)
                ?: return@registerC2S sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
            auction.currentBidderUuid?.let { CurrencyService.creditSeller(player.server, it, auction.currency, auction.currentPrice.toLong()) }
            finish(player.server, auction, null)
            sendResult(player, true, Component.translatable("cobblemarket.auction.cancelled"))
        }
    }

    /**
     * Without this the watchers set would keep the uuids of players who left. They would not be
     * messaged, because getPlayer finds no online player for them.
     */
    fun onPlayerDisconnect(player: ServerPlayer) {
        watchers -= player.uuid
    }

    /** Auctions a Pokémon of the player's party or PC, with the rule and ban checks of a listing. */
    private fun createPokemon(player: ServerPlayer, p: CreatePokemonAuctionPayload) {
        val server = player.server
        val currency = MarketCurrency.fromStored(p.currency)
        // This returns at the first refusal, before the Pokémon is even looked up.
        marketRefusal(player, CobbleMarketConfig.auctionEnabled && CobbleMarketConfig.auctionPokemonEnabled, currency)?.let { return sendResult(player, false, it) }
        val party = Cobblemon.storage.getParty(player)
        val pc = Cobblemon.storage.getPC(player)
        // The party is searched first and the PC second, so a uuid found in the party is never
        // looked for in the PC.
        val pokemon = party.firstOrNull { it.uuid == p.pokemonUuid } ?: pc.firstOrNull { it.uuid == p.pokemonUuid }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        // The terms are checked before the Pokémon rules, and with the elvis operator only the
        // first refusal found is reported.
        val refusal = termsRefusal(player, p.startingPrice, p.minIncrement, p.durationIndex) ?: pokemonRuleRefusal(server, pokemon, p.startingPrice, currency)
        if (refusal != null) return sendResult(player, false, refusal)
        // The Pokémon is taken from the party if it is there, else from the PC. This happens only
        // after every check passed, so a refused request leaves it where it was.
        if (!party.remove(pokemon)) pc.remove(pokemon)
        val now = System.currentTimeMillis()
        // The Pokémon is saved to NBT after it was removed. summaryOf supplies the speciesKey that
        // auctionToEntry later uses as the label.
        open(player, AuctionListing(UUID.randomUUID(), AuctionType.POKEMON, player.uuid, player.name.string, pokemon.species.name, pokemon.shiny,
            endsAt(now, p.durationIndex), pokemon.saveToNBT(server.registryAccess()), summaryOf(pokemon), startingPrice = p.startingPrice,
            minIncrement = p.minIncrement, currency = currency, level = pokemon.level, createdAt = now), pokemon.species.translatedName)
    }

    /** Auctions [CreateItemAuctionPayload.count] of the held stack (or of inventory slot [CreateItemAuctionPayload.slot]); the rules read the starting price per item. */
    private fun createItem(player: ServerPlayer, p: CreateItemAuctionPayload) {
        val server = player.server
        val currency = MarketCurrency.fromStored(p.currency)
        marketRefusal(player, CobbleMarketConfig.auctionEnabled && CobbleMarketConfig.auctionItemEnabled, currency)?.let { return sendResult(player, false, it) }
        // A slot outside the main inventory, such as a negative one, falls back to the main-hand
        // stack.
        val stack = if (p.slot in player.inventory.items.indices) player.inventory.items[p.slot] else player.mainHandItem
        // The item id must match what the stack holds now. The rules are given the price per item
        // by integer division: a starting price of 100 for 3 items gives 33.
        val refusal = when {
            stack.isEmpty || BuiltInRegistries.ITEM.getKey(stack.item).toString() != p.itemId -> Component.translatable("cobblemarket.network.not_found")
            // The count must be between 1 and the stack size, which also rules out a zero count
            // before the division below.
            p.count !in 1..stack.count -> Component.translatable("cobblemarket.market.bad_count")
            else -> termsRefusal(player, p.startingPrice, p.minIncrement, p.durationIndex)
                ?: itemRuleRefusal(server, p.itemId, ItemRuleComponents.specOf(stack, server.registryAccess()), p.startingPrice / p.count, currency)
        }
        if (refusal != null) return sendResult(player, false, refusal)
        // split takes the items out of the live inventory stack and returns them as a new stack.
        // It runs only after every check passed.
        val sold = stack.split(p.count)
        val now = System.currentTimeMillis()
        // For items, the species field carries the item id and shiny is always false.
        open(player, AuctionListing(UUID.randomUUID(), AuctionType.ITEM, player.uuid, player.name.string, p.itemId, false, endsAt(now, p.durationIndex),
            itemNbt = sold.save(server.registryAccess()) as CompoundTag, count = p.count, startingPrice = p.startingPrice,
            minIncrement = p.minIncrement, currency = currency, createdAt = now), sold.hoverName)
    }

    /** Why an auction on these terms may not open: no starting price, a step under the server's minimum, no such duration, or the seller's maximum reached. */
    private fun termsRefusal(player: ServerPlayer, startingPrice: Int, minIncrement: Int, durationIndex: Int): Component? {
        // A maximum of zero or less turns the per-seller limit off.
        val max = CobbleMarketConfig.maxAuctionsPerPlayer
        // The checks run in order and the first that fails is reported. For example, a zero price
        // is reported even when the duration index is bad too.
        return when {
            startingPrice <= 0 -> Component.translatable("cobblemarket.market.bad_price")
            minIncrement < CobbleMarketConfig.auctionMinBidIncrement ->
                Component.translatable("cobblemarket.auction.min_increment", CobbleMarketConfig.auctionMinBidIncrement)
            // This range check is needed before endsAt, which indexes the options list directly.
            durationIndex !in CobbleMarketConfig.auctionDurationOptions.indices -> Component.translatable("cobblemarket.auction.bad_duration")
            // Only this seller's active auctions count toward the maximum.
            max > 0 && AuctionState.get(player.server).activeAuctions.count { it.sellerUuid == player.uuid } >= max ->
                Component.translatable("cobblemarket.auction.max_auctions", max)
            else -> null
        }
    }

    /** The end of an auction opened at [now] for the duration option [index] (minutes). */
    private fun endsAt(now: Long, index: Int) = now + CobbleMarketConfig.auctionDurationOptions[index] * MINUTE_MS

    /** What an auction keeps of its Pokémon beside the save: species id and name key, and aspects. */
    private fun summaryOf(pokemon: Pokemon): Map<String, Any> = mapOf("speciesId" to pokemon.species.resourceIdentifier.toString(),
        "speciesKey" to pokemon.species.translationKey, "aspects" to pokemon.aspects.joinToString(","))

    /**
     * The auction is stored before the seller and the watchers are told, so a list request that
     * follows already includes it.
     */
    private fun open(player: ServerPlayer, auction: AuctionListing, name: Component) {
        AuctionState.get(player.server).addAuction(auction)
        PersistHelper.requestSave(player.server)
        sendResult(player, true, Component.translatable("cobblemarket.auction.created", name, CurrencyService.amountText(auction.startingPrice, auction.currency)))
        tellWatchers(player.server, "update", auction)
    }

    /**
     * A bid of at least the starting price, then at least the current price plus the step: the amount is held from
     * the bidder and the outbid bidder refunded; a bid in the last anti-snipe seconds moves the end that far away.
     */
    private fun bid(player: ServerPlayer, p: PlaceBidPayload) {
        val server = player.server
        val state = AuctionState.get(server)
        val now = System.currentTimeMillis()
        // An auction whose end has passed but that tick has not yet settled is treated as not
        // found.
        val auction = state.getAuction(p.auctionId)?.takeIf { it.endsAt > now }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        // Each auction type has its own enabled flag on top of the general auction flag.
        val partEnabled = if (auction.type == AuctionType.POKEMON) CobbleMarketConfig.auctionPokemonEnabled else CobbleMarketConfig.auctionItemEnabled
        marketRefusal(player, CobbleMarketConfig.auctionEnabled && partEnabled, auction.currency)?.let { return sendResult(player, false, it) }
        // The first bid needs the starting price. Later bids need the current price plus the step:
        // with current 150 and step 10, the least bid is 160.
        val least = if (auction.bids.isEmpty()) auction.startingPrice else auction.currentPrice + auction.minIncrement
        // Taking the coins is the last check, so a bid refused for being the seller's own or too
        // low takes nothing from the bidder.
        val refusal = when {
            auction.sellerUuid == player.uuid -> Component.translatable("cobblemarket.market.own_listing")
            p.amount < least -> Component.translatable("cobblemarket.auction.bid_too_low", CurrencyService.amountText(least, auction.currency))
            !CurrencyService.remove(player, auction.currency, p.amount.toLong()) ->
                Component.translatable("cobblemarket.market.not_enough", CurrencyService.amountText(p.amount, auction.currency))
            else -> null
        }
        if (refusal != null) return sendResult(player, false, refusal)
        // The previous bidder gets their held amount back only after the new amount was taken. If
        // the same player raises their own bid, they get their earlier amount back.
        auction.currentBidderUuid?.let { CurrencyService.creditSeller(server, it, auction.currency, auction.currentPrice.toLong()) }
        // An anti-snipe time of 30 seconds with 10 seconds left moves the end to now plus 30
        // seconds. With 2 minutes left, maxOf keeps the old end.
        val updated = auction.copy(currentPrice = p.amount, bids = auction.bids + player.uuid, currentBidderName = player.name.string,
            endsAt = maxOf(auction.endsAt, now + CobbleMarketConfig.auctionAntiSnipeSeconds * 1000L))
        // The updated copy keeps the same id and replaces the old object for the watchers and for
        // tick.
        state.addAuction(updated)
        PersistHelper.requestSave(server)
        sendResult(player, true, Component.translatable("cobblemarket.auction.bid_placed", CurrencyService.amountText(p.amount, auction.currency)))
        tellWatchers(server, "update", updated)
    }

    /** Each second: auctions in their last seconds knock, ended ones settle. */
    fun tick(server: MinecraftServer) {
        // This runs on every 20th server tick, which is once a second at the normal rate of 20
        // ticks a second.
        if (server.tickCount % 20 != 0) return
        val state = AuctionState.get(server)
        val now = System.currentTimeMillis()
        for (auction in state.activeAuctions) {
            // This divides by 1000 and rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2, so a
            // knock with 2 seconds left is sent.
            val left = ((auction.endsAt - now + 999) / 1000).toInt()
            if (left <= WARN_SECONDS) involved(server, auction).forEach { sendToPlayer(it, AuctionWarnSoundPayload(auction.id, left)) }
        }
        // The winner's coins were taken when they bid, so settling only pays the seller. The
        // auction fee is taken from the money or points, as paySeller works it out, and the result
        // feeds the trade record.
        for (auction in state.endedAuctions) {
            val winner = auction.currentBidderUuid
            finish(server, auction, winner)
            if (winner != null) paySeller(server, auction.sellerUuid, auction.currency, auction.currentPrice.toLong(), CobbleMarketConfig.auctionFeePercent,
                CobbleMarketConfig.pointsAuctionFeePercent, soldNotice(MarketNetwork.buildListingEntry(auction, server), auction.itemNbt, auction.count, true)).let {
                recordMarketTrade(server, TransactionType.PURCHASE, auction.sellerUuid, auction.sellerName, winner, auction.currentBidderName,
                    auction.currency, auction.currentPrice.toLong(), auction.pokemonNbt, auction.itemNbt, auction.count, it)
            }
            // The local auction object still has its bids after finish, so the bidders can still
            // be reached for the settle sound.
            involved(server, auction).forEach { sendToPlayer(it, AuctionSettleSoundPayload(auction.id)) }
        }
    }

    /** Takes [auction] away: its goods go to [winner], or back to the seller's returns; the watchers hear it is gone. */
    private fun finish(server: MinecraftServer, auction: AuctionListing, winner: UUID?) {
        // The auction is removed before its goods move, so the same auction cannot be handed over
        // twice by a later tick.
        AuctionState.get(server).removeAuction(auction.id)
        // With no winner the goods go to the seller with direct false, so they wait in the
        // seller's returns even if the seller is online.
        handOver(server, winner ?: auction.sellerUuid, winner != null, auction.id, auction.pokemonNbt, auction.itemNbt, auction.count, auction.currency)
        tellWatchers(server, "remove", auction)
    }

    /** The seller and the bidders who are online. */
    private fun involved(server: MinecraftServer, auction: AuctionListing) =
        (listOf(auction.sellerUuid) + auction.bids).distinct().mapNotNull { server.playerList.getPlayer(it) }

    /**
     * The payload is built once and sent to every watcher who is online.
     */
    private fun tellWatchers(server: MinecraftServer, event: String, auction: AuctionListing) {
        val payload = AuctionEventPayload(event, auctionToEntry(auction, server))
        watchers.mapNotNull { server.playerList.getPlayer(it) }.forEach { sendToPlayer(it, payload) }
    }
}

/** The seller's notice of goods sold: the Pokémon [entry] shows, or [count] of the stack [itemNbt]. */
fun soldNotice(entry: ListingEntry?, itemNbt: CompoundTag?, count: Int, fromAuction: Boolean) =
    if (itemNbt != null) MarketNoticePayload(false, itemNbt = itemNbt, count = count, fromAuction = fromAuction)
    else MarketNoticePayload(true, entry?.speciesId ?: "", entry?.aspects ?: emptyList(), entry?.shiny ?: false, entry?.heldItemNbt ?: "",
        entry?.heldItemVisible ?: true, fromAuction = fromAuction)

/**
 * Hands [to] the goods of a trade [id]: the Pokémon saved in [pokemonNbt], or [count] of the stack saved in [itemNbt].
 * With [direct] an online player takes them into the party (or PC) or the inventory as far as there is room; the rest,
 * and all goods handed back, wait in their returns.
 */
fun handOver(server: MinecraftServer, to: UUID, direct: Boolean, id: UUID, pokemonNbt: CompoundTag?, itemNbt: CompoundTag?, count: Int, currency: MarketCurrency) {
    // A player is used only when direct is set and the recipient is online. Otherwise everything
    // goes into their returns.
    val player = server.playerList.getPlayer(to)?.takeIf { direct }
    val registries = server.registryAccess()
    val now = System.currentTimeMillis()
    if (pokemonNbt != null) {
        val pokemon = PokemonLoader.fromNbt(registries, pokemonNbt)
        // When the party refuses the Pokémon, or nobody online can take it, the code falls through
        // to a pending return.
        if (player != null && Cobblemon.storage.getParty(player).add(pokemon)) return
        // The return record has status CANCELLED and a price of zero, and it keeps the original
        // trade id.
        MarketState.get(server).addPendingReturn(to, MarketListing(id, to, "", pokemonNbt, pokemon.species.name, pokemon.level, pokemon.shiny, 0,
            now, now, ListingStatus.CANCELLED, emptyMap(), currency))
    } else if (itemNbt != null) {
        // The given count overrides the count stored in the saved stack.
        val stack = ItemStack.parseOptional(registries, itemNbt).also { it.count = count }
        // Inventory add shrinks the stack by what fit. If all of it fit, the stack is empty and
        // nothing waits in the returns.
        player?.inventory?.add(stack)
        if (stack.isEmpty) return
        // Only the part that did not fit is recorded, using stack.count, while the saved itemNbt
        // is kept as it was given.
        ItemMarketState.get(server).addPendingReturn(to, ItemListing(id, to, "", BuiltInRegistries.ITEM.getKey(stack.item).toString(), itemNbt,
            stack.count, 0, now, now, ListingStatus.CANCELLED, null, currency))
    }
    // The early returns above skip both this save and the returns notice, because nothing went
    // into the returns.
    PersistHelper.requestSave(server)
    // Any online recipient is told about their returns, including when direct was false.
    server.playerList.getPlayer(to)?.let { sendPendingReturns(it, server, false) }
}
