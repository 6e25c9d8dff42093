package com.braronix.cobblemarket.currency.rewards

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * Server-global progress for the event-point reward system. Per player, three trackers:
 *
 *  - **Hits** — how many times each rule has been granted. Keyed
 *    `"<id>@eventKey|fingerprint"` so each event keeps its own count.
 *  - **Daily** — points granted today per event, stored as
 *    `[lastWorldDay, grantedTotal]`.
 *  - **Daily count** — how many times a rule fired today, stored as
 *    `[lastWorldDay, count]`.
 *
 * Persisted in the overworld's `cobblemarket_points_rewards` store. Day rollover
 * compares the in-world day passed by the caller.
 */
class RewardProgressState private constructor() : SavedData() {

    // ---- hit count ----
    private val rewardHits: MutableMap<UUID, MutableMap<String, Int>> = mutableMapOf()

    // ---- daily cap: eventKey -> [lastWorldDay, grantedToday] ----
    private val rewardDaily: MutableMap<UUID, MutableMap<String, LongArray>> = mutableMapOf()

    // ---- daily COUNT cap (how many times a rule's actions fired today) ----
    // Keys start with the eventKey before '|' so wipes can group by event.
    private val rewardDailyCount: MutableMap<UUID, MutableMap<String, LongArray>> = mutableMapOf()

    // ---- accessors ----
    fun hitCount(playerUuid: UUID, key: String): Int = rewardHits[playerUuid]?.get(key) ?: 0

    fun recordHit(playerUuid: UUID, key: String) {
        // Starts at 1 for a new key, otherwise adds 1. This count never rolls over by day.
        rewardHits.getOrPut(playerUuid) { mutableMapOf() }.merge(key, 1, Int::plus)
        setDirty()
    }

    fun dailyTotal(playerUuid: UUID, eventKey: String, worldDay: Long): Long {
        val entry = rewardDaily[playerUuid]?.get(eventKey) ?: return 0L
        // A stale day reads as 0 without being cleared. The rollover only happens on the next
        // addDaily.
        return if (entry[0] == worldDay) entry[1] else 0L
    }

    fun addDaily(playerUuid: UUID, eventKey: String, worldDay: Long, amount: Long) {
        val byEvent = rewardDaily.getOrPut(playerUuid) { mutableMapOf() }
        val entry = byEvent[eventKey]
        // A missing entry or one from another world day starts fresh at this amount. Yesterday's
        // total is replaced, never added to. Example: [5, 30] plus 10 on day 6 gives [6, 10].
        if (entry == null || entry[0] != worldDay) {
            byEvent[eventKey] = longArrayOf(worldDay, amount)
        } else {
            entry[1] += amount
        }
        setDirty()
    }

    fun dailyCount(playerUuid: UUID, ruleKey: String, worldDay: Long): Long {
        val entry = rewardDailyCount[playerUuid]?.get(ruleKey) ?: return 0L
        // Same rule as dailyTotal: a count stored under an earlier world day reads as 0.
        return if (entry[0] == worldDay) entry[1] else 0L
    }

    fun addDailyCount(playerUuid: UUID, ruleKey: String, worldDay: Long, amount: Long) {
        val byRule = rewardDailyCount.getOrPut(playerUuid) { mutableMapOf() }
        val entry = byRule[ruleKey]
        // Same rollover rule as addDaily: a new world day replaces the stored count rather than
        // adding to it.
        if (entry == null || entry[0] != worldDay) {
            byRule[ruleKey] = longArrayOf(worldDay, amount)
        } else {
            entry[1] += amount
        }
        setDirty()
    }

    /** Wipe every player's reward progress (hit counts, daily totals and daily counts). */
    fun resetAll(): Int {
        // Counts distinct players across all three maps, so a player present in several maps
        // counts once.
        val affected = (rewardHits.keys + rewardDaily.keys + rewardDailyCount.keys).toSet().size
        // Nothing is marked dirty when there was nothing to clear.
        if (affected == 0) return 0
        rewardHits.clear()
        rewardDaily.clear()
        rewardDailyCount.clear()
        setDirty()
        return affected
    }

    /** Wipe one player's reward progress. */
    fun resetPlayer(playerUuid: UUID): Boolean {
        val hadHits = rewardHits.remove(playerUuid) != null
        val hadDaily = rewardDaily.remove(playerUuid) != null
        val hadCount = rewardDailyCount.remove(playerUuid) != null
        // Returns false and skips setDirty when the player had no entry in any map.
        if (!hadHits && !hadDaily && !hadCount) return false
        setDirty()
        return true
    }

