package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

class PointShopSnapshotState private constructor() : SavedData() {

    data class Snapshot(val name: String, val entry: ShopEntry)

    private val snapshots = mutableListOf<Snapshot>()

    /**
     * This returns the live backing list, not a copy.
     */
    fun all(): List<Snapshot> = snapshots

    fun find(name: String): Snapshot? = snapshots.firstOrNull { it.name == name }

    /** 以给定名保存；数量已满返回 null。重名自动追加序号。 */
    fun add(name: String, entry: ShopEntry): String? {
        // Returns null once 64 snapshots are stored, and nothing is added.
        if (snapshots.size >= MAX_SNAPSHOTS) return null
        // A name that is already taken is renamed rather than replacing the existing snapshot.
        val finalName = uniqueName(name)
        snapshots += Snapshot(finalName, entry)
        setDirty()
        return finalName
    }

    private fun uniqueName(base: String): String {
        if (find(base) == null) return base
        // The stem is cut to 26 characters so that " (NN)" fits within 32. For example, "Starter"
        // becomes "Starter (2)".
        val stem = base.take(MAX_NAME_LENGTH - 6)
        // Suffixes 2 to 65 are enough. At most 64 snapshots exist, so with the base name taken 63
        // others cannot fill every suffix.
        for (i in 2..65) {
            val candidate = "$stem ($i)"
            if (find(candidate) == null) return candidate
        }
        // Fallback only; the loop above always finds a free name first.
        return "${stem} (66)"
    }

    fun remove(name: String): Boolean {
        // This removes every snapshot with the name, although add keeps names unique.
        if (!snapshots.removeAll { it.name == name }) return false
        setDirty()
        return true
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        snapshots.forEach { s ->
            val c = CompoundTag()
            c.putString("name", s.name)
            // The entry fields are written flat into the same tag as "name", and the load code
            // reads them back the same way.
            writeShopEntryBody(c, s.entry)
            list.add(c)
        }
        nbt.put("snapshots", list)
        return nbt
    }

    companion object {
        const val MAX_SNAPSHOTS = 64
        const val MAX_NAME_LENGTH = 32

        private val TYPE = SavedData.Factory(
            ::PointShopSnapshotState,
            { nbt: CompoundTag, _ ->
                PointShopSnapshotState().apply {
                    // Items in the list that are not compounds are dropped by getList's type
                    // filter.
                    val list = nbt.getList("snapshots", Tag.TAG_COMPOUND.toInt())
                    list.forEach { e ->
                        try {
                            val c = e as CompoundTag
                            val name = c.getString("name")
                            // Blank names are skipped because find and remove look snapshots up by
                            // name.
                            if (name.isBlank()) return@forEach
                            // Loading does not enforce MAX_SNAPSHOTS or run uniqueName on the
                            // stored names.
                            val entry = readShopEntryBody(c) ?: return@forEach  // 坏行丢弃
                            snapshots += Snapshot(name, entry)
                        } catch (ex: Exception) {
                            // A single bad row is logged and skipped so the rest still load.
                            CobbleMarket.LOGGER.warn("Skipping corrupted shop snapshot: {}", ex.message)
                        }
                    }
                }
            },
            null
        )

        /**
         * The data is kept on the overworld so there is one copy per save.
         */
        fun get(server: MinecraftServer): PointShopSnapshotState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_point_shop_snapshots")
    }
}
