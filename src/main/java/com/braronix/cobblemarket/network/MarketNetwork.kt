package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.config.CurrencyHandler
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.finance.LoanSource
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.ListingStatus
import com.braronix.cobblemarket.market.MarketListing
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.market.PendingDelivery
import com.braronix.cobblemarket.market.PokemonBlacklistState
import com.braronix.cobblemarket.market.PokemonPriceLimitState
import com.braronix.cobblemarket.market.PriceBounds
import com.braronix.cobblemarket.market.RuleReasonText
import com.braronix.cobblemarket.market.SortMode
import com.braronix.cobblemarket.market.matches
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PokemonLoader
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonSize
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.TypeFilter
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/** The Pokémon market on the server: listings made from the party or PC, bought, cancelled, returned and paid out; the admin list; the market switch. */
object MarketNetwork {
    private const val DAY_MS = 86_400_000L
    /** Pokémon per page of the player's own list (one PC box). */
    private const val MY_POKEMON_PAGE = 30

    fun register() {
        registerS2CType(MarketNoticePayload.ID, MarketNoticePayload.CODEC)
        registerS2CType(MarketDataPayload.ID, MarketDataPayload.CODEC)
        registerS2CType(MyPokemonListPayload.ID, MyPokemonListPayload.CODEC)
        registerS2CType(PokemonReturnDataPayload.ID, PokemonReturnDataPayload.CODEC)
        registerC2S(SetMarketEnabledPayload.ID, SetMarketEnabledPayload.CODEC) { p, player ->
            if (!MarketPermissions.has(player, MarketPermissions.MARKET_SWITCH)) return@registerC2S
            CobbleMarketConfig.marketEnabled = p.enabled
            CobbleMarketConfig.save()
            for (online in player.server.playerList.players) sendToPlayer(online, marketStatePayload())
        }
        registerC2S(SellFromStoragePayload.ID, SellFromStoragePayload.CODEC) { p, player -> sell(player, p) }
        registerC2S(BuyFromMarketPayload.ID, BuyFromMarketPayload.CODEC) { p, player -> buy(player, p.listingId, p.planIndex) }
        registerC2S(CancelFromMarketPayload.ID, CancelFromMarketPayload.CODEC) { p, player -> cancel(player, p.listingId, false) }
        registerC2S(AdminCancelPokemonPayload.ID, AdminCancelPokemonPayload.CODEC) { p, player ->
            if (MarketPermissions.has(player, MarketPermissions.MARKET)) cancel(player, p.listingId, true)
        }
        registerC2S(RequestPokemonReturnPayload.ID, RequestPokemonReturnPayload.CODEC) { p, player ->
            val server = player.server
            val (returns, total, current) = pageOf(MarketState.get(server).getPendingReturns(player.uuid), p.page, p.pageSize)
            val previews = returns.mapIndexedNotNull { i, l -> load(l.pokemonNbt, server)?.let { buildPreview(it, l.id, "return", i, server) } }
            sendToPlayer(player, PokemonReturnDataPayload(previews, total, current))
        }
        registerC2S(ClaimPokemonReturnPayload.ID, ClaimPokemonReturnPayload.CODEC) { _, player -> claimReturns(player) }
        registerC2S(CollectBalancePayload.ID, CollectBalancePayload.CODEC) { _, player -> collectBalance(player) }
        registerS2CType(BalanceDataPayload.ID, BalanceDataPayload.CODEC)
        registerC2S(RequestBalancePayload.ID, RequestBalancePayload.CODEC) { _, player ->
            sendToPlayer(player, BalanceDataPayload(CurrencyService.balance(player, MarketCurrency.PRIMARY).toLong(),
                CurrencyService.balance(player, MarketCurrency.POINTS).toLong(), CurrencyHandler.currencyId()))
        }
        registerC2S(RequestMyPokemonPayload.ID, RequestMyPokemonPayload.CODEC) { p, player ->
            val party = Cobblemon.storage.getParty(player).mapIndexed { i, it -> Triple(it, "party", i) }
            val all = party + Cobblemon.storage.getPC(player).mapIndexed { i, it -> Triple(it, "pc", i) }
            val from = p.page.coerceAtLeast(0) * MY_POKEMON_PAGE
            val previews = all.drop(from).take(MY_POKEMON_PAGE).mapNotNull { (pokemon, source, slot) -> buildPreview(pokemon, pokemon.uuid, source, slot, player.server) }
            sendToPlayer(player, MyPokemonListPayload(previews, p.page, p.requestId, all.size > from + MY_POKEMON_PAGE))
        }
        registerC2S(AdminRequestPokemonPayload.ID, AdminRequestPokemonPayload.CODEC) { p, player ->
            if (MarketPermissions.has(player, MarketPermissions.MARKET)) adminList(player, p)
        }
    }

