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
        val map = editors.computeIfAbsent(shopId) { ConcurrentHashMap() }
        val wasLocked = map.isNotEmpty()
        map[player] = System.currentTimeMillis()
        return !wasLocked
    }

    /** Returns true if this made the shop unlocked (the last editor left). */
    fun end(shopId: String, player: UUID): Boolean {
        val map = editors[shopId] ?: return false
        map.remove(player)
        if (map.isNotEmpty()) return false
        // The two-argument remove drops the entry only if it still maps to this same inner map.
        editors.remove(shopId, map)
        return true
    }

    /** Release every lock held by this player. Returns the set of shop ids that became unlocked. */
    fun endAll(player: UUID): Set<String> {
        val released = mutableSetOf<String>()
        for ((shopId, map) in editors) {
            // This does not prune, so stale editors of other shops stay until the next begin or
            // isLocked.
            if (map.remove(player) != null && map.isEmpty()) {
                if (editors.remove(shopId, map)) released.add(shopId)
            }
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
