package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.nbt.CompoundTag

/**
 * An item listing of the item market (also the form an item takes while it waits in pending
 * returns). [nbt] is the saved stack; [displayNbt] the stack shown instead, when it differs; [price] is
 * per item, in [currency].
 */
data class ItemListing(
    val id: UUID,
    val sellerUuid: UUID,
    val sellerName: String,
    val itemId: String,
    val nbt: CompoundTag,
    val quantity: Int,
    val price: Int,
    val listedAt: Long,
    val expiresAt: Long,
    val status: ListingStatus,
    val displayNbt: CompoundTag?,
    val currency: MarketCurrency = MarketCurrency.PRIMARY,
) {
    fun toTag(): CompoundTag = CompoundTag().apply {
        putUUID("id", this@ItemListing.id)
        putUUID("seller", sellerUuid)
        putString("sellerName", sellerName)
        putString("itemId", itemId)
        put("item", nbt)
        putInt("quantity", quantity)
        putInt("price", price)
        putLong("listedAt", listedAt)
        putLong("expiresAt", expiresAt)
        putString("status", status.name)
        displayNbt?.let { put("display", it) }
        putString("currency", currency.name)
    }

    companion object {
        fun fromTag(c: CompoundTag): ItemListing = ItemListing(
            c.getUUID("id"), c.getUUID("seller"), c.getString("sellerName"), c.getString("itemId"),
            c.getCompound("item"), c.getInt("quantity"), c.getInt("price"), c.getLong("listedAt"),
            c.getLong("expiresAt"), ListingStatus.valueOf(c.getString("status")),
            if (c.contains("display")) c.getCompound("display") else null,
            MarketCurrency.fromStored(c.getString("currency")),
        )
    }
}