    /**
     * Lists a Pokémon of the player's party or PC at [SellFromStoragePayload.price]: refused while the market
     * is closed or the player banned, past the per-player maximum, for an untradeable Pokémon, or against a
     * blacklist rule or price limit (with the rule's reason). The listing lasts the configured days.
     */
    private fun sell(player: ServerPlayer, p: SellFromStoragePayload) {
        val server = player.server
        val currency = MarketCurrency.fromStored(p.currency)
        marketRefusal(player, CobbleMarketConfig.pokemonMarketEnabled, currency)?.let { return sendResult(player, false, it) }
        val party = Cobblemon.storage.getParty(player)
        val pc = Cobblemon.storage.getPC(player)
        val pokemon = party.firstOrNull { it.uuid == p.pokemonUuid } ?: pc.firstOrNull { it.uuid == p.pokemonUuid }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        val state = MarketState.get(server)
        val max = CobbleMarketConfig.maxPokemonListingsPerPlayer
        val refusal = when {
            p.price <= 0 -> Component.translatable("cobblemarket.market.bad_price")
            max > 0 && state.activeListings.count { it.sellerUuid == player.uuid } >= max -> Component.translatable("cobblemarket.market.max_listings", max)
            else -> pokemonRuleRefusal(server, pokemon, p.price, currency)
        }
        if (refusal != null) return sendResult(player, false, refusal)
        if (!party.remove(pokemon)) pc.remove(pokemon)
        val now = System.currentTimeMillis()
        val listing = MarketListing(UUID.randomUUID(), player.uuid, player.name.string, pokemon.saveToNBT(server.registryAccess()),
            pokemon.species.name, pokemon.level, pokemon.shiny, p.price, now, now + CobbleMarketConfig.listingDurationDays * DAY_MS,
            ListingStatus.ACTIVE, emptyMap(), currency)
        state.addListing(listing)
        recordMarketTrade(server, TransactionType.ADD, player.uuid, player.name.string, null, "", currency, p.price.toLong(), listing.pokemonNbt, null, 1)
        PersistHelper.requestSave(server)
        sendResult(player, true, Component.translatable("cobblemarket.market.listed", pokemon.species.translatedName, CurrencyService.amountText(p.price, currency)))
    }

    /** Buys a listing in full now (paid, or with a plan [planIndex] lent): the Pokémon joins the buyer's party (or PC), the seller is paid less the fee and told. */
    private fun buy(player: ServerPlayer, listingId: UUID, planIndex: Int) {
        val server = player.server
        val state = MarketState.get(server)
        val listing = state.getListing(listingId)?.takeIf { it.status == ListingStatus.ACTIVE }
        val entry = listing?.let { buildListingEntry(it, server) }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        marketRefusal(player, CobbleMarketConfig.pokemonMarketEnabled, listing.currency)?.let { return sendResult(player, false, it) }
        val party = Cobblemon.storage.getParty(player)
        val refusal = when {
            listing.sellerUuid == player.uuid -> Component.translatable("cobblemarket.market.own_listing")
            party.getFirstAvailablePosition() == null && Cobblemon.storage.getPC(player).getFirstAvailablePosition() == null ->
                Component.translatable("cobblemarket.market.no_room")
            else -> FinanceNetwork.payForBuy(player, listing.currency, listing.price.toLong(), planIndex, LoanSource.POKEMON_BUY)
        }
        if (refusal != null) return sendResult(player, false, refusal)
        state.removeListing(listing.id)
        party.add(PokemonLoader.fromNbt(server.registryAccess(), listing.pokemonNbt))
        paySeller(server, listing.sellerUuid, listing.currency, listing.price.toLong(), CobbleMarketConfig.pokemonListingFeePercent,
            CobbleMarketConfig.pointsPokemonListingFeePercent,
            MarketNoticePayload(true, entry.speciesId, entry.aspects, entry.shiny, entry.heldItemNbt, entry.heldItemVisible)).let {
            recordMarketTrade(server, TransactionType.PURCHASE, listing.sellerUuid, listing.sellerName, player.uuid, player.name.string,
                listing.currency, listing.price.toLong(), listing.pokemonNbt, null, 1, it)
        }
        sendResult(player, true, Component.translatable("cobblemarket.market.bought", entry.species, CurrencyService.amountText(listing.price, listing.currency)))
    }

