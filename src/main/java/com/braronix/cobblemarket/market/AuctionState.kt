package com.braronix.cobblemarket.market

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** The auctions, kept with the world; an auction is active until it ends. */
class AuctionState : SavedData() {
    private val auctions = LinkedHashMap<UUID, AuctionListing>()

    /** The auctions that have not ended yet, in the order they were opened. */
    val activeAuctions: List<AuctionListing>
        get() = System.currentTimeMillis().let { now -> auctions.values.filter { it.endsAt > now } }

    fun getAuction(id: UUID): AuctionListing? = auctions[id]

    fun addAuction(auction: AuctionListing) {
        auctions[auction.id] = auction
        setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        for (a in auctions.values) nbt.put(a.id.toString(), CompoundTag().apply {
            putString("type", a.type.name); putUUID("seller", a.sellerUuid); putString("sellerName", a.sellerName)
            putString("species", a.species); putBoolean("shiny", a.shiny); putLong("endsAt", a.endsAt)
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
                        t.getString("sellerName"), t.getString("species"), t.getBoolean("shiny"), t.getLong("endsAt"))
                }
            }
        }, null)

        fun get(server: MinecraftServer): AuctionState = server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_auctions")
    }
}
