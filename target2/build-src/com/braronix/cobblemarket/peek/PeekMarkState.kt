package com.braronix.cobblemarket.peek

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * Server-wide persistent map of [target player → [marker UUID → mark]].
 *
 * Backed by Minecraft's [SavedData], so marks survive server restart. Stored as
 * a single per-server data file in the overworld's data storage.
 */
class PeekMarkState private constructor() : SavedData() {

    /**
     * One mark record.
     *
     * [reason] is nullable: null when the marker gave no reason.
     */
    data class Mark(val byName: String, val at: Long, val reason: String?)

    /** target → (marker UUID → mark). One mark per (target, marker) pair. */
    private val marks: MutableMap<UUID, MutableMap<UUID, Mark>> = mutableMapOf()

    /** All marks against [target], sorted ascending by time so oldest is first. */
    fun marksFor(target: UUID): List<Mark> {
        val map = marks[target] ?: return emptyList()
        /**
         * This returns a new list, so callers cannot change the stored marks through it.
         */
        return map.values.sortedBy { it.at }
    }

    /** True iff [target] has at least one mark. */
    fun isMarked(target: UUID): Boolean = marks[target]?.isNotEmpty() == true

    /** Returns the mark [by] left on [target], or null. */
    fun get(target: UUID, by: UUID): Mark? = marks[target]?.get(by)

    /** Adds or replaces [by]'s mark on [target]. Pass null [reason] for no reason. */
    fun set(target: UUID, by: ServerPlayer, reason: String?) {
        // Replacing a mark resets `at` to now. `byName` holds the marker's name at marking time,
        // so a later rename shows only after re-marking.
        marks.getOrPut(target) { mutableMapOf() }[by.uuid] =
            Mark(byName = by.gameProfile.name, at = System.currentTimeMillis(), reason = reason)
        setDirty()
    }

    /** Removes [by]'s mark on [target]. Returns true iff a mark was removed. */
    fun clear(target: UUID, by: UUID): Boolean {
        val byMap = marks[target] ?: return false
        if (byMap.remove(by) == null) return false
        // Dropping the emptied target keeps `isMarked` accurate and keeps empty entries out of the
        // saved file.
        if (byMap.isEmpty()) marks.remove(target)
        setDirty()
        return true
    }

    /** Removes every mark on [target]. Returns how many were removed. */
    fun clearAll(target: UUID): Int {
        val byMap = marks.remove(target) ?: return 0
        // An empty entry is removed without marking dirty, since nothing observable changed.
        if (byMap.isEmpty()) return 0
        setDirty()
        return byMap.size
    }

    /** Forces dirty + immediate save of the overworld's data storage. */
    fun saveNow(server: MinecraftServer) {
        // Marking dirty first makes the save below actually write this data. It writes every dirty
        // data file in the overworld storage, not just this one.
        setDirty()
        try {
            server.overworld().dataStorage.save()
        } catch (e: Exception) {
            CobbleMarket.LOGGER.error("CobbleMarket: failed to save peek marks", e)
        }
    }

    public override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val outer = CompoundTag()
        marks.forEach { (target, byMap) ->
            val inner = CompoundTag()
            byMap.forEach { (by, m) ->
                inner.put(by.toString(), CompoundTag().apply {
                    putString("byName", m.byName)
                    putLong("at", m.at)
                    // Persist `reason` only when set.
                    if (m.reason != null) putString("reason", m.reason)
                })
            }
            outer.put(target.toString(), inner)
        }
        nbt.put("marks", outer)
        return nbt
    }

    companion object {
        private const val KEY = "cobblemarket_peek_marks"

        /**
         * The null data-fix type means stored NBT is read as-is with no version upgrade.
         */
        private val TYPE = SavedData.Factory<PeekMarkState>(
            { PeekMarkState() },
            { nbt, _ ->
                val state = PeekMarkState()
                // A missing "marks" tag reads as an empty compound, so a fresh save loads as an
                // empty state.
                val outer = nbt.getCompound("marks")
                for (targetKey in outer.allKeys) {
                    try {
                        val target = UUID.fromString(targetKey)
                        val inner = outer.getCompound(targetKey)
                        // inner.keys are by-UUID strings, values are CompoundTags;
                        // a compound holding mark fields directly is skipped.
                        if (inner.contains("byName")) continue
                        for (byKey in inner.allKeys) {
                            try {
                                val m = inner.getCompound(byKey)
                                // A key that is not a UUID throws here and only that mark is
                                // skipped.
                                val by = UUID.fromString(byKey)
                                // The target entry is created only once a mark parses, so a target
                                // whose marks all fail gets no entry.
                                state.marks.getOrPut(target) { mutableMapOf() }[by] =
                                    // `reason` is optional; missing or blank reads as null.
                                    Mark(
                                        byName = m.getString("byName"),
                                        at = m.getLong("at"),
                                        reason = if (m.contains("reason")) {
                                            m.getString("reason").takeIf { it.isNotBlank() }
                                        } else null
                                    )
                            } catch (e: Exception) {
                                CobbleMarket.LOGGER.warn(
                                    "Skipping corrupted peek mark for '{}' by '{}': {}",
                                    targetKey, byKey, e.message
                                )
                            }
                        }
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn(
                            "Skipping corrupted peek marks for '{}': {}",
                            targetKey, e.message
                        )
                    }
                }
                state
            },
            null
        )

        fun get(server: MinecraftServer): PeekMarkState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, KEY)

        /** Trim user-supplied reason: replace '§' and line breaks with spaces, enforce 80-char cap. */
        fun sanitizeReason(raw: String): String? {
            val cleaned = raw
                .replace('§', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim()
                .take(80)
            // Returning null lets callers treat input that is empty after cleaning as "no reason".
            // For example, "  §\n " becomes null, while "§cHi" becomes "cHi".
            return cleaned.ifEmpty { null }
        }
    }
}
