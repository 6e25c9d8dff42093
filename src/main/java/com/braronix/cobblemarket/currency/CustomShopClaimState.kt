/*
 * Tracks, per shop and player, how many units of each limited entry were claimed in the current
 * rolling cap window, and persists it in the overworld's saved data. Callers first get a live
 * Period from periodFor, which rolls an expired window, then check remaining against a quota, and
 * finally call recordClaim to count the units. recordClaim also opens the window and marks the
 * state dirty. Windows roll lazily on read, never on a timer. save prunes very old periods, and
 * readNbt restores them one at a time.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/**
 * 自定义商店**限定品**按封顶期的领取记录(每玩家,跨服务器重启)。
 *
 * 一项领取记录 = 「该条目在一个封顶期滑动窗口内已领取件数」。
 *
 * 键格式 `"$shopId|$uuid"`。
 * 滚动窗:窗口到期或未启动 → 清空已领,下次领取时记 `now` 开新窗口,条目全量恢复封顶。
 */
class CustomShopClaimState private constructor() : SavedData() {


    /** 某「店(商店id×玩家)封顶期」的状态:窗口起点 + 各条目已领件数 + 一次性标记。 */
    class Period(
        var startedAt: Long = 0L,
        internal val claimed: MutableMap<String, Int> = LinkedHashMap(),
        /**
         * 该期的「一次性」标记。一旦置位,窗口滚动也不会清除它,存档时该期也不会被当作过期清理;
         * 只能通过 [clearShop] 清除。
         */
        var once: Boolean = false
    )

    /**
     * Keyed by "shopId|uuid"; a key stays present after its window rolls, holding startedAt 0 and
     * an empty claimed map until pruned or cleared.
     */
    private val periods: MutableMap<String, Period> = LinkedHashMap()

    /**
     * 取指定 `(shopId, uuid)` 当前有效的封顶期(自动滚动窗口:过期则清空)。
     * 返回的 [Period] 是活引用 —— 调用方可读 `once`/`claimed`,改完后走 [recordClaim] 写回以标脏。
     */
    fun periodFor(shopId: String, playerUuid: UUID, now: Long, periodMillis: Long): Period {
        /**
         * An unknown key yields a fresh detached Period that is not stored, so nothing persists
         * until recordClaim inserts it.
         */
        val period = periods[key(shopId, playerUuid)] ?: return Period()
        when {
            // With caps disabled the period is returned untouched, even if its window is long
            // over.
            periodMillis <= 0L -> Unit // 关闭封顶:不滚动,原样返回
            // Example: periodMillis 3,600,000, startedAt 1,000, now 3,601,000 gives a difference
            // of 3,600,000, which is at least the period, so the window resets. The once flag
            // survives the reset.
            period.startedAt <= 0L || now - period.startedAt >= periodMillis -> {
                // The start is zeroed rather than set to now, so the next window opens at the
                // moment of the next actual claim.
                period.startedAt = 0L
                period.claimed.clear()
                setDirty()
            }
            // 系统时间被回调到窗口起点之前:把起点拨回 now。
            now < period.startedAt -> {
                period.startedAt = now
                setDirty()
            }
        }
        return period
    }

    /** 该期内某条目还可领件数 = quota - claimed(不足则 0)。 */
    fun remaining(period: Period, entryId: String, quota: Int): Int =
        (quota - (period.claimed[entryId] ?: 0)).coerceAtLeast(0)

    /**
     * 登记这次领取(开窗+计件;[once]=true 时另置一次性标记),并使对应 `(店,玩家)` 期 dirty。
     * 改完须保证该 [period] 已作为 `periods[key]` 的值(本方法内兜底再写回一次)。[delivered]≤0 不记。
     */
    fun recordClaim(
        shopId: String,
        playerUuid: UUID,
        period: Period,
        entryId: String,
        delivered: Int,
        now: Long,
        once: Boolean = false
    ) {
        // A zero or negative delivery changes nothing, so it neither opens a window nor creates a
        // stored record.
        if (delivered <= 0) return
        val k = key(shopId, playerUuid)
        // This is an identity check, which re-inserts the detached Period that periodFor returns
        // for a key that is not yet stored.
        if (periods[k] !== period) periods[k] = period
        // A fresh or just-rolled period starts its window at this first real claim.
        if (period.startedAt <= 0L) period.startedAt = now
        if (once) period.once = true
        // Counts accumulate within a window; for example, 2 already claimed plus 3 delivered
        // stores 5.
        period.claimed[entryId] = (period.claimed[entryId] ?: 0) + delivered
        setDirty()
    }

