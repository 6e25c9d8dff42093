/*
 * Keeps point-purchase orders in a map keyed by order number, and saves them per world through
 * Minecraft's SavedData storage on the overworld. Callers get the one instance through get and
 * create orders in PENDING_PAYMENT. They then move an order to PENDING_CONFIRM with markPaid, and
 * on to GRANTED or VOID. Each method that changes state calls setDirty so the game writes the map
 * back to NBT through save. voidExpired and purgeFinished are sweeps: the first voids unpaid
 * orders past expiry plus a grace period, and the second deletes finished orders older than a
 * retention window.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

class PointOrderState private constructor() : SavedData() {

    companion object {
        private const val DAY_MS = 86_400_000L
        private const val MAX_GENERATE_ATTEMPTS = 64

        /**
         * Returns the instance stored under a fixed key in the overworld's data storage, building
         * an empty one or loading it from NBT through TYPE on first access.
         */
        fun get(server: MinecraftServer): PointOrderState {
            val storage = server.overworld().dataStorage
            return storage.computeIfAbsent(TYPE, "cobblemarket_point_orders")
        }

        /**
         * Pairs a constructor for fresh state with an NBT loader; the null third argument supplies
         * no DataFixTypes.
         */
        private val TYPE: SavedData.Factory<PointOrderState> = SavedData.Factory(
            { PointOrderState() },
            { nbt, _ ->
                PointOrderState().apply {
                    // Each entry is read on its own: blank order numbers are skipped silently, and
                    // unknown statuses or entries that throw are skipped with a warning, so one
                    // bad record does not stop the rest from loading.
                    val list = nbt.getList("orders", Tag.TAG_COMPOUND.toInt())
                    for (i in 0 until list.size) {
                        try {
                            val e = list[i] as CompoundTag
                            val orderNo = e.getString("orderNo")
                            if (orderNo.isBlank()) continue
                            // valueOf throws for a name that is not a PointOrderStatus constant,
                            // and runCatching turns that into null.
                            val status = runCatching {
                                PointOrderStatus.valueOf(e.getString("status"))
                            }.getOrNull()
                            if (status == null) {
                                CobbleMarket.LOGGER.warn("Skipping point order {} with unknown status", orderNo)
                                continue
                            }

                            // A missing expireAt becomes Long.MAX_VALUE, and since now - graceMs >
                            // Long.MAX_VALUE is false, voidExpired never times such an order out.
                            val order = PointOrder(
                                orderNo = orderNo,
                                playerUuid = e.getUUID("playerUuid"),
                                playerName = e.getString("playerName"),
                                tierName = e.getString("tierName"),
                                baseCents = e.getLong("baseCents"),
                                payCents = e.getLong("payCents"),
                                points = e.getLong("points"),
                                createdAt = e.getLong("createdAt"),
                                expireAt = if (e.contains("expireAt")) e.getLong("expireAt") else Long.MAX_VALUE,
                                qrFile = if (e.contains("qrFile")) e.getString("qrFile") else "",
                                status = status,
                                paidAt = if (e.contains("paidAt")) e.getLong("paidAt") else null,
                                resolvedAt = if (e.contains("resolvedAt")) e.getLong("resolvedAt") else null,
                                operatorName = if (e.contains("operatorName")) e.getString("operatorName") else null,
                                voidReason = if (e.contains("voidReason")) {
                                    // An unrecognised void reason becomes null instead of
                                    // discarding the whole order.
                                    runCatching {
                                        PointOrderVoidReason.valueOf(e.getString("voidReason"))
                                    }.getOrNull()
                                } else {
                                    null
                                }
                            )
                            // If the list holds the same orderNo twice, the later entry replaces
                            // the earlier one.
                            orders[orderNo] = order
                        } catch (e: Exception) {
                            CobbleMarket.LOGGER.warn("Skipping corrupted point order entry: {}", e.message)
                        }
                    }
                }
            },
            null
        )
    }

    /**
     * The mark methods change PointOrder objects in place, so every holder of a reference sees the
     * new status.
     */
    private val orders = mutableMapOf<String, PointOrder>()

    fun find(orderNo: String): PointOrder? = orders[orderNo]

    /**
     * Returns the map's live values view rather than a copy.
     */
    fun all(): Collection<PointOrder> = orders.values

    fun size(): Int = orders.size

    fun activeOrdersOf(playerUuid: UUID): List<PointOrder> = orders.values
        .filter { it.playerUuid == playerUuid && it.isActive() }
        .sortedBy { it.createdAt }

    /**
     * Newest first, with the limit applied after sorting, so a limit of 5 yields the five most
     * recent orders.
     */
    fun ordersOf(playerUuid: UUID, limit: Int): List<PointOrder> = orders.values
        .filter { it.playerUuid == playerUuid }
        .sortedByDescending { it.createdAt }
        .take(limit)

    /**
     * Oldest payment first; an order without paidAt sorts by createdAt instead.
     */
    fun pendingConfirm(): List<PointOrder> = orders.values
        .filter { it.status == PointOrderStatus.PENDING_CONFIRM }
        .sortedBy { it.paidAt ?: it.createdAt }

    /**
     * Most recently resolved first, falling back to createdAt when resolvedAt is null.
     */
    fun finished(): List<PointOrder> = orders.values
        .filter { !it.isActive() }
        .sortedByDescending { it.resolvedAt ?: it.createdAt }

    fun create(
        playerUuid: UUID,
        playerName: String,
        tierName: String,
        baseCents: Long,
        points: Long,
        timeoutMinutes: Long,
        qrFile: String,
        now: Long
    ): PointOrder? {
        // Tries up to 64 generated numbers and keeps the first one not already in the map; if all
        // of them collide, nothing is stored and null is returned.
        repeat(MAX_GENERATE_ATTEMPTS) {
            val orderNo = PointOrderNumbers.generate()
            if (orderNo !in orders) {
                // payCents starts equal to baseCents; with now = 1_000_000 and timeoutMinutes =
                // 15, expireAt = 1_000_000 + 900_000 = 1_900_000.
                val order = PointOrder(
                    orderNo = orderNo,
                    playerUuid = playerUuid,
                    playerName = playerName,
                    tierName = tierName,
                    baseCents = baseCents,
                    payCents = baseCents,
                    points = points,
                    createdAt = now,
                    expireAt = now + timeoutMinutes * 60_000L,
                    qrFile = qrFile,
                    status = PointOrderStatus.PENDING_PAYMENT
                )
                orders[orderNo] = order
                setDirty()
                return order
            }
        }
        CobbleMarket.LOGGER.warn("Point order number collided {} times; giving up", MAX_GENERATE_ATTEMPTS)
        return null
    }

    fun markPaid(order: PointOrder, now: Long) {
        order.status = PointOrderStatus.PENDING_CONFIRM
        order.paidAt = now
        setDirty()
    }

    fun markGranted(order: PointOrder, operatorName: String, now: Long) {
        order.status = PointOrderStatus.GRANTED
        order.operatorName = operatorName
        order.resolvedAt = now
        setDirty()
    }

    /**
     * operatorName is null for server-driven voids such as timeouts, and resolvedAt is the time
     * purgeFinished later measures age from.
     */
    fun markVoid(order: PointOrder, reason: PointOrderVoidReason, operatorName: String?, now: Long) {
        order.status = PointOrderStatus.VOID
        order.voidReason = reason
        order.operatorName = operatorName
        order.resolvedAt = now
        setDirty()
    }

    /**
     * An order with expireAt 1_900_000 and graceMs 60_000 is voided only once now exceeds
     * 1_960_000; the return value is how many orders were voided and logged.
     */
    fun voidExpired(now: Long, graceMs: Long): Int {
        val expired = orders.values.filter {
            it.status == PointOrderStatus.PENDING_PAYMENT && now - graceMs > it.expireAt
        }
        expired.forEach {
            markVoid(it, PointOrderVoidReason.TIMEOUT, null, now)
            PointOrderLogger.log(
                type = PointOrderLogType.VOID_TIMEOUT,
                order = it,
                operatorName = "服务器（超时）",
                detailEn = "Server (timeout)"
            )
        }
        return expired.size
    }

    fun purgeFinished(now: Long, keepDays: Long): Int {
        // A keepDays of zero or less turns purging off; with keepDays 7, cutoff = now -
        // 604_800_000.
        if (keepDays <= 0) return 0
        val cutoff = now - keepDays * DAY_MS
        val toRemove = orders.values.filter {
            !it.isActive() && (it.resolvedAt ?: it.createdAt) < cutoff
        }
        // Removal happens only after filtering into a separate list, because removing from the map
        // while iterating its values would throw ConcurrentModificationException.
        toRemove.forEach { orders.remove(it.orderNo) }
        if (toRemove.isNotEmpty()) setDirty()
        return toRemove.size
    }

    /**
     * Writes every order as a compound in the "orders" list, omitting null optionals and an empty
     * qrFile to match the contains checks the loader relies on.
     */
    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        for (o in orders.values) {
            val e = CompoundTag().apply {
                putString("orderNo", o.orderNo)
                putUUID("playerUuid", o.playerUuid)
                putString("playerName", o.playerName)
                putString("tierName", o.tierName)
                putLong("baseCents", o.baseCents)
                putLong("payCents", o.payCents)
                putLong("points", o.points)
                putLong("createdAt", o.createdAt)
                putLong("expireAt", o.expireAt)
                if (o.qrFile.isNotEmpty()) putString("qrFile", o.qrFile)
                putString("status", o.status.name)
                o.paidAt?.let { putLong("paidAt", it) }
                o.resolvedAt?.let { putLong("resolvedAt", it) }
                o.operatorName?.let { putString("operatorName", it) }
                o.voidReason?.let { putString("voidReason", it.name) }
            }
            list.add(e)
        }
        nbt.put("orders", list)
        return nbt
    }
}
