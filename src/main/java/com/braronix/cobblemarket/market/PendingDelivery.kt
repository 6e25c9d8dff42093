/*
 * Stores one delivery that waits for a buy order's buyer and turns it into an NBT compound and
 * back. The kind of goods is shown by which of pokemonNbt and itemNbt is set. toTag writes each
 * one only when it is non-null, and fromTag checks for its key, so an absent payload comes back as
 * null.
 */
package com.braronix.cobblemarket.market

import java.util.UUID
import net.minecraft.nbt.CompoundTag

/**
 * Goods a seller handed in against a buy order, waiting for the buyer: a Pokémon ([pokemonNbt],
 * described by [extraData] such as `speciesId`/`speciesKey`/`aspects`/`moves`) or an item stack ([itemNbt], [count]).
 */
data class PendingDelivery(
    val id: UUID,
    val sellerUuid: UUID,
    val sellerName: String,
    val price: Int,
    val level: Int = 0,
    val shiny: Boolean = false,
    val extraData: Map<String, String> = emptyMap(),
    val pokemonNbt: CompoundTag? = null,
    val count: Int = 1,
    val itemNbt: CompoundTag? = null,
) {
    fun toTag(): CompoundTag = CompoundTag().apply {
        putUUID("id", this@PendingDelivery.id); putUUID("seller", sellerUuid); putString("sellerName", sellerName); putInt("price", price)
        putInt("level", level); putBoolean("shiny", shiny); putInt("count", count)
        put("extra", CompoundTag().also { t -> extraData.forEach { (k, v) -> t.putString(k, v) } })
        // A null payload gets no key at all, which is what the contains checks in fromTag rely on.
        pokemonNbt?.let { put("pokemon", it) }
        itemNbt?.let { put("item", it) }
    }

    companion object {
        /**
         * Arguments follow the constructor's order by position. A tag saved without a count reads
         * back as 0 rather than the default of 1, because getInt gives 0 for a missing key.
         */
        fun fromTag(t: CompoundTag): PendingDelivery = PendingDelivery(
            t.getUUID("id"), t.getUUID("seller"), t.getString("sellerName"), t.getInt("price"), t.getInt("level"),
            t.getBoolean("shiny"), t.getCompound("extra").let { e -> e.allKeys.associateWith { e.getString(it) } },
            if (t.contains("pokemon")) t.getCompound("pokemon") else null, t.getInt("count"),
            if (t.contains("item")) t.getCompound("item") else null,
        )
    }
}