    /** The seller (or, [admin], anyone) takes an active listing off the market into the seller's returns. */
    private fun cancel(player: ServerPlayer, listingId: UUID, admin: Boolean) {
        val listing = MarketState.get(player.server).getListing(listingId)?.takeIf { it.status == ListingStatus.ACTIVE && (admin || it.sellerUuid == player.uuid) }
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        toReturns(player.server, listing)
        recordMarketTrade(player.server, TransactionType.CANCEL, listing.sellerUuid, listing.sellerName, null, "", listing.currency,
            listing.price.toLong(), listing.pokemonNbt, null, 1)
        sendResult(player, true, Component.translatable("cobblemarket.market.cancelled"))
    }

    /** Takes [listing] off the market into its seller's returns; an online seller hears of the count. */
    private fun toReturns(server: MinecraftServer, listing: MarketListing) {
        val state = MarketState.get(server)
        state.removeListing(listing.id)
        state.addPendingReturn(listing.sellerUuid, listing.copy(status = ListingStatus.CANCELLED, expiresAt = System.currentTimeMillis()))
        PersistHelper.requestSave(server)
        server.playerList.getPlayer(listing.sellerUuid)?.let { sendPendingReturns(it, server, false) }
    }

    /** Each second: listings past their days go back to their sellers' returns, Pokémon and items; returns kept past their days are dropped. */
    fun expireListings(server: MinecraftServer) {
        if (server.tickCount % 20 != 0) return
        val now = System.currentTimeMillis()
        MarketState.get(server).activeListings.filter { it.expiresAt <= now }.forEach { toReturns(server, it) }
        ItemMarketState.get(server).getActiveListings().filter { it.expiresAt <= now }.forEach { ItemMarketNetwork.toReturns(server, it) }
        val cutoff = now - CobbleMarketConfig.pendingReturnRetentionDays * DAY_MS
        val owners = MarketState.get(server).dropReturnsBefore(cutoff) + ItemMarketState.get(server).dropReturnsBefore(cutoff)
        if (owners.isNotEmpty()) PersistHelper.requestSave(server)
        owners.forEach { uuid -> server.playerList.getPlayer(uuid)?.let { sendPendingReturns(it, server, true) } }
    }

    /** Gives the player their Pokémon returns as far as party and PC have room. */
    private fun claimReturns(player: ServerPlayer) {
        val state = MarketState.get(player.server)
        val ids = state.getPendingReturns(player.uuid).map { it.id }.toSet()
        if (ids.isEmpty()) return sendResult(player, false, Component.translatable("cobblemarket.market.no_returns"))
        val claimed = state.claimReturnsByIds(player, ids)
        PersistHelper.requestSave(player.server)
        sendPendingReturns(player, player.server, true)
        sendResult(player, claimed > 0, Component.translatable(if (claimed > 0) "cobblemarket.market.returns_claimed" else "cobblemarket.market.no_room", claimed))
    }

    /** Pays out what the market owes the player (sales made while they were away), as far as the inventory has room. */
    private fun collectBalance(player: ServerPlayer) {
        val state = MarketState.get(player.server)
        val owed = state.getPendingBalance(player.uuid)
        if (owed <= 0) return sendResult(player, false, Component.translatable("cobblemarket.market.no_balance"))
        val given = CurrencyService.give(player, MarketCurrency.PRIMARY, owed)
        state.claimPendingBalance(player.uuid, given)
        PersistHelper.requestSave(player.server)
        sendPendingReturns(player, player.server, true)
        if (given == 0L) return sendResult(player, false, Component.translatable("cobblemarket.market.no_room"))
        sendResult(player, true, Component.translatable("cobblemarket.market.balance_collected", CurrencyService.amountText(given, MarketCurrency.PRIMARY)))
    }

