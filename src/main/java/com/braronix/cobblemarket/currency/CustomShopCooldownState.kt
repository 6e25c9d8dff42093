/*
 * Remembers when each player last bought from a shop, and from each shop entry, so purchase
 * cooldowns survive restarts. Shop-level and entry-level timestamps live in two maps keyed by
 * joined strings. Both kinds share one remaining-time routine, and the *Until helpers turn that
 * into an absolute time. Callers record a purchase after it succeeds. A later query compares the
 * stored time with the given cooldown, and the cooldown length itself is never stored, so it can
 * change between calls. save prunes timestamps older than about a year, and readNbt reloads
 * entries one at a time.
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
 * 自定义商店的**购买间隔**记录(每玩家,跨服务器重启)。
 *
 * - 商店级间隔 [shopPurchases]:键 `商店 id|玩家`。
 * - 条目级间隔 [slotPurchases]:键 `商店 id|玩家|entryId`。
 *   只记「上次购买绝对时间」,不需开窗/记件。
 *
 * 间隔到期后重新可购;存档时清理早已过期的远古记录。
 */
class CustomShopCooldownState private constructor() : SavedData() {

    // key → 上次成功购买的绝对时间戳 ms
    private val shopPurchases: MutableMap<String, Long> = LinkedHashMap()
    /**
     * Its keys extend the shop key with "|entryId", so they share the "shopId|" prefix that
     * clearShop matches.
     */
    private val slotPurchases: MutableMap<String, Long> = LinkedHashMap()

    /**
     * 商店级间隔的到期绝对时刻 = `now + shopRemaining(...)`;剩余 ≤0 → 0。
     * 间隔未启用 / 未命中 → 剩余 0 → 返回 0。
     */
    fun shopUntil(shopId: String, playerUuid: UUID, cooldownMs: Long, now: Long): Long =
        untilOf(shopRemaining(shopId, playerUuid, cooldownMs, now), now)

    /** 条目级间隔的到期绝对时刻 = `now + slotRemaining(...)`;剩余 ≤0 → 0。 */
    fun slotUntil(shopId: String, playerUuid: UUID, entryId: String, cooldownMs: Long, now: Long): Long =
        untilOf(slotRemaining(shopId, playerUuid, entryId, cooldownMs, now), now)

    /**
     * Example: remaining 3,000 at now 12,000 gives 15,000; no remaining time gives 0, meaning
     * there is no pending expiry.
     */
    private fun untilOf(remainingMs: Long, now: Long): Long =
        if (remainingMs > 0L) now + remainingMs else 0L

    /**
     * 该「店 × 玩家」**商店级**购买间隔的剩余 ms(≤0 = 可购)。
     * `now < 上次` = 系统时间被回调到上次购买之前 → 把记录拨回 now、重开计时。
     */
    fun shopRemaining(shopId: String, playerUuid: UUID, cooldownMs: Long, now: Long): Long {
        // A disabled cooldown never reads or repairs the stored timestamp.
        if (cooldownMs <= 0L) return 0L
        return remaining(shopPurchases, shopKey(shopId, playerUuid), cooldownMs, now)
    }

    /**
     * 该「条目 × 玩家」的**条目级**购买间隔剩余 ms(≤0 = 可购)。
     * 时钟回拨处理同 [shopRemaining]。
     */
    fun slotRemaining(shopId: String, playerUuid: UUID, entryId: String, cooldownMs: Long, now: Long): Long {
        if (cooldownMs <= 0L) return 0L
        return remaining(slotPurchases, slotKey(shopId, playerUuid, entryId), cooldownMs, now)
    }

    /** 通用:`(last + cooldown) - now`;时钟回拨 → 重开计时(拨回 now、剩余整段 cooldown);到期 / 从未/last≤0 → 0。 */
    private fun remaining(map: MutableMap<String, Long>, key: String, cooldownMs: Long, now: Long): Long {
        // Example: last 10,000, cooldown 5,000, now 12,000 returns 3,000; at now 16,000 it returns
        // 0.
        val last = map[key] ?: return 0L
        if (last <= 0L) return 0L
        // A read can therefore modify state: with last 10,000 and now 8,000, the record becomes
        // 8,000 and the full 5,000 is returned.
        if (now < last) { map[key] = now; setDirty(); return cooldownMs } // 时钟回拨:拨回 now 重开计时
        return (last + cooldownMs - now).coerceAtLeast(0L)
    }

