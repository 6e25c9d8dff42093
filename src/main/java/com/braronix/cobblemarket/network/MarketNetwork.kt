package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.AuctionListing
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.market.PendingDelivery
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PokemonLoader
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonSize
import com.braronix.cobblemarket.util.PokemonTags
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

object MarketNetwork {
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

/** Tells the player how many returns (Pokémon and items) wait for them and whether money does. */
fun sendPendingReturns(player: ServerPlayer, server: MinecraftServer, silent: Boolean) {
    val market = MarketState.get(server)
    val count = market.getPendingReturns(player.uuid).size + ItemMarketState.get(server).getPendingReturns(player.uuid).size
    sendToPlayer(player, PendingReturnsPayload(count, market.getPendingBalance(player.uuid) > 0, silent))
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

/** Reads a VarInt-counted list of strings, refusing a count past [max] (named [label] in the error). */
fun readBoundedStrings(buf: FriendlyByteBuf, max: Int, label: String): List<String> {
    val n = buf.readVarInt()
    if (n !in 0..max) throw IllegalArgumentException("$label count out of range: $n")
    return List(n) { buf.readUtf() }
}
