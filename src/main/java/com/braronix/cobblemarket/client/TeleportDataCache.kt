/*
 * Keeps client-side teleport panel data pushed by the server: tabs, world ids and revision through
 * accept, and the application list through acceptApplications. The request methods only send a
 * request, and the data arrives later through the accept methods. Per-entry cooldowns are timed
 * locally from startCooldown timestamps. reset returns everything to the initial unloaded state.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.RequestTeleportApplicationsPayload
import com.braronix.cobblemarket.network.RequestTeleportDataPayload
import com.braronix.cobblemarket.network.TeleportApplicationsPayload
import com.braronix.cobblemarket.network.TeleportDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.teleport.TeleportApplication
import com.braronix.cobblemarket.teleport.TeleportEntry
import com.braronix.cobblemarket.teleport.TeleportTab

/** 传送面板数据的客户端缓存。 */
object TeleportDataCache {

    /** 服务端下发的点位分类。 */
    var tabs: List<TeleportTab> = emptyList()
        private set

    /**
     * Starts at -1 so the first payload with any revision of 0 or more is taken.
     */
    var revision: Int = -1
        private set

    var loaded: Boolean = false
        private set

    /** 服务端下发的传送申请列表。 */
    var applications: List<TeleportApplication> = emptyList()
        private set

    var applicationsLoaded: Boolean = false
        private set

    /** 服务端下发的世界 id 列表。 */
    var worldIds: List<String> = emptyList()
        private set

    /** 上次使用某点位的时间戳（客户端本地冷却计时，值为本地毫秒）。 */
    private val lastUseAt = mutableMapOf<String, Long>()

    fun accept(payload: TeleportDataPayload) {
        if (payload.revision < revision) return  // 丢弃乱序的旧推送
        // A payload with the same revision is still taken and replaces the current data.
        revision = payload.revision
        tabs = payload.tabs
        worldIds = payload.worldIds
        loaded = true
    }

    /** 请求最新传送数据。 */
    fun requestRefresh() {
        sendToServer(RequestTeleportDataPayload())
    }

    /**
     * Has no revision check, so the last payload received wins.
     */
    fun acceptApplications(payload: TeleportApplicationsPayload) {
        applications = payload.applications
        applicationsLoaded = true
    }

    fun requestApplications() {
        sendToServer(RequestTeleportApplicationsPayload())
    }

    /**
     * Searches tabs in order and returns the first matching id, or null before any data is loaded.
     */
    fun findEntry(id: String): TeleportEntry? =
        tabs.asSequence().flatMap { it.entries }.find { it.id == id }

    /**
     * An unknown tab id gives an empty list rather than null.
     */
    fun entriesFor(tabId: String): List<TeleportEntry> =
        tabs.find { it.id == tabId }?.entries ?: emptyList()

    /**
     * Uses the local wall clock, and each use overwrites the previous timestamp.
     */
    fun startCooldown(entryId: String) {
        lastUseAt[entryId] = System.currentTimeMillis()
    }

    /** 该点位剩余冷却秒数（0 表示可传送）。 */
    fun remainingSeconds(entry: TeleportEntry): Int {
        if (entry.cooldownSeconds <= 0) return 0
        // An entry never started with startCooldown counts as ready.
        val last = lastUseAt[entry.id] ?: return 0
        // The 1000L multiplier makes the product a Long before it is added to the timestamp.
        val leftMs = last + entry.cooldownSeconds * 1000L - System.currentTimeMillis()
        // Rounds partial seconds up, so 1500 ms left gives (1500+999)/1000 = 2 and 1 ms left gives
        // 1.
        return if (leftMs <= 0) 0 else ((leftMs + 999) / 1000).toInt().coerceAtLeast(1)
    }

    fun reset() {
        tabs = emptyList()
        revision = -1
        loaded = false
        applications = emptyList()
        applicationsLoaded = false
        worldIds = emptyList()
        lastUseAt.clear()
    }
}
