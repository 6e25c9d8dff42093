package com.braronix.cobblemarket.currency

import java.util.LinkedHashSet
import java.util.UUID

/** One custom shop instance, owned by a [CustomShopState]. */
class CustomShop(
    private val owner: CustomShopState,
    val id: String,
    var name: String,
    var enabled: Boolean = true,
    var type: CustomShopType = CustomShopType.BOTH,
    var currency: MarketCurrency = MarketCurrency.POINTS,
    var mode: CustomShopMode = CustomShopMode.NORMAL,
    var claimHours: Int = 24,
    var cooldownHours: Int = 0,
    var itemCooldownHours: Int = 0,
    var purpleCardShopDiscount: Double = -1.0,
    var blackCardShopDiscount: Double = -1.0,
    var gachaPrice: Long = 0,
    var gachaTiers: List<GachaTier> = emptyList(),
    var gachaBans: List<GachaBan> = emptyList(),
    var gachaItemBans: List<String> = emptyList(),
    var allowTenPull: Boolean = false
) : ShopStore {

    /**
     * Entries are keyed first by kind, such as "pokemon" or "item", then by slot index.
     */
    private val slots = mutableMapOf<String, MutableMap<Int, ShopEntry>>()

    /**
     * Only writes create a kind's map; find and all return null or an empty map without adding
     * one.
     */
    private fun slotsOf(kind: String): MutableMap<Int, ShopEntry> = slots.getOrPut(kind) { mutableMapOf() }

    private fun changed() = owner.markChanged()

    override fun find(kind: String, index: Int): ShopEntry? = slots[kind]?.get(index)
    override fun all(kind: String): Map<Int, ShopEntry> = slots[kind] ?: emptyMap()
    override fun put(kind: String, index: Int, entry: ShopEntry) { slotsOf(kind)[index] = entry; changed() }
    override fun remove(kind: String, index: Int): Boolean = slots[kind]?.remove(index)?.let { changed(); true } ?: false
    override fun consume(kind: String, index: Int, amount: Int): Boolean =
        if (amount <= 0) false else (slots[kind]?.get(index)?.let { e ->
            when {
                // A stock of -1 is unlimited: the purchase succeeds without decrementing or
                // marking the shop changed.
                e.stock == -1 -> true
                // Too little stock fails with the entry untouched; stock 5 consumed by 3 leaves 2,
                // and consuming 6 fails.
                e.stock < amount -> false
                else -> { slots[kind]!![index] = e.copy(stock = e.stock - amount); changed(); true }
            }
        } ?: false)
    /**
     * The stock is stored as given, so -1 makes the slot unlimited; a missing slot returns false.
     */
    override fun setStock(kind: String, index: Int, amount: Int): Boolean =
        slots[kind]?.get(index)?.let { e -> slots[kind]!![index] = e.copy(stock = amount); changed(); true } ?: false

    /** Total item+pokemon slots across all kinds. */
    fun entryCount(): Int = slots.values.sumOf { it.size }

    /** Slots visible to players, after the shop's shop-type visibility filter. */
    fun visibleEntryCount(): Int = when (type) {
        CustomShopType.POKEMON -> all("pokemon").size
        CustomShopType.ITEM -> all("item").size
        // BOTH counts every kind key, not just pokemon and item.
        CustomShopType.BOTH -> entryCount()
    }

    /** UUIDs of the NPC villagers hosting this shop. */
    internal val npcUuids = LinkedHashSet<UUID>()
    /** Recorded spawn info per NPC uuid. */
    internal val npcMeta = mutableMapOf<UUID, CustomShopNpcMeta>()
    fun npcCount(): Int = npcUuids.size
    fun npcMetaOf(uuid: UUID): CustomShopNpcMeta? = npcMeta[uuid]
    /** Paired uuid+meta rows for listing (meta null if missing). */
    fun npcMetaEntries(): List<Pair<UUID, CustomShopNpcMeta?>> = npcUuids.map { it to npcMeta[it] }

    fun pokemonCount(): Int = all("pokemon").size
    fun itemCount(): Int = all("item").size

    /** Total number of pages in this shop for one kind. */
    override fun pageCount(kind: String): Int = super<ShopStore>.pageCount(kind)
}
