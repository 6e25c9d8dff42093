/*
 * Keeps every auction in one map keyed by its id, saved with the overworld's data storage so all
 * dimensions share it. addAuction and removeAuction change the map and mark it dirty, and only
 * then does the game write it through save; the factory's loader rebuilds the map from that tag on
 * first access. Whether an auction is active or ended is not stored but worked out from the clock
 * on each read, so an auction moves to endedAuctions by itself once its end passes.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** The auctions, kept with the world; an auction is active until it ends. */
class AuctionState : SavedData() {
    /**
     * Insertion order is kept, so both auction lists come out oldest first; putting a known id
     * again keeps its old place.
     */
    private val auctions = LinkedHashMap<UUID, AuctionListing>()

    /** The auctions that have not ended yet, in the order they were opened. */
    val activeAuctions: List<AuctionListing>
        get() = System.currentTimeMillis().let { now -> auctions.values.filter { it.endsAt > now } }

    /** The auctions whose end has come and which wait to be settled. */
    val endedAuctions: List<AuctionListing>
        get() = System.currentTimeMillis().let { now -> auctions.values.filter { it.endsAt <= now } }

    fun getAuction(id: UUID): AuctionListing? = auctions[id]

    /** Takes an auction away (settled or cancelled). */
    fun removeAuction(id: UUID) {
        // Marks dirty only when something was taken away; an unknown id changes nothing.
        if (auctions.remove(id) != null) setDirty()
    }

    fun addAuction(auction: AuctionListing) {
        // A listing with an id already held replaces that one rather than adding a second.
        auctions[auction.id] = auction
        setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        for (a in auctions.values) nbt.put(a.id.toString(), CompoundTag().apply {
            putString("type", a.type.name); putUUID("seller", a.sellerUuid); putString("sellerName", a.sellerName)
            putString("species", a.species); putBoolean("shiny", a.shiny); putLong("endsAt", a.endsAt)
            a.pokemonNbt?.let { put("pokemon", it) }; a.itemNbt?.let { put("item", it) }
            // Every extra value is written as its text, so after a reload each comes back as a
            // String: an Int 5 returns as "5".
            put("extra", CompoundTag().also { t -> a.extraData.forEach { (k, v) -> t.putString(k, v.toString()) } })
            putInt("count", a.count); putInt("start", a.startingPrice); putInt("step", a.minIncrement); putInt("price", a.currentPrice)
            // No bids gives an empty string, which the loader filters out to an empty list.
            putString("bids", a.bids.joinToString(","))
            putString("bidder", a.currentBidderName); putString("currency", a.currency.name)
            putInt("level", a.level); putLong("createdAt", a.createdAt); a.displayNbt?.let { put("display", it) }
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ AuctionState() }, { nbt, _ ->
            AuctionState().apply {
                for (key in nbt.allKeys) {
                    val t = nbt.getCompound(key)
                    val id = UUID.fromString(key)
                    auctions[id] = AuctionListing(id, AuctionType.valueOf(t.getString("type")), t.getUUID("seller"),
                        t.getString("sellerName"), t.getString("species"), t.getBoolean("shiny"), t.getLong("endsAt"),
                        if (t.contains("pokemon")) t.getCompound("pokemon") else null,
                        t.getCompound("extra").let { e -> e.allKeys.associateWith { e.getString(it) } },
                        if (t.contains("item")) t.getCompound("item") else null, t.getInt("count"), t.getInt("start"),
                        t.getInt("step"), t.getInt("price"), t.getString("bids").split(',').filter { it.isNotEmpty() }.map(UUID::fromString),
                        t.getString("bidder"), MarketCurrency.fromStored(t.getString("currency")), t.getInt("level"),
                        t.getLong("createdAt"), if (t.contains("display")) t.getCompound("display") else null)
                }
            }
        }, null)

        fun get(server: MinecraftServer): AuctionState = server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_auctions")
    }
}
