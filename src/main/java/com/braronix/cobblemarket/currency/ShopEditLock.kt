package com.braronix.cobblemarket.currency

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory shop editing locks — player UUIDs editing each shop.
 *
 * Entries older than [TIMEOUT_MS] (15 minutes) are pruned, so a lock
 * that was never released does not keep a shop locked indefinitely.
 */
object ShopEditLock {
    private const val TIMEOUT_MS = 15 * 60 * 1000L

    // shopId → (player UUID → millis of the last begin)
    private val editors = ConcurrentHashMap<String, ConcurrentHashMap<UUID, Long>>()

    /**
     * Returns true only when nobody held the shop. A repeat call by a current editor returns false
     * but refreshes that player's timestamp.
     */
    fun begin(shopId: String, player: UUID): Boolean {
        prune()
        var wasLocked = false
        editors.compute(shopId) { _, existing ->
            val map = existing ?: ConcurrentHashMap()
            wasLocked = map.isNotEmpty()
            map[player] = System.currentTimeMillis()
            map
        }
        return !wasLocked
    }

    /** Returns true if this made the shop unlocked (the last editor left). */
    fun end(shopId: String, player: UUID): Boolean {
        var unlocked = false
        // computeIfPresent removes the editor and drops an emptied entry atomically.
        editors.computeIfPresent(shopId) { _, map ->
            map.remove(player)
            if (map.isEmpty()) {
                unlocked = true
                null
            } else {
                map
            }
        }
        return unlocked
    }

    /** Release every lock held by this player. Returns the set of shop ids that became unlocked. */
    fun endAll(player: UUID): Set<String> {
        val released = mutableSetOf<String>()
        for (shopId in editors.keys) {
            // This does not prune, so stale editors of other shops stay until the next begin or
            // isLocked.
            if (end(shopId, player)) released.add(shopId)
        }
        return released
    }

    fun isLocked(shopId: String): Boolean {
        prune()
        return editors[shopId]?.isNotEmpty() == true
    }

    private fun prune() {
        val cutoff = System.currentTimeMillis() - TIMEOUT_MS
        for ((shopId, map) in editors) {
            map.entries.removeIf { it.value < cutoff }
            if (map.isEmpty()) editors.remove(shopId, map)
        }
    }
}