    /**
     * The timestamp is overwritten, not accumulated, so only the latest purchase counts.
     */
    fun recordShopPurchase(shopId: String, playerUuid: UUID, now: Long) {
        shopPurchases[shopKey(shopId, playerUuid)] = now
        setDirty()
    }

    fun recordSlotPurchase(shopId: String, playerUuid: UUID, entryId: String, now: Long) {
        slotPurchases[slotKey(shopId, playerUuid, entryId)] = now
        setDirty()
    }

    /** 清除某商店**全部玩家 / 全部条目**的购买间隔记录(不影响其它商店)。返回是否清掉了任何记录。 */
    fun clearShop(shopId: String): Boolean {
        // Each slot key begins with "shopId|uuid|", so one prefix clears both maps, while the
        // trailing separator protects shops whose ids merely start with this one.
        val prefix = "$shopId|"
        // Both removals run into separate values, so the slot map is cleared even when the shop
        // map already had matches.
        val a = shopPurchases.keys.removeAll { it.startsWith(prefix) }
        val b = slotPurchases.keys.removeAll { it.startsWith(prefix) }
        if (a || b) setDirty()
        return a || b
    }

    private fun shopKey(shopId: String, playerUuid: UUID) = "$shopId|$playerUuid"
    private fun slotKey(shopId: String, playerUuid: UUID, entryId: String) = "$shopId|$playerUuid|$entryId"

    // ─── 持久化 ─────────────────────────────────────────────

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        // 清理远古过期间隔记录(> 一年,best-effort):间隔早已过期、清掉不影响判定。
        val cutoff = System.currentTimeMillis() - 1000L * 60 * 60 * (24 * 365 + 1)
        // The cutoff is one year plus one hour in milliseconds. The range starting at 1 keeps the
        // check on positive timestamps, which are the only kind readNbt loads.
        shopPurchases.entries.removeAll { it.value in 1..cutoff }
        slotPurchases.entries.removeAll { it.value in 1..cutoff }
        nbt.put("shopPurchases", writeEntries(shopPurchases))
        nbt.put("slotPurchases", writeEntries(slotPurchases))
        return nbt
    }

    /**
     * Entries are written as compounds of key and timestamp, and readEntries parses the same
     * layout.
     */
    private fun writeEntries(map: Map<String, Long>): ListTag {
        val list = ListTag()
        for ((key, at) in map) {
            val c = CompoundTag()
            c.putString("key", key)
            c.putLong("at", at)
            list.add(c)
        }
        return list
    }

    /** 按条隔离读盘:单条损坏只丢该条、不连带整张间隔表全重开。 */
    private fun readNbt(nbt: CompoundTag) {
        // Each map reads from its own list tag, so a problem in one list leaves the other intact.
        readEntries(nbt, "shopPurchases", shopPurchases)
        readEntries(nbt, "slotPurchases", slotPurchases)
    }

    private fun readEntries(nbt: CompoundTag, key: String, out: MutableMap<String, Long>) {
        val list = nbt.getList(key, Tag.TAG_COMPOUND.toInt())
        for (element in list) {
            try {
                val c = element as CompoundTag
                val k = c.getString("key")
                if (k.isEmpty()) continue
                // Missing or non-positive timestamps are dropped, since remaining treats them as
                // having no cooldown anyway.
                val at = if (c.contains("at")) c.getLong("at") else 0L
                if (at > 0L) out[k] = at
            } catch (e: Exception) {
                // Only the bad entry is skipped; the other entries in this list still load.
                CobbleMarket.LOGGER.warn("Skipping corrupted custom shop cooldown entry: {}", e.message)
            }
        }
    }

    companion object {
        private val TYPE = SavedData.Factory(
            { CustomShopCooldownState() },
            { nbt, _ -> CustomShopCooldownState().apply { readNbt(nbt) } },
            null
        )

        /**
         * The state is held in the overworld's data storage under its own name, separate from the
         * claim state.
         */
        fun get(server: MinecraftServer): CustomShopCooldownState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_custom_shop_cooldowns")
    }
}
