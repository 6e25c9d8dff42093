package com.braronix.cobblemarket.market

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.saveddata.SavedData

/** The item market's saved state; so far the pending returns (items waiting for their owner to take them back) and the listings on sale. */
class ItemMarketState : SavedData() {
    private val pendingReturns = HashMap<UUID, MutableList<ItemListing>>()
    private val listings = LinkedHashMap<UUID, ItemListing>()

    /** The item listings on sale, in the order they were listed. */
    fun getActiveListings(): List<ItemListing> = listings.values.filter { it.status == ListingStatus.ACTIVE }

    /** Lists [listing], or puts it in place of the listing with its id (as after a partial sale). */
    fun addListing(listing: ItemListing) {
        listings[listing.id] = listing
        setDirty()
    }

    fun getListing(id: UUID): ItemListing? = listings[id]

    /** Takes a listing off the market (sold out, cancelled or expired). */
    fun removeListing(id: UUID): ItemListing? = listings.remove(id)?.also { setDirty() }

    fun getPendingReturns(uuid: UUID): List<ItemListing> = pendingReturns[uuid] ?: emptyList()

    fun addPendingReturn(uuid: UUID, listing: ItemListing) {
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

    fun removePendingReturn(uuid: UUID, id: UUID) {
        val list = pendingReturns[uuid] ?: return
        if (list.removeIf { it.id == id }) setDirty()
        if (list.isEmpty()) pendingReturns.remove(uuid)
    }

    /**
     * Puts the pending returns whose ids are in [ids] into [player]'s inventory. A return that does
     * not fit whole stays pending with what did not fit. Returns how many were given whole.
     */
    fun claimReturnsByIds(player: ServerPlayer, ids: Set<UUID>): Int {
        val list = pendingReturns[player.uuid] ?: return 0
        val registries = player.server.registryAccess()
        var claimed = 0
        var changed = false
        for (i in list.indices.reversed()) {
            val listing = list[i]
            if (listing.id !in ids) continue
            val stack = ItemStack.parseOptional(registries, listing.nbt)
            if (stack.isEmpty) continue
            stack.count = listing.quantity
            player.inventory.add(stack)
            if (stack.count == listing.quantity) continue
            changed = true
            if (stack.isEmpty) {
                list.removeAt(i)
                claimed++
            } else {
                list[i] = listing.copy(quantity = stack.count)
            }
        }
        if (list.isEmpty()) pendingReturns.remove(player.uuid)
        if (changed) setDirty()
        return claimed
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val returns = CompoundTag()
        for ((uuid, listings) in pendingReturns) returns.put(uuid.toString(), ListTag().apply { listings.forEach { add(it.toTag()) } })
        nbt.put("pendingReturns", returns)
        nbt.put("listings", ListTag().apply { listings.values.forEach { add(it.toTag()) } })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ ItemMarketState() }, { nbt, _ ->
            ItemMarketState().apply {
                val returns = nbt.getCompound("pendingReturns")
                for (key in returns.allKeys) {
                    val list = returns.getList(key, Tag.TAG_COMPOUND.toInt())
                    pendingReturns[UUID.fromString(key)] = MutableList(list.size) { ItemListing.fromTag(list.getCompound(it)) }
                }
                val saved = nbt.getList("listings", Tag.TAG_COMPOUND.toInt())
                for (i in 0 until saved.size) ItemListing.fromTag(saved.getCompound(i)).let { listings[it.id] = it }
            }
        }, null)

        fun get(server: MinecraftServer): ItemMarketState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_item_market")
    }
}
