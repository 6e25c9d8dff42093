package com.braronix.cobblemarket.overview

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * 整个主世界范围的玩家 snapshot 缓存。
 *
 * 持久化：`world/data/cobblemarket_overview.dat`。
 */
class PlayerSnapshotState private constructor() : SavedData() {

    /**
     * 单个玩家的 snapshot。
     *
     * @param balance     经济余额
     * @param dexSeen     图鉴已见数
     * @param dexCaught   图鉴已捕数
     * @param recordedAt  本 snapshot 写入时刻
     * @param name        上次取到的 MC 名；null = 未知
     * @param playTimeTicks 玩家总游玩 ticks；-1 = 未取到
     */
    data class Snapshot(
        val balance: Long,
        val dexSeen: Int,
        val dexCaught: Int,
        val recordedAt: Long,
        val name: String? = null,
        val playTimeTicks: Int = -1
    )

    private val snapshots: MutableMap<UUID, Snapshot> = mutableMapOf()

    /** 直接拿某个玩家的最新快照（无记录时返回 null）。 */
    fun snapshotOf(uuid: UUID): Snapshot? = snapshots[uuid]

    /** 全部已记录过 snapshot 的玩家 UUID（含已 offline 的）。 */
    fun allPlayers(): Set<UUID> = snapshots.keys

    /** 写入或更新某个玩家的 snapshot。如果数值相同则不触发 dirty。 */
    fun record(uuid: UUID, name: String?, balance: Long, dexSeen: Int, dexCaught: Int, playTimeTicks: Int, now: Long) {
        val old = snapshots[uuid]
        // recordedAt is left out of the comparison, so recording identical values keeps the old
        // timestamp and skips setDirty. Any changed field replaces the whole snapshot, stamped
        // with now.
        if (old != null && old.balance == balance && old.dexSeen == dexSeen && old.dexCaught == dexCaught && old.name == name && old.playTimeTicks == playTimeTicks) return
        snapshots[uuid] = Snapshot(balance, dexSeen, dexCaught, now, name, playTimeTicks)
        setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val map = CompoundTag()
        snapshots.forEach { (uuid, s) ->
            val entry = CompoundTag().apply {
                putLong("balance", s.balance)
                putInt("dexSeen", s.dexSeen)
                putInt("dexCaught", s.dexCaught)
                putLong("recordedAt", s.recordedAt)
                // A null name is not written. On load a missing or blank name becomes null, so a
                // blank name does not survive a save.
                s.name?.let { putString("name", it) }
                // This is written even when it is -1. Entries without playTime also load as -1.
                putInt("playTime", s.playTimeTicks)
            }
            map.put(uuid.toString(), entry)
        }
        nbt.put("snapshots", map)
        return nbt
    }

    companion object {
        private const val KEY = "cobblemarket_overview"

        private val TYPE = SavedData.Factory<PlayerSnapshotState>(
            ::PlayerSnapshotState,
            { nbt, _ ->
                val state = PlayerSnapshotState()
                val map = nbt.getCompound("snapshots")
                for (key in map.allKeys) {
                    // Each entry is handled on its own: a key that is not a UUID is logged and
                    // skipped while the rest still load. Missing numeric fields read as 0.
                    try {
                        val entry = map.getCompound(key)
                        val uuid = UUID.fromString(key)
                        val s = Snapshot(
                            balance = entry.getLong("balance"),
                            dexSeen = entry.getInt("dexSeen"),
                            dexCaught = entry.getInt("dexCaught"),
                            recordedAt = entry.getLong("recordedAt"),
                            name = if (entry.contains("name")) entry.getString("name").takeIf { it.isNotBlank() } else null,
                            playTimeTicks = if (entry.contains("playTime")) entry.getInt("playTime") else -1
                        )
                        state.snapshots[uuid] = s
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn(
                            "Skipping corrupted overview snapshot for '{}': {}",
                            key, e.message
                        )
                    }
                }
                state
            },
            null
        )

        /** 获取主世界的状态实例（不存在时创建）。*/
        fun get(server: MinecraftServer): PlayerSnapshotState {
            val ds = server.overworld().dataStorage
            // This always uses the overworld's storage, so every caller shares one instance,
            // loaded through TYPE or created empty.
            return ds.computeIfAbsent(TYPE, KEY)
        }
    }
}
