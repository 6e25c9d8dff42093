package com.braronix.cobblemarket.event

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** The seller id of records whose goods came from a shop (bought, claimed or rolled), not from a player. */
val SHOP_SELLER_UUID: UUID = UUID(0L, 0L)

/** The trade history, oldest first, kept with the world. */
class TransactionHistory private constructor() : SavedData() {
    private val records = mutableListOf<TransactionRecord>()

    /** Every record, oldest first. */
    fun all(): List<TransactionRecord> = records.toList()

    fun addRecord(record: TransactionRecord) {
        records += record
        setDirty()
    }

    override fun save(nbt: CompoundTag, registries: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        records.forEach { list.add(it.toTag()) }
        nbt.put("records", list)
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory(
            ::TransactionHistory,
            { nbt: CompoundTag, _ ->
                TransactionHistory().apply {
                    val list = nbt.getList("records", Tag.TAG_COMPOUND.toInt())
                    for (i in 0 until list.size) TransactionRecord.fromTag(list.getCompound(i))?.let { records += it }
                }
            },
            null,
        )

        fun get(server: MinecraftServer): TransactionHistory =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_transactions")
    }
}