    /**
     * Every active listing in the asked currency (blank: all) that passes the filters, sorted and paged. Text
     * filters hold a part of the value; ability, nature and Tera match by id; gender by name; type as
     * TypeFilter reads it; IV operators 1 equal, 2 at least, 3 at most; ht and gmax 1 yes, 2 no; 0 or blank: any.
     */
    private fun adminList(player: ServerPlayer, p: AdminRequestPokemonPayload) {
        val server = player.server
        val state = MarketState.get(server)
        val currency = MarketCurrency.fromRequest(p.currency)
        fun part(filter: String, vararg values: String) = filter.isBlank() || values.any { it.contains(filter.trim(), ignoreCase = true) }
        fun id(filter: String, value: String) = filter.isBlank() || value.substringAfterLast('.').equals(filter.trim().substringAfterLast('.'), ignoreCase = true)
        fun iv(value: Int, exact: Int, op: Int) = when (op) { 1 -> value == exact; 2 -> value >= exact; 3 -> value <= exact; else -> true }
        fun yesNo(filter: Int, value: Boolean) = filter == 0 || value == (filter == 1)
        val rows = state.activeListings.filter { currency == null || it.currency == currency }
            .mapNotNull { l -> buildListingEntry(l, server)?.let { l to it } }
            .filter { (l, e) ->
                part(p.speciesFilter, e.species, e.speciesId) && part(p.sellerFilter, e.sellerName) && (!p.shinyOnly || e.shiny) &&
                    (!p.mineOnly || l.sellerUuid == player.uuid) &&
                    iv(e.ivsHp, p.ivExactHp, p.ivOpHp) && iv(e.ivsAtk, p.ivExactAtk, p.ivOpAtk) && iv(e.ivsDef, p.ivExactDef, p.ivOpDef) &&
                    iv(e.ivsSpAtk, p.ivExactSpAtk, p.ivOpSpAtk) && iv(e.ivsSpDef, p.ivExactSpDef, p.ivOpSpDef) && iv(e.ivsSpd, p.ivExactSpd, p.ivOpSpd) &&
                    yesNo(p.htFilter, listOf(e.htHp, e.htAtk, e.htDef, e.htSpAtk, e.htSpDef, e.htSpd).any { it >= 0 }) &&
                    (p.genderFilter.isBlank() || e.gender.equals(p.genderFilter, ignoreCase = true)) &&
                    TypeFilter.matches(e.primaryType, e.secondaryType, p.typeFilter) &&
                    id(p.abilityFilter, e.ability) && id(p.natureFilter, e.nature) && id(p.teraFilter, e.teraType) && yesNo(p.gmaxFilter, e.gmaxFactor)
            }
        val sorted = when (SortMode.entries.firstOrNull { it.name == p.sortMode } ?: SortMode.NEWEST) {
            SortMode.PRICE_ASC -> rows.sortedBy { it.first.price }
            SortMode.PRICE_DESC -> rows.sortedByDescending { it.first.price }
            SortMode.LEVEL_ASC -> rows.sortedBy { it.first.level }
            SortMode.LEVEL_DESC -> rows.sortedByDescending { it.first.level }
            SortMode.NEWEST -> rows.sortedByDescending { it.first.listedAt }
            SortMode.OLDEST -> rows.sortedBy { it.first.listedAt }
        }
        val (entries, total, current) = pageOf(sorted.map { it.second }, p.page, p.pageSize)
        sendToPlayer(player, MarketDataPayload(entries, total, current, state.getPendingBalance(player.uuid), state.getPendingReturns(player.uuid).size))
    }

    /** Stats (HP, Atk, Def, Spe, SpDef, SpAtk) of stored Pokémon by listing id; a save is read once. */
    private val statsCache = HashMap<UUID, IntArray>()

    /** The six stats of the Pokémon saved in [nbt] (HP, Atk, Def, Spe, SpDef, SpAtk), kept per [id]; null when it cannot be read. */
    fun cachedStats(id: UUID, nbt: CompoundTag?, server: MinecraftServer): IntArray? {
        statsCache[id]?.let { return it }
        val pokemon = load(nbt, server) ?: return null
        return statsOf(pokemon).also { statsCache[id] = it }
    }

    /** The Pokémon saved in [nbt]; null when there is none or it cannot be read. */
    private fun load(nbt: CompoundTag?, server: MinecraftServer): Pokemon? =
        nbt?.let { runCatching { PokemonLoader.fromNbt(server.registryAccess(), it) }.getOrNull() }

