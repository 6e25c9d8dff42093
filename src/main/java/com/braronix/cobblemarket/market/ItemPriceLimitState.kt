package com.braronix.cobblemarket.market

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** A unit-price limit in [currency] for every stack of [itemId], or only those with exactly [componentsSpec]; a null bound is no bound. */
data class ItemPriceLimitEntry(
    val itemId: String,
    val componentsSpec: CompoundTag?,
    val minPrice: Int?,
    val maxPrice: Int?,
    val currency: String,
)

/** The item price limits; one per item, components and currency. */
class ItemPriceLimitState : SavedData() {
    private val entries = mutableListOf<ItemPriceLimitEntry>()

    val all: List<ItemPriceLimitEntry> get() = entries.toList()

    /** Sets the limit, in place of the one for the same item, components and currency. */
    fun put(entry: ItemPriceLimitEntry) {
        remove(entry.itemId, entry.componentsSpec, entry.currency)
        entries += entry
        setDirty()
    }

    fun remove(itemId: String, componentsSpec: CompoundTag?, currency: String) {
        if (entries.removeIf { it.itemId == itemId && it.componentsSpec == componentsSpec && it.currency == currency }) setDirty()
    }

    /** The limits for a stack of [itemId] with [spec] in [currency], stacked as Pokémon limits are; null when none binds. */
    fun boundsFor(itemId: String, spec: CompoundTag?, currency: String): PriceBounds? =
        entries.filter { it.currency == currency && ItemBlacklistEntry(it.itemId, it.componentsSpec).matches(itemId, spec) }
            .map { PriceBounds(it.minPrice, it.maxPrice) }.fold(null as PriceBounds?, ::mergePriceBounds)

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        nbt.put("entries", ListTag().apply {
            for (e in entries) add(CompoundTag().apply {
                putString("item", e.itemId); e.componentsSpec?.let { put("components", it) }
                e.minPrice?.let { putInt("min", it) }; e.maxPrice?.let { putInt("max", it) }
                putString("currency", e.currency)
            })
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ ItemPriceLimitState() }, { nbt, _ ->
            ItemPriceLimitState().apply {
                for (tag in nbt.getList("entries", Tag.TAG_COMPOUND.toInt())) {
                    val t = tag as CompoundTag
                    entries += ItemPriceLimitEntry(t.getString("item"), if (t.contains("components")) t.getCompound("components") else null,
                        if (t.contains("min")) t.getInt("min") else null, if (t.contains("max")) t.getInt("max") else null, t.getString("currency"))
                }
            }
        }, null)

        fun get(server: MinecraftServer): ItemPriceLimitState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_item_price_limits")
    }
}
