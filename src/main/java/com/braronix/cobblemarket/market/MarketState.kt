package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.util.PokemonLoader
import com.cobblemon.mod.common.Cobblemon
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.saveddata.SavedData

/**
 * The market's saved state; so far the pending-balance ledger (money owed to sellers until paid out),
 * the pending returns (Pokémon waiting for their owner to take them back), the listings on sale and
 * the players' face images.
 */
class MarketState : SavedData() {
    private val pendingBalances = HashMap<UUID, Long>()
    private val pendingReturns = HashMap<UUID, MutableList<MarketListing>>()
    private val listings = LinkedHashMap<UUID, MarketListing>()

    /** The listings on sale, in the order they were listed. */
    val activeListings: List<MarketListing> get() = listings.values.filter { it.status == ListingStatus.ACTIVE }

    fun addListing(listing: MarketListing) {
        listings[listing.id] = listing
        setDirty()
    }

    fun getListing(id: UUID): MarketListing? = listings[id]

    /** Takes a listing off the market (sold, cancelled or expired). */
    fun removeListing(id: UUID): MarketListing? = listings.remove(id)?.also { setDirty() }

    fun getPendingBalance(uuid: UUID): Long = pendingBalances[uuid] ?: 0L

    fun getPendingReturns(uuid: UUID): List<MarketListing> = pendingReturns[uuid] ?: emptyList()

    fun addPendingReturn(uuid: UUID, listing: MarketListing) {
        pendingReturns.getOrPut(uuid) { mutableListOf() } += listing
        setDirty()
    }

    /** Drops the returns kept since before [cutoff] (ms: when they left the market or were handed back); the owners who lost some. */
    fun dropReturnsBefore(cutoff: Long): Set<UUID> {
        val owners = pendingReturns.filter { (_, list) -> list.removeIf { maxOf(it.listedAt, it.expiresAt) < cutoff } }.keys
        pendingReturns.values.removeIf { it.isEmpty() }
        if (owners.isNotEmpty()) setDirty()
        return owners
    }

    /**
     * Gives [player] the pending returns whose ids are in [ids]: each Pokémon joins the party (or the
     * PC when the party is full). Those that find no room stay pending. Returns how many were given.
     */
    fun claimReturnsByIds(player: ServerPlayer, ids: Set<UUID>): Int {
        val list = pendingReturns[player.uuid] ?: return 0
        val registries = player.server.registryAccess()
        var claimed = 0
        val it = list.iterator()
        while (it.hasNext()) {
            val listing = it.next()
            if (listing.id !in ids) continue
            val pokemon = PokemonLoader.fromNbt(registries, listing.pokemonNbt)
            if (!Cobblemon.storage.getParty(player).add(pokemon)) continue
            it.remove()
            claimed++
        }
        if (list.isEmpty()) pendingReturns.remove(player.uuid)
        if (claimed > 0) setDirty()
        return claimed
    }

    fun addPendingBalance(uuid: UUID, amount: Long) {
        pendingBalances.merge(uuid, amount, Long::plus)
        setDirty()
    }

    /** Takes up to [amount] off what the player is owed; returns what was taken. */
    fun claimPendingBalance(uuid: UUID, amount: Long): Long {
        val owed = pendingBalances[uuid] ?: 0L
        val taken = minOf(owed, amount)
        if (owed - taken > 0) pendingBalances[uuid] = owed - taken else pendingBalances.remove(uuid)
        setDirty()
        return taken
    }

    private val playerFaces = HashMap<UUID, ByteArray>()

    /** Keeps the face image a player's client reported, for other players' clients to show. */
    fun setPlayerFace(uuid: UUID, face: ByteArray) {
        playerFaces[uuid] = face
        setDirty()
    }

    fun playerFace(uuid: UUID): ByteArray? = playerFaces[uuid]

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val balances = CompoundTag()
        for ((uuid, amount) in pendingBalances) balances.putLong(uuid.toString(), amount)
        nbt.put("pendingBalances", balances)
        val returns = CompoundTag()
        for ((uuid, listings) in pendingReturns) returns.put(uuid.toString(), ListTag().apply { listings.forEach { add(it.toTag()) } })
        nbt.put("pendingReturns", returns)
        nbt.put("listings", ListTag().apply { listings.values.forEach { add(it.toTag()) } })
        nbt.put("playerFaces", CompoundTag().apply { for ((uuid, face) in playerFaces) putByteArray(uuid.toString(), face) })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ MarketState() }, { nbt, _ ->
            MarketState().apply {
                val balances = nbt.getCompound("pendingBalances")
                for (key in balances.allKeys) pendingBalances[UUID.fromString(key)] = balances.getLong(key)
                val returns = nbt.getCompound("pendingReturns")
                for (key in returns.allKeys) {
                    val list = returns.getList(key, Tag.TAG_COMPOUND.toInt())
                    pendingReturns[UUID.fromString(key)] = MutableList(list.size) { MarketListing.fromTag(list.getCompound(it)) }
                }
                val saved = nbt.getList("listings", Tag.TAG_COMPOUND.toInt())
                for (i in 0 until saved.size) MarketListing.fromTag(saved.getCompound(i)).let { listings[it.id] = it }
                val faces = nbt.getCompound("playerFaces")
                for (key in faces.allKeys) playerFaces[UUID.fromString(key)] = faces.getByteArray(key)
            }
        }, null)

        fun get(server: MinecraftServer): MarketState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_market")
    }
}