    private fun statsOf(pokemon: Pokemon) = intArrayOf(pokemon.maxHealth, pokemon.attack, pokemon.defence, pokemon.speed,
        pokemon.specialDefence, pokemon.specialAttack)

    /** The listing entry of a Pokémon listing at its price; null when its Pokémon cannot be read. */
    fun buildListingEntry(listing: MarketListing, server: MinecraftServer): ListingEntry? {
        val pokemon = load(listing.pokemonNbt, server) ?: return null
        return buildListingEntryForShare(pokemon, listing.sellerUuid, listing.sellerName, listing.id, server)
            ?.copy(price = listing.price, currency = listing.currency.name)
    }

    /** The preview of [pokemon] as the market's pickers show it, under [uuid] (the Pokémon's own, or its return's), from [source] slot [slot]. */
    fun buildPreview(pokemon: Pokemon, uuid: UUID, source: String, slot: Int, server: MinecraftServer): PokemonPreview? {
        val e = buildListingEntryForShare(pokemon, uuid, "", uuid, server) ?: return null
        return PokemonPreview(uuid, e.species, e.speciesId, pokemon.species.translatedName.string, e.level, e.shiny, e.gender,
            e.nature, e.natureBase, e.ability, e.ivsHp, e.ivsAtk, e.ivsDef, e.ivsSpAtk, e.ivsSpDef, e.ivsSpd,
            e.htHp, e.htAtk, e.htDef, e.htSpAtk, e.htSpDef, e.htSpd, e.ball, e.primaryType, e.secondaryType, source, slot,
            e.heldItemId, e.heldItemNbt, e.aspects, e.evsHp, e.evsAtk, e.evsDef, e.evsSpAtk, e.evsSpDef, e.evsSpd, e.friendship,
            e.marks, e.sizeCategory, e.moves, e.heldItemVisible, e.teraType, e.gmaxFactor, e.dmaxLevel, e.originalTrainer, e.ballItem,
            pokemon.tradeable, e.illegal, e.nickname, e.statsHp, e.statsAtk, e.statsDef, e.statsSpe, e.statsSpDef, e.statsSpAtk)
    }

    /** The listing entry of a Pokémon auction, at its current price; null when its Pokémon cannot be read. */
    fun buildListingEntry(auction: AuctionListing, server: MinecraftServer): ListingEntry? {
        val pokemon = load(auction.pokemonNbt, server) ?: return null
        return buildListingEntryForShare(pokemon, auction.sellerUuid, auction.sellerName, auction.id, server)
            ?.copy(price = auction.currentPrice, currency = auction.currency.name)
    }

    /** The listing entry of a Pokémon handed in against a buy order, at its price in [currency]; null when it holds none. */
    fun buildListingEntry(delivery: PendingDelivery, currency: MarketCurrency, server: MinecraftServer): ListingEntry? {
        val pokemon = load(delivery.pokemonNbt, server) ?: return null
        return buildListingEntryForShare(pokemon, delivery.sellerUuid, delivery.sellerName, delivery.id, server)
            ?.copy(price = delivery.price, currency = currency.name)
    }