    /**
     * 指定 `(商店 id, 玩家)` 当前封顶窗口的下次自动重置时刻(绝对毫秒)= `startedAt + periodMillis`。
     * 窗口未启动/未命中 → 0。
     */
    fun nextResetAt(shopId: String, playerUuid: UUID, periodMillis: Long): Long {
        // This does not roll the window, so the returned time can already be in the past if
        // periodFor has not been called since expiry.
        val period = periods[key(shopId, playerUuid)] ?: return 0L
        if (period.startedAt <= 0L) return 0L
        return period.startedAt + periodMillis
    }

    /**
     * 清除某商店**全部玩家**的封顶期记录(窗口+已领件数,含一次性标记)= 一键解除该店已封的全部封顶。
     * 不影响其它商店;清空后该店所有封死条目立刻可再领一轮。返回是否真的清掉了记录。
     */
    fun clearShop(shopId: String): Boolean {
        // The trailing separator keeps shop "a" from matching keys of shop "ab".
        val prefix = "$shopId|"
        val removed = periods.keys.removeAll { it.startsWith(prefix) }
        if (removed) setDirty()
        return removed
    }

    private fun key(shopId: String, playerUuid: UUID) = "$shopId|$playerUuid"

    // ─── 持久化 ─────────────────────────────────────────────

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        // 清理远古过期期(> 370 天,best-effort):带一次性标记的期永不清(只能 clear),其余按时间滚动,远古即废。
        val cutoff = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 370
        // The cutoff is 370 days in milliseconds. Periods with startedAt 0 are kept because the
        // range starts at 1, and periods flagged once are never pruned here.
        periods.entries.removeAll { !it.value.once && it.value.startedAt in 1..cutoff }

        // Each period is written as a compound holding key, startedAt, an optional once flag, and
        // a claimed list of entry/count pairs.
        val list = ListTag()
        for ((k, period) in periods) {
            val c = CompoundTag()
            c.putString("key", k)
            c.putLong("startedAt", period.startedAt)
            if (period.once) c.putBoolean("once", true) // false 时不写(读时缺省=false)
            val cl = ListTag()
            for ((entryId, count) in period.claimed) {
                val e = CompoundTag()
                e.putString("entry", entryId)
                e.putInt("count", count)
                cl.add(e)
            }
            c.put("claimed", cl)
            list.add(c)
        }
        nbt.put("periods", list)
        return nbt
    }

    /**
     * 按条隔离读盘:单条"店|玩家"期损坏只丢该条、不连带整张封顶表全清空。
     * [Period.once] 缺省=false。这里存的是"期开始→至今已领件数"。
     */
    private fun readNbt(nbt: CompoundTag) {
        val list = nbt.getList("periods", Tag.TAG_COMPOUND.toInt())
        for (element in list) {
            try {
                // A non-compound element throws here, and the catch below skips only that element.
                val c = element as CompoundTag
                val rawKey = c.getString("key")
                // Records without a key cannot be addressed, so they are dropped.
                if (rawKey.isEmpty()) continue
                val period = Period(
                    startedAt = if (c.contains("startedAt")) c.getLong("startedAt") else 0L,
                    once = c.contains("once") && c.getBoolean("once")
                )
                val cl = c.getList("claimed", Tag.TAG_COMPOUND.toInt())
                for (ce in cl) {
                    val e = ce as CompoundTag
                    val entryId = e.getString("entry")
                    // Entries with empty ids are dropped, and negative counts are clamped to 0 so
                    // that remaining never exceeds the quota.
                    if (entryId.isNotEmpty()) period.claimed[entryId] = e.getInt("count").coerceAtLeast(0)
                }
                // A duplicate key in the saved list overwrites the earlier one; the last one wins.
                periods[rawKey] = period
            } catch (e: Exception) {
                // A failure is logged and the loop continues, so one bad period does not discard
                // the others.
                CobbleMarket.LOGGER.warn("Skipping corrupted custom shop claim period: {}", e.message)
            }
        }
    }

    companion object {
        /**
         * The first lambda builds an empty state when nothing is saved yet, and the second
         * rebuilds it from the stored tag.
         */
        private val TYPE = SavedData.Factory(
            { CustomShopClaimState() },
            { nbt, _ -> CustomShopClaimState().apply { readNbt(nbt) } },
            null
        )

        /**
         * The state is stored in the overworld's data storage under a fixed name, so every
         * dimension shares one claim table.
         */
        fun get(server: MinecraftServer): CustomShopClaimState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_custom_shop_claims")
    }
}
