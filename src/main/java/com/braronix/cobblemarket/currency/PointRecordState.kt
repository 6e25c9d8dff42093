/*
 * Keeps each player's recent point changes as saved world data, with a single instance fetched or
 * created through get on the overworld's data storage. append adds a record and marks the data
 * dirty. The shared add step caps each player at 50 entries and, once the server-wide count passes
 * 20000, prunes down to 18000 by repeatedly dropping the oldest head entry across all players.
 * save flattens every entry into one NBT list, and loading replays that list through add, so both
 * caps apply again on load and a malformed entry is skipped with a warning.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * 积分记录存档状态：存储每个玩家最近的积分变动历史。
 *
 * ## 存储规模边界
 * - 每个玩家最近 [MAX_PER_PLAYER] 条。
 * - 全服总量超过 [MAX_TOTAL] 时，按时间删除最旧的记录，直到剩余 [MAX_TOTAL] - [PRUNE_BATCH] 条。
 */
class PointRecordState private constructor() : SavedData() {

    /** 玩家 UUID -> 记录时间序列（从旧到新）。 */
    private val records = mutableMapOf<UUID, MutableList<PointRecord>>()
    /**
     * Count of records across all lists, kept in step by add and pruneOldest; it is not saved but
     * rebuilt when loading replays add.
     */
    private var total = 0

    companion object {
        const val MAX_PER_PLAYER = 50
        private const val MAX_TOTAL = 20000
        private const val PRUNE_BATCH = 2000

        /**
         * The first lambda builds an empty state when no saved file exists, and the second
         * rebuilds one from the saved NBT.
         */
        private val TYPE: Factory<PointRecordState> = Factory(
            { PointRecordState() },
            { nbt, provider ->
                PointRecordState().also { state ->
                    val list = nbt.getList("records", Tag.TAG_COMPOUND.toInt())
                    // save writes each player's entries oldest to newest, so replaying in list
                    // order keeps each player's order intact.
                    list.forEach {
                        try {
                            val c = it as CompoundTag
                            state.add(
                                c.getUUID("uuid"),
                                PointRecord(
                                    amount = c.getLong("amount"),
                                    balanceAfter = c.getLong("balanceAfter"),
                                    at = c.getLong("at")
                                )
                            )
                        } catch (e: Exception) {
                            // An exception on one entry, such as a failed cast, only skips that
                            // entry, and the rest still load.
                            CobbleMarket.LOGGER.warn("Skipping corrupted point record: {}", e.message)
                        }
                    }
                }
            },
            null
        )

        fun get(server: MinecraftServer): PointRecordState {
            return server.overworld().dataStorage
                .computeIfAbsent(TYPE, "cobblemarket_point_records")
        }
    }

    /** 追加一条积分记录（按玩家上限淘汰最旧条目，超出全服上限时批量修剪）。 */
    fun append(playerUuid: UUID, record: PointRecord) {
        add(playerUuid, record)
        // Only append marks the data dirty, so the load path, which calls add directly, does not.
        setDirty()
    }

    private fun add(playerUuid: UUID, record: PointRecord) {
        val list = records.getOrPut(playerUuid) { mutableListOf() }
        list.add(record)
        total++
        while (list.size > MAX_PER_PLAYER) {
            // Lists are appended oldest first, so index 0 is the oldest; the 51st record for a
            // player drops that player's first one.
            list.removeAt(0)
            total--
        }
        // Pruning starts only above 20000 and brings the total down to 18000, so it runs about
        // once per 2000 additions rather than on every add.
        if (total > MAX_TOTAL) pruneOldest()
    }

    /** 获取玩家最近的积分记录（从新到旧）。 */
    fun recent(playerUuid: UUID): List<PointRecord> =
        records[playerUuid]?.asReversed()?.toList() ?: emptyList()

    /** 滚动修剪：反复删除全服最旧的记录，直到总数不超过 [MAX_TOTAL] - [PRUNE_BATCH]。 */
    private fun pruneOldest() {
        // 20000 - 2000 = 18000.
        val target = MAX_TOTAL - PRUNE_BATCH
        while (total > target) {
            var oldestUuid: UUID? = null
            var oldestAt = Long.MAX_VALUE
            for ((uuid, list) in records) {
                // Each list's first entry is its oldest, so comparing the heads finds the oldest
                // record on the server, at a cost of one pass over all players per removal.
                val record = list.firstOrNull() ?: continue
                // A strict comparison means ties go to the first player met in map iteration.
                if (record.at < oldestAt) {
                    oldestAt = record.at
                    oldestUuid = uuid
                }
            }
            // Stops the loop if no non-empty list remains, which could otherwise spin forever when
            // total overstates the real count.
            val uuid = oldestUuid ?: break
            val list = records[uuid] ?: break
            list.removeAt(0)
            total--
            if (list.isEmpty()) records.remove(uuid)
        }
    }

    /**
     * Each record becomes its own compound with the player UUID repeated, the flat form the loader
     * expects.
     */
    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        records.forEach { (uuid, entries) ->
            entries.forEach { r ->
                list.add(CompoundTag().apply {
                    putUUID("uuid", uuid)
                    putLong("amount", r.amount)
                    putLong("balanceAfter", r.balanceAfter)
                    putLong("at", r.at)
                })
            }
        }
        nbt.put("records", list)
        return nbt
    }
}
