/*
 * Keeps one saved snapshot per peeker UUID in a map and persists it as world saved data in the
 * overworld's data storage. Callers get the shared instance through the companion `get`; `put` and
 * `remove` mark it dirty so the storage writes it on its next save, and `saveNow` forces an
 * immediate write. `save` turns each entry into a compound in a "sessions" list, and `readNbt`
 * reverses this, using defaults for any missing key.
 */
package com.braronix.cobblemarket.peek

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * NBT 持久化的 peek 会话状态, 以 peeker UUID 为键保存 peek 前的位置、模式和状态.
 */
class PeekState private constructor() : SavedData() {

    /**
     * Mutable snapshot of a peeker's state. The default values here match the fallbacks `readNbt`
     * uses when a key is absent.
     */
    class SavedState(
        var targetUuid: UUID,
        var worldKey: String = "",
        var x: Double = 0.0, var y: Double = 0.0, var z: Double = 0.0,
        var yaw: Float = 0f, var pitch: Float = 0f,
        var gameMode: String = "SURVIVAL",
        val effects: MutableList<CompoundTag> = ArrayList(),
        var fireTicks: Int = 0,
        var air: Int = 300,
        var startedAt: Long = 0L,
    )

    private val sessions = mutableMapOf<UUID, SavedState>()

    fun hasSessions(): Boolean = sessions.isNotEmpty()
    /**
     * Returns a copy, so callers can iterate it while `put` or `remove` change the live map.
     */
    fun all(): Map<UUID, SavedState> = sessions.toMap()
    operator fun get(peekerUuid: UUID): SavedState? = sessions[peekerUuid]

    fun put(peekerUuid: UUID, saved: SavedState) {
        sessions[peekerUuid] = saved
        // Marking dirty makes the data storage write this state on its next save; without it the
        // change would not be persisted.
        setDirty()
    }

    fun remove(peekerUuid: UUID): SavedState? {
        // An unknown UUID returns null and leaves the dirty flag untouched.
        val removed = sessions.remove(peekerUuid) ?: return null
        setDirty()
        return removed
    }

    /**
     * Marks dirty first so the storage save writes this data. A failure is logged, not thrown.
     */
    fun saveNow(server: MinecraftServer) {
        setDirty()
        try { server.overworld().dataStorage.save() }
        catch (e: Exception) { CobbleMarket.LOGGER.error("CobbleMarket: failed to save peek state", e) }
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        sessions.forEach { (peekerUuid, s) ->
            val c = CompoundTag()
            c.putUUID("peeker", peekerUuid)
            c.putUUID("target", s.targetUuid)
            c.putString("world", s.worldKey)
            c.putDouble("x", s.x); c.putDouble("y", s.y); c.putDouble("z", s.z)
            c.putFloat("yaw", s.yaw); c.putFloat("pitch", s.pitch)
            c.putString("mode", s.gameMode)
            val eff = ListTag()
            // Each effect tag is copied, so later changes to `s.effects` cannot alter the list
            // being written.
            s.effects.forEach { eff.add(it.copy()) }
            c.put("effects", eff)
            c.putInt("fireTicks", s.fireTicks)
            c.putInt("air", s.air)
            c.putLong("startedAt", s.startedAt)
            list.add(c)
        }
        nbt.put("sessions", list)
        return nbt
    }

    private fun readNbt(nbt: CompoundTag) {
        val list = nbt.getList("sessions", Tag.TAG_COMPOUND.toInt())
        for (tag in list) {
            // 单个 session 损坏时只跳过该 session, 其余 session 照常加载.
            try {
                val c = tag as CompoundTag
                // A session missing either UUID is skipped rather than loaded with a made-up key.
                if (!c.hasUUID("peeker") || !c.hasUUID("target")) continue
                val peeker = c.getUUID("peeker") ?: continue
                val target = c.getUUID("target") ?: continue
                val s = SavedState(
                    targetUuid = target,
                    worldKey = if (c.contains("world")) c.getString("world") else "",
                    x = if (c.contains("x")) c.getDouble("x") else 0.0,
                    y = if (c.contains("y")) c.getDouble("y") else 0.0,
                    z = if (c.contains("z")) c.getDouble("z") else 0.0,
                    yaw = if (c.contains("yaw")) c.getFloat("yaw") else 0f,
                    pitch = if (c.contains("pitch")) c.getFloat("pitch") else 0f,
                    gameMode = if (c.contains("mode")) c.getString("mode") else "SURVIVAL",
                    fireTicks = if (c.contains("fireTicks")) c.getInt("fireTicks") else 0,
                    air = if (c.contains("air")) c.getInt("air") else 300,
                    startedAt = if (c.contains("startedAt")) c.getLong("startedAt") else 0L,
                )
                val eff = c.getList("effects", Tag.TAG_COMPOUND.toInt())
                for (e in eff) {
                    // Effect entries that are not compounds are skipped one by one.
                    val ec = e as? CompoundTag ?: continue
                    s.effects.add(ec.copy())
                }
                // If two entries share a peeker UUID, the later one wins.
                sessions[peeker] = s
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("Skipping corrupted peek session: {}", e.message)
            }
        }
    }

    companion object {
        fun get(server: MinecraftServer): PeekState {
            // Loads "cobblemarket_peek" from storage or creates an empty state. Using the
            // overworld always gives one instance per server.
            return server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_peek") as PeekState
        }

        /**
         * The first lambda builds a new empty state and the second loads one from saved NBT. The
         * third argument is null.
         */
        private val TYPE: SavedData.Factory<PeekState> = SavedData.Factory(
            { PeekState() },
            { nbt, _ -> PeekState().also { it.readNbt(nbt) } },
            null,
        )
    }
}
