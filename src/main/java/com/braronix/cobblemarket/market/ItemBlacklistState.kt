/*
 * Stores the items kept off the market as a list saved with the overworld's data storage; add and
 * remove mark it dirty so save writes the list, and the factory loader rebuilds it in the same
 * order.
 */
package com.braronix.cobblemarket.market

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** An item kept off the market: every stack of [itemId], or only those with exactly [componentsSpec]. */
data class ItemBlacklistEntry(val itemId: String, val componentsSpec: CompoundTag?) {
    /**
     * A null componentsSpec matches any stack of the item; otherwise the spec must equal the
     * stack's tag, so one extra component is enough to miss.
     */
    fun matches(itemId: String, spec: CompoundTag?): Boolean = itemId == this.itemId && (componentsSpec == null || componentsSpec == spec)
}

/** The item blacklist, in the order the items were added. */
class ItemBlacklistState : SavedData() {
    private val entries = mutableListOf<ItemBlacklistEntry>()

    val all: List<ItemBlacklistEntry> get() = entries.toList()

    fun add(entry: ItemBlacklistEntry) {
        // Equality is the data class's, over item id and spec, so adding an entry already held
        // leaves one copy and no dirty mark.
        if (entry in entries) return
        entries += entry
        setDirty()
    }

    fun remove(entry: ItemBlacklistEntry) {
        if (entries.remove(entry)) setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        nbt.put("entries", ListTag().apply {
            // Components are written only when set, so a whole-item entry reloads with a null
            // spec.
            for (e in entries) add(CompoundTag().apply { putString("item", e.itemId); e.componentsSpec?.let { put("components", it) } })
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ ItemBlacklistState() }, { nbt, _ ->
            ItemBlacklistState().apply {
                for (tag in nbt.getList("entries", Tag.TAG_COMPOUND.toInt())) {
                    val t = tag as CompoundTag
                    entries += ItemBlacklistEntry(t.getString("item"), if (t.contains("components")) t.getCompound("components") else null)
                }
            }
        }, null)

        fun get(server: MinecraftServer): ItemBlacklistState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_item_blacklist")
    }
}
