package com.braronix.cobblemarket.finance

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** The finance state kept with the world; so far the purple- and black-card holders. */
class FinanceState private constructor() : SavedData() {
    private val purpleCardHolders = LinkedHashSet<UUID>()
    private val blackCardHolders = LinkedHashSet<UUID>()

    fun isPurpleCardHolder(uuid: UUID): Boolean = uuid in purpleCardHolders
    fun isBlackCardHolder(uuid: UUID): Boolean = uuid in blackCardHolders

    override fun save(nbt: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        nbt.put("purpleCardHolders", uuidList(purpleCardHolders))
        nbt.put("blackCardHolders", uuidList(blackCardHolders))
        return nbt
    }

    companion object {
        private fun uuidList(ids: Set<UUID>) = ListTag().apply { ids.forEach { add(StringTag.valueOf(it.toString())) } }

        private fun readUuids(nbt: CompoundTag, key: String, into: MutableSet<UUID>) {
            val list = nbt.getList(key, Tag.TAG_STRING.toInt())
            for (i in 0 until list.size) into += UUID.fromString(list.getString(i))
        }

        private val TYPE = SavedData.Factory(
            ::FinanceState,
            { nbt: CompoundTag, _ ->
                FinanceState().apply {
                    readUuids(nbt, "purpleCardHolders", purpleCardHolders)
                    readUuids(nbt, "blackCardHolders", blackCardHolders)
                }
            },
            null,
        )

        fun get(server: MinecraftServer): FinanceState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_finance")
    }
}
