package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.PhotoTipsPayload
import com.braronix.cobblemarket.network.RequestPhotoTipsPayload
import com.braronix.cobblemarket.platform.sendToServer

/**
 * Client-side cache of per-photo tip totals, fetched lazily on demand and reused.
 * A small debounce keeps the request packet from being sent too often for the same photo.
 */
object PhotoTipTotals {
    data class Totals(val primary: Long, val points: Long) {
        /**
         * Negative values count as empty, the same as zero.
         */
        val isEmpty: Boolean get() = primary <= 0 && points <= 0
    }

    private val cache = HashMap<String, Totals>()
    private val lastRequest = HashMap<String, Long>()
    private const val REQUEST_MIN_INTERVAL_MS = 2000L

    /** Requests the totals for [contentHash] once (re-asks at most every couple seconds). */
    fun request(contentHash: String) {
        val now = System.currentTimeMillis()
        val last = lastRequest[contentHash]
        // Example: after a send at 10000 ms, a call at 11500 is skipped and one at 12000 is sent.
        if (last != null && now - last < REQUEST_MIN_INTERVAL_MS) return
        // The time is stored before sending, so the throttle holds even if no reply ever comes.
        lastRequest[contentHash] = now
        RequestPhotoTipsPayload(contentHash).sendToServer()
    }

    /** Applies a server reply to the cache. */
    fun onData(payload: PhotoTipsPayload) {
        // Each reply overwrites the cached entry, whether or not it was requested.
        cache[payload.contentHash] = Totals(payload.primary, payload.points)
    }

    /**
     * Null means no reply has arrived since the last reset.
     */
    fun get(contentHash: String): Totals? = cache[contentHash]

    /** Clears everything, so totals refetch. */
    fun reset() {
        cache.clear()
        lastRequest.clear()
    }
}