    /**
     * A listing entry for a shared Pokémon: the Pokémon as it is now, held by [ownerUuid], with no
     * price. Stats go along only when the hover stats chart is on, as for the market's own entries.
     */
    fun buildListingEntryForShare(pokemon: Pokemon, ownerUuid: UUID, ownerName: String, shareId: UUID, server: MinecraftServer): ListingEntry? =
        runCatching {
            val iv = { s: Stat -> pokemon.ivs[s] ?: 0 }
            val ht = { s: Stat -> pokemon.ivs.hyperTrainedIVs[s] ?: -1 }
            val ev = { s: Stat -> pokemon.evs[s] ?: 0 }
            val held = pokemon.heldItem()
            val ball = pokemon.caughtBall.name
            val stats = if (CobbleMarketConfig.hoverStatsChart) statsOf(pokemon) else null
            ListingEntry(
                id = shareId, sellerUuid = ownerUuid, species = pokemon.species.name,
                speciesId = pokemon.species.resourceIdentifier.toString(), level = pokemon.level, shiny = pokemon.shiny,
                price = 0, sellerName = ownerName,
                primaryType = "cobblemon.type." + pokemon.primaryType.name.lowercase(),
                secondaryType = pokemon.secondaryType?.let { "cobblemon.type." + it.name.lowercase() } ?: "",
                ivsHp = iv(Stats.HP), ivsAtk = iv(Stats.ATTACK), ivsDef = iv(Stats.DEFENCE),
                ivsSpAtk = iv(Stats.SPECIAL_ATTACK), ivsSpDef = iv(Stats.SPECIAL_DEFENCE), ivsSpd = iv(Stats.SPEED),
                htHp = ht(Stats.HP), htAtk = ht(Stats.ATTACK), htDef = ht(Stats.DEFENCE),
                htSpAtk = ht(Stats.SPECIAL_ATTACK), htSpDef = ht(Stats.SPECIAL_DEFENCE), htSpd = ht(Stats.SPEED),
                evsHp = ev(Stats.HP), evsAtk = ev(Stats.ATTACK), evsDef = ev(Stats.DEFENCE),
                evsSpAtk = ev(Stats.SPECIAL_ATTACK), evsSpDef = ev(Stats.SPECIAL_DEFENCE), evsSpd = ev(Stats.SPEED),
                friendship = pokemon.friendship,
                nature = "cobblemon.nature.${pokemon.effectiveNature.name.path}",
                natureBase = "cobblemon.nature.${pokemon.nature.name.path}",
                ability = "cobblemon.ability.${pokemon.ability.name}",
                gender = pokemon.gender.name,
                ball = "item.${ball.namespace}.${ball.path}", ballItem = ball.toString(),
                heldItemId = if (held.isEmpty) "" else BuiltInRegistries.ITEM.getKey(held.item).toString(),
                heldItemNbt = if (held.isEmpty) "" else held.save(server.registryAccess()).toString(),
                currencyName = "",
                aspects = pokemon.aspects.toList(),
                marks = pokemon.marks.map { it.identifier.toString() },
                sizeCategory = PokemonSize.from(pokemon),
                currency = MarketCurrency.PRIMARY.name,
                moves = MoveText.of(pokemon),
                heldItemVisible = pokemon.heldItemVisible,
                teraType = "cobblemon.type.${pokemon.teraType.id.path}",
                gmaxFactor = pokemon.gmaxFactor, dmaxLevel = pokemon.dmaxLevel,
                originalTrainer = PokemonOT.from(pokemon, server),
                illegal = PokemonTags.has(pokemon, PokemonTags.ILLEGAL),
                nickname = PokemonNickname.from(pokemon) ?: "",
                statsHp = stats?.get(0) ?: -1, statsAtk = stats?.get(1) ?: -1, statsDef = stats?.get(2) ?: -1,
                statsSpe = stats?.get(3) ?: -1, statsSpDef = stats?.get(4) ?: -1, statsSpAtk = stats?.get(5) ?: -1,
            )
        }.getOrNull()
}

/** Two stacks count as the same goods when item and components match; the count does not matter. */
fun itemsEqualForTrading(a: ItemStack, b: ItemStack): Boolean = ItemStack.isSameItemSameComponents(a, b)

/** Asks the player's client to play one of the mod's sounds. */
fun sendSound(player: ServerPlayer, soundId: String) = sendToPlayer(player, PlaySoundPayload(soundId))

@JvmName("sendSoundExt")
fun ServerPlayer.sendSound(soundId: String) = sendSound(this, soundId)

fun sendResultSound(player: ServerPlayer, success: Boolean = true) =
    sendSound(player, if (success) "result_success" else "result_fail")

/** How many returns (Pokémon and items) wait for [uuid]. */
fun pendingReturnCount(server: MinecraftServer, uuid: UUID) =
    MarketState.get(server).getPendingReturns(uuid).size + ItemMarketState.get(server).getPendingReturns(uuid).size

/** Tells the player how many returns (Pokémon and items) wait for them and whether money does. */
fun sendPendingReturns(player: ServerPlayer, server: MinecraftServer, silent: Boolean) {
    sendToPlayer(player, PendingReturnsPayload(pendingReturnCount(server, player.uuid), MarketState.get(server).getPendingBalance(player.uuid) > 0, silent))
}

