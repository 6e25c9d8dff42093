package com.braronix.cobblemarket.util

import com.braronix.cobblemarket.network.sendSound
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

/** 请求节流:按玩家与请求键限制最小间隔 */
object RequestThrottle {
    /** 读请求最小间隔 */
    const val READ_INTERVAL_MS = 500L
    /** 写请求最小间隔 */
    const val WRITE_INTERVAL_MS = 500L
    /** 重复写请求最小间隔 */
    const val REPEAT_WRITE_INTERVAL_MS = 250L
    private val lastRequest = ConcurrentHashMap<String, Long>()

    /** true=放行(并登记本次)；false=间隔内太频繁,调用方应静默丢弃。逐键 CAS,无外部锁 */
    fun allow(playerUuid: UUID, key: String, minIntervalMs: Long): Boolean {
        // Monotonic nanoTime keeps intervals correct across wall-clock changes; stored values are
        // only compared with each other.
        val now = System.nanoTime()
        val minIntervalNanos = minIntervalMs * 1_000_000L
        val mapKey = "$playerUuid:$key"
        while (true) {
            val last = lastRequest[mapKey]
            // A request inside the interval is rejected without updating the stored time, so
            // rejected spam does not extend the wait.
            if (last != null && now - last < minIntervalNanos) return false
            if (last == null) {
                // A null result means this thread created the entry; otherwise another thread won
                // and the loop reads again.
                if (lastRequest.putIfAbsent(mapKey, now) == null) return true
            } else {
                // Compare-and-replace succeeds only if no other thread changed the time since it
                // was read; on failure the loop retries.
                if (lastRequest.replace(mapKey, last, now)) return true
            }
        }
    }

    /** 写网络 handler 入口便捷:未超速直接放行;超速给点击者发红字 too_fast 提示,返回 false=调用方应 return */
    fun allowNotify(player: ServerPlayer, key: String, minIntervalMs: Long): Boolean {
        if (allow(player.uuid, key, minIntervalMs)) return true
        player.displayClientMessage(
            Component.translatable("cobblemarket.gui.too_fast").withStyle(ChatFormatting.RED), true
        )
        // 播放失败音效提示「过快」
        player.sendSound("result_fail")
        return false
    }

    /** 玩家下线时清理其节流条目, 防止内存泄漏 */
    fun onDisconnect(playerUuid: UUID) {
        val prefix = "$playerUuid:"
        // The trailing colon in the prefix keeps one player's keys from matching another UUID.
        lastRequest.keys.removeIf { it.startsWith(prefix) }
    }
}
