package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.market.ItemListing
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf

/** An item listing (or pending return) as the client shows it: [price] is per item, [displayNbt] the stack shown in place of [itemNbt]. */
data class ItemEntry(
    val id: UUID,
    val sellerUuid: UUID,
    val sellerName: String,
    val itemId: String,
    val itemNbt: CompoundTag,
    val count: Int,
    val price: Int,
    val currency: String,
    val listedAt: Long,
    val expiresAt: Long,
    val displayNbt: CompoundTag?,
) {
    constructor(l: ItemListing) : this(l.id, l.sellerUuid, l.sellerName, l.itemId, l.nbt, l.quantity, l.price, l.currency.name,
        l.listedAt, l.expiresAt, l.displayNbt)

    /** Field order here is the wire format; [read] takes them back in the same order. */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(id); buf.writeUUID(sellerUuid); buf.writeUtf(sellerName); buf.writeUtf(itemId)
        buf.writeNbt(itemNbt); buf.writeInt(count); buf.writeInt(price); buf.writeUtf(currency)
        buf.writeLong(listedAt); buf.writeLong(expiresAt); buf.writeNbt(displayNbt)
    }

    companion object {
        fun read(buf: FriendlyByteBuf) = ItemEntry(buf.readUUID(), buf.readUUID(), buf.readUtf(), buf.readUtf(),
            buf.readNbt() ?: CompoundTag(), buf.readInt(), buf.readInt(), buf.readUtf(), buf.readLong(), buf.readLong(), buf.readNbt())
    }
}