/** The market switches every client needs, as the config holds them now. */
fun marketStatePayload() = MarketStatePayload(
    CobbleMarketConfig.marketEnabled,
    CobbleMarketConfig.pokemonMarketEnabled,
    CobbleMarketConfig.itemMarketEnabled,
    CobbleMarketConfig.auctionEnabled,
    CobbleMarketConfig.auctionPokemonEnabled,
    CobbleMarketConfig.auctionItemEnabled,
    CobbleMarketConfig.buyOrderEnabled,
    CobbleMarketConfig.buyOrderPokemonEnabled,
    CobbleMarketConfig.buyOrderItemEnabled,
    CobbleMarketConfig.hoverStatsChart,
    CobbleMarketConfig.photoEnabled,
    CobbleMarketConfig.photoCaptureEnabled,
    CobbleMarketConfig.teleportEnabled,
)

fun sendResult(player: ServerPlayer, success: Boolean, message: Component) = sendToPlayer(player, MarketResultPayload(success, message))

/**
 * Why [player] may not trade now: the market or this part of it ([partEnabled]) is closed, the points
 * market is off for a POINTS trade, or the player is banned (BanState's notice); null when they may.
 */
fun marketRefusal(player: ServerPlayer, partEnabled: Boolean, currency: MarketCurrency): Component? {
    if (!CobbleMarketConfig.marketEnabled || !partEnabled) return Component.translatable("cobblemarket.market.disabled")
    if (currency == MarketCurrency.POINTS && !(CobbleMarketConfig.pointsEnabled && CobbleMarketConfig.pointsMarketEnabled))
        return Component.translatable("cobblemarket.network.points_market_disabled", CurrencyService.pointsIcon())
    val now = System.currentTimeMillis()
    return BanState.get(player.server).getBanInfo(player.uuid, now)?.let { BanState.noticeText(it.expiresAt, it.reason, now) }
}

/** Why [pokemon] may not be traded at [price] in [currency]: it is untradeable, blacklisted or outside its price limit (with the rule's reason); null when it may. */
fun pokemonRuleRefusal(server: MinecraftServer, pokemon: Pokemon, price: Int, currency: MarketCurrency): Component? {
    val blocked = PokemonBlacklistState.get(server).all.firstOrNull { it.matches(pokemon) }
    return when {
        !pokemon.tradeable -> Component.translatable("cobblemarket.market.not_tradeable")
        blocked != null -> RuleReasonText.blacklistBlocked(blocked)
        else -> PokemonPriceLimitState.get(server).boundsFor(pokemon, currency.name)
            ?.let { (bounds, rule) -> priceOutOfBounds(price, bounds)?.let { RuleReasonText.priceLimit(it, rule) } }
    }
}

/** The refusal of a price outside [bounds]; null when it is inside. */
fun priceOutOfBounds(price: Int, bounds: PriceBounds): MutableComponent? =
    if ((bounds.min == null || price >= bounds.min) && (bounds.max == null || price <= bounds.max)) null
    else Component.translatable("cobblemarket.price_limit.out_of_range", bounds.min ?: 0, bounds.max?.toString() ?: "∞")

/**
 * Pays the seller of a sale of [amount] less the fee (percent of the currency's rate, rounded down) through
 * CurrencyService: a PRIMARY payment that does not reach the seller (offline, or no room) waits as their
 * pending balance. An online seller is shown [notice]. Returns what the seller got.
 */
fun paySeller(server: MinecraftServer, seller: UUID, currency: MarketCurrency, amount: Long, primaryFeePercent: Double, pointsFeePercent: Double, notice: MarketNoticePayload): Long {
    val percent = if (currency == MarketCurrency.POINTS) pointsFeePercent else primaryFeePercent
    val got = amount - (amount * percent / 100).toLong()
    CurrencyService.creditSeller(server, seller, currency, got)
    PersistHelper.requestSave(server)
    server.playerList.getPlayer(seller)?.let { sendToPlayer(it, notice) }
    return got
}

/** Page [page] (from 0, kept within the pages there are) of [size] items of [all], with the count of pages (at least one) and the page given. */
fun <T> pageOf(all: List<T>, page: Int, size: Int): Triple<List<T>, Int, Int> {
    val per = size.coerceAtLeast(1)
    val total = maxOf(1, (all.size + per - 1) / per)
    val current = page.coerceIn(0, total - 1)
    return Triple(all.drop(current * per).take(per), total, current)
}

/** Reads a VarInt-counted list of strings, refusing a count past [max] (named [label] in the error). */
fun readBoundedStrings(buf: FriendlyByteBuf, max: Int, label: String): List<String> {
    val n = buf.readVarInt()
    if (n !in 0..max) throw IllegalArgumentException("$label count out of range: $n")
    return List(n) { buf.readUtf() }
}