    /** Wipe one event's reward progress for every player (hits, daily and daily counts). */
    fun resetEventAll(eventKey: String): Int {
        // A set, so a player touched in several maps is counted once in the result.
        val affected = mutableSetOf<UUID>()
        val hitIt = rewardHits.iterator()
        while (hitIt.hasNext()) {
            val (uuid, byKey) = hitIt.next()
            val keyIt = byKey.keys.iterator()
            while (keyIt.hasNext()) {
                if (eventOfHitKey(keyIt.next()) == eventKey) {
                    // Removing through the iterator avoids a concurrent modification error while
                    // walking the map.
                    keyIt.remove()
                    affected.add(uuid)
                }
            }
            // Drops a player's empty inner map so that later wipes and saves skip them.
            if (byKey.isEmpty()) hitIt.remove()
        }
        val dailyIt = rewardDaily.iterator()
        while (dailyIt.hasNext()) {
            val (uuid, byEvent) = dailyIt.next()
            // Daily totals are keyed by the bare eventKey, so a direct remove is enough here.
            if (byEvent.remove(eventKey) != null) affected.add(uuid)
            if (byEvent.isEmpty()) dailyIt.remove()
        }
        val countIt = rewardDailyCount.iterator()
        while (countIt.hasNext()) {
            val (uuid, byKey) = countIt.next()
            val keyIt = byKey.keys.iterator()
            while (keyIt.hasNext()) {
                if (eventOfFingerprint(keyIt.next()) == eventKey) {
                    keyIt.remove()
                    affected.add(uuid)
                }
            }
            if (byKey.isEmpty()) countIt.remove()
        }
        if (affected.isNotEmpty()) setDirty()
        return affected.size
    }

    /** Wipe one event's reward progress for a single player (hits, daily and daily counts). */
    fun resetEventPlayer(playerUuid: UUID, eventKey: String): Boolean {
        var changed = false
        rewardHits[playerUuid]?.let { byKey ->
            val keyIt = byKey.keys.iterator()
            while (keyIt.hasNext()) {
                if (eventOfHitKey(keyIt.next()) == eventKey) {
                    keyIt.remove()
                    changed = true
                }
            }
            // Removing the empty inner map keeps resetPlayer's return value accurate for this
            // player.
            if (byKey.isEmpty()) rewardHits.remove(playerUuid)
        }
        rewardDaily[playerUuid]?.let { byEvent ->
            if (byEvent.remove(eventKey) != null) changed = true
            if (byEvent.isEmpty()) rewardDaily.remove(playerUuid)
        }
        rewardDailyCount[playerUuid]?.let { byKey ->
            val keyIt = byKey.keys.iterator()
            while (keyIt.hasNext()) {
                if (eventOfFingerprint(keyIt.next()) == eventKey) {
                    keyIt.remove()
                    changed = true
                }
            }
            if (byKey.isEmpty()) rewardDailyCount.remove(playerUuid)
        }
        if (changed) setDirty()
        return changed
    }

    /** eventKey embedded in a hit key (`"<id>@eventKey|fingerprint"`). */
    private fun eventOfHitKey(key: String): String? {
        // Hit keys look like "<id>@eventKey|fingerprint". No '@' gives null, and null never equals
        // an eventKey, so event wipes leave that key alone.
        val at = key.indexOf('@')
        if (at < 0) return null
        val fp = key.substring(at + 1)
        val bar = fp.indexOf('|')
        // The event is the text between the first '@' and the first '|' after it. For
        // "r1@spring|abc" that is "spring". A missing '|' or an empty event gives null.
        return if (bar <= 0) null else fp.substring(0, bar)
    }

    /**
     * Daily-count keys carry the eventKey before the first '|'. A key with no '|' is treated as
     * its own whole event.
     */
    private fun eventOfFingerprint(fp: String): String = fp.substringBefore('|')

