package com.braronix.cobblemarket.network

import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs

data class HistoryEntry(
    val type: String,
    val category: String,
    val species: String,
    val price: Int,
    val buyerName: String,
    val sellerName: String,
    val timestamp: Long,
    val currency: String = "PRIMARY",
    val primaryType: String = "",
    val itemRarity: String = "",
    val fromShop: Boolean = false,
    val itemCount: Int = -1,           // -1 when no count was given
    val shopName: String = "",
    val displayNbt: CompoundTag? = null
) {
    /**
     * Field order here is the wire format. read must consume the same fields in the same order, so
     * any added or reordered field has to change both.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUtf(type)
        buf.writeUtf(category)
        buf.writeUtf(species)
        buf.writeInt(price)
        buf.writeUtf(buyerName)
        buf.writeUtf(sellerName)
        buf.writeLong(timestamp)
        buf.writeUtf(currency)
        buf.writeUtf(primaryType)
        buf.writeUtf(itemRarity)
        buf.writeBoolean(fromShop)
        buf.writeInt(itemCount)
        buf.writeUtf(shopName)
        // Presence flag, followed by the tag only when present
        buf.writeBoolean(displayNbt != null)
        // When null, nothing follows the false flag.
        displayNbt?.let { ByteBufCodecs.COMPOUND_TAG.encode(buf, it) }
    }

    companion object {
        /**
         * Reads mirror write exactly. A mismatch shifts every later value instead of failing at
         * the wrong field.
         */
        fun read(buf: FriendlyByteBuf): HistoryEntry = HistoryEntry(
            type = buf.readUtf(), category = buf.readUtf(), species = buf.readUtf(),
            price = buf.readInt(), buyerName = buf.readUtf(), sellerName = buf.readUtf(),
            timestamp = buf.readLong(), currency = buf.readUtf(), primaryType = buf.readUtf(), itemRarity = buf.readUtf(),
            fromShop = buf.readBoolean(), itemCount = buf.readInt(), shopName = buf.readUtf(),
            displayNbt = if (buf.readBoolean()) ByteBufCodecs.COMPOUND_TAG.decode(buf) else null
        )
    }
}
