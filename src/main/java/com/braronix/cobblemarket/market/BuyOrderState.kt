/*
 * Keeps every buy order in one map keyed by its id, saved with the overworld's data storage.
 * addOrder and removeOrder change the map and mark it dirty so the game writes it through save,
 * which puts each order under its id as a child tag; the factory reads them back the same way on
 * first access. Nothing is dropped here on expiry: getOpenOrders hides orders that are filled or
 * expired, while allOrders still shows them until some caller removes them.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** The buy orders, kept with the world; an order is open while it still wants something and has not expired. */
class BuyOrderState : SavedData() {
    private val orders = LinkedHashMap<UUID, BuyOrder>()

    fun getOrder(id: UUID): BuyOrder? = orders[id]

    fun getOpenOrders(currency: MarketCurrency): Collection<BuyOrder> {
        val now = System.currentTimeMillis()
        // An order ending at exactly now already counts as closed, and one with nothing left to
        // buy is left out even while its deliveries wait.
        return orders.values.filter { it.currency == currency && it.remainingCount > 0 && it.expiresAt > now }
    }

    /** Every order held, open or not (an expired one until the tick closes it; a filled one while deliveries wait). */
    val allOrders: List<BuyOrder> get() = orders.values.toList()

    fun removeOrder(id: UUID) {
        if (orders.remove(id) != null) setDirty()
    }

    fun addOrder(order: BuyOrder) {
        // An order whose id is held already is replaced, keeping its place in the map's order.
        orders[order.id] = order
        setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        for (o in orders.values) nbt.put(o.id.toString(), CompoundTag().apply {
            putString("type", o.type.name); putUUID("buyer", o.buyerUuid); putString("buyerName", o.buyerName)
            putInt("remaining", o.remainingCount); putLong("expiresAt", o.expiresAt); putString("currency", o.currency.name)
            // speciesId is written only when set; the loader reads a missing key back as null, so
            // an item order stays without a species.
            o.speciesId?.let { putString("speciesId", it) }; putString("aspects", o.aspects.joinToString(","))
            putInt("shiny", o.shinyFilter); putString("itemId", o.itemId); o.itemComponentsSpec?.let { put("components", it) }
            putInt("total", o.totalCount)
            put("deliveries", ListTag().also { l -> o.pendingDeliveries.forEach { l.add(it.toTag()) } })
            o.speciesKey?.let { putString("speciesKey", it) }; putInt("ht", o.htFilter)
            // The six IV minimums go in a fixed order: HP, Atk, Def, SpAtk, SpDef, Spd; the loader
            // unpacks them by the same positions.
            putIntArray("ivs", intArrayOf(o.ivHp, o.ivAtk, o.ivDef, o.ivSpAtk, o.ivSpDef, o.ivSpd))
            putString("ability", o.abilityKey); putString("nature", o.natureKey); putInt("minPrice", o.minPrice); putInt("maxPrice", o.maxPrice)
            putString("note", o.note); putLong("createdAt", o.createdAt)
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ BuyOrderState() }, { nbt, _ ->
            BuyOrderState().apply {
                for (key in nbt.allKeys) {
                    val t = nbt.getCompound(key)
                    val id = UUID.fromString(key)
                    // A missing or odd-sized array, such as the empty one a tag without ivs gives,
                    // falls back to six -1s, meaning any IV.
                    val ivs = t.getIntArray("ivs").takeIf { it.size == 6 } ?: IntArray(6) { -1 }
                    orders[id] = BuyOrder(id, BuyOrderType.valueOf(t.getString("type")), t.getUUID("buyer"), t.getString("buyerName"),
                        t.getInt("remaining"), t.getLong("expiresAt"), MarketCurrency.fromStored(t.getString("currency")),
                        if (t.contains("speciesId")) t.getString("speciesId") else null,
                        t.getString("aspects").split(',').filter { it.isNotEmpty() }, t.getInt("shiny"), t.getString("itemId"),
                        if (t.contains("components")) t.getCompound("components") else null, t.getInt("total"),
                        t.getList("deliveries", Tag.TAG_COMPOUND.toInt()).map { PendingDelivery.fromTag(it as CompoundTag) },
                        if (t.contains("speciesKey")) t.getString("speciesKey") else null, t.getInt("ht"),
                        ivs[0], ivs[1], ivs[2], ivs[3], ivs[4], ivs[5], t.getString("ability"), t.getString("nature"),
                        t.getInt("minPrice"), t.getInt("maxPrice"), t.getString("note"), t.getLong("createdAt"))
                }
            }
        }, null)

        fun get(server: MinecraftServer): BuyOrderState = server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_buy_orders")
    }
}