    // ---- save ----
    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        // Empty maps write no tag. fromSave treats a missing tag the same as an empty one.
        if (rewardHits.isNotEmpty()) {
            val hitsRoot = CompoundTag()
            rewardHits.forEach { (uuid, byKey) ->
                val p = CompoundTag()
                // Inner keys are used as NBT tag names as they stand, so the load side reads them
                // back unchanged.
                byKey.forEach { (key, count) -> p.putInt(key, count) }
                hitsRoot.put(uuid.toString(), p)
            }
            nbt.put("rewardHits", hitsRoot)
        }
        if (rewardDaily.isNotEmpty()) {
            val dailyRoot = CompoundTag()
            rewardDaily.forEach { (uuid, byEvent) ->
                val p = CompoundTag()
                byEvent.forEach { (event, pair) ->
                    p.put(event, CompoundTag().apply {
                        // Each day and total pair is stored as its own compound with named fields,
                        // not as a long array.
                        putLong("day", pair[0])
                        putLong("total", pair[1])
                    })
                }
                dailyRoot.put(uuid.toString(), p)
            }
            nbt.put("rewardDaily", dailyRoot)
        }
        if (rewardDailyCount.isNotEmpty()) {
            val countRoot = CompoundTag()
            rewardDailyCount.forEach { (uuid, byRule) ->
                val p = CompoundTag()
                byRule.forEach { (ruleKey, pair) ->
                    p.put(ruleKey, CompoundTag().apply {
                        putLong("day", pair[0])
                        putLong("count", pair[1])
                    })
                }
                countRoot.put(uuid.toString(), p)
            }
            nbt.put("rewardDailyCount", countRoot)
        }
        return nbt
    }

    companion object {
        /**
         * The third argument is null, so no data-fixer type is applied when this store is loaded.
         */
        private val TYPE: SavedData.Factory<RewardProgressState> =
            SavedData.Factory({ RewardProgressState() }, { nbt, _ -> fromSave(nbt) }, null)

        /**
         * Always stored on the overworld, so every dimension shares one state.
         */
        fun get(server: MinecraftServer): RewardProgressState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_points_rewards")

        private fun fromSave(tag: CompoundTag): RewardProgressState = RewardProgressState().apply {
            // A missing or unreadable root tag is skipped, and those entries load empty.
            tag.runCatching { getCompound("rewardHits") }.getOrNull()?.let { hitsRoot ->
                hitsRoot.allKeys.forEach { uuidKey ->
                    try {
                        // A bad UUID string throws here. The catch below skips only that player,
                        // and the other players still load.
                        val uuid = UUID.fromString(uuidKey)
                        val byKey = mutableMapOf<String, Int>()
                        hitsRoot.getCompound(uuidKey).let { p -> p.allKeys.forEach { byKey[it] = p.getInt(it) } }
                        // Players with no entries are not added, which keeps the same rule as the
                        // wipe methods.
                        if (byKey.isNotEmpty()) rewardHits[uuid] = byKey
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted reward hits for {}: {}", uuidKey, e.message)
                    }
                }
            }
            tag.runCatching { getCompound("rewardDaily") }.getOrNull()?.let { dailyRoot ->
                dailyRoot.allKeys.forEach { uuidKey ->
                    try {
                        val uuid = UUID.fromString(uuidKey)
                        val byEvent = mutableMapOf<String, LongArray>()
                        dailyRoot.getCompound(uuidKey).let { p ->
                            p.allKeys.forEach { e ->
                                val m = p.getCompound(e)
                                // A missing field reads as 0. A day of 0 means the entry counts as
                                // stale on any later day.
                                byEvent[e] = longArrayOf(m.getLong("day"), m.getLong("total"))
                            }
                        }
                        if (byEvent.isNotEmpty()) rewardDaily[uuid] = byEvent
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted reward daily for {}: {}", uuidKey, e.message)
                    }
                }
            }
            tag.runCatching { getCompound("rewardDailyCount") }.getOrNull()?.let { countRoot ->
                countRoot.allKeys.forEach { uuidKey ->
                    try {
                        val uuid = UUID.fromString(uuidKey)
                        val byRule = mutableMapOf<String, LongArray>()
                        countRoot.getCompound(uuidKey).let { p ->
                            p.allKeys.forEach { ruleKey ->
                                val m = p.getCompound(ruleKey)
                                byRule[ruleKey] = longArrayOf(m.getLong("day"), m.getLong("count"))
                            }
                        }
                        if (byRule.isNotEmpty()) rewardDailyCount[uuid] = byRule
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted reward daily count for {}: {}", uuidKey, e.message)
                    }
                }
            }
        }
    }
}
