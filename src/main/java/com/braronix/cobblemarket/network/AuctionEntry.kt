package com.braronix.cobblemarket.network

import java.util.LinkedHashMap
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf

/**
 * An auction as the client shows it (built by [auctionToEntry]): [extraData] is the Pokémon's summary,
 * [itemNbt]/[displayNbt] the stack of an item auction; [currentBidderUuid] is null before the first bid.
 */
data class AuctionEntry(
    val id: UUID,
    val type: String,
    val sellerUuid: UUID,
    val sellerName: String,
    val speciesLabel: String,
    val level: Int,
    val shiny: Boolean,
    val count: Int,
    val extraData: Map<String, Any>,
    val startingPrice: Int,
    val minIncrement: Int,
    val currentPrice: Int,
    val currentBidderUuid: UUID?,
    val currentBidderName: String,
    val bidCount: Int,
    val endsAt: Long,
    val createdAt: Long,
    val itemNbt: CompoundTag?,
    val currency: String,
    val displayNbt: CompoundTag?,
) {
    /** Field order here is the wire format; [read] takes them back in the same order. The extra values go as strings. */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(id); buf.writeUtf(type); buf.writeUUID(sellerUuid); buf.writeUtf(sellerName); buf.writeUtf(speciesLabel)
        buf.writeInt(level); buf.writeBoolean(shiny); buf.writeInt(count)
        buf.writeVarInt(extraData.size)
        extraData.forEach { (k, v) -> buf.writeUtf(k); buf.writeUtf(v.toString()) }
        buf.writeInt(startingPrice); buf.writeInt(minIncrement); buf.writeInt(currentPrice)
        buf.writeBoolean(currentBidderUuid != null)
        currentBidderUuid?.let { buf.writeUUID(it) }
        buf.writeUtf(currentBidderName); buf.writeInt(bidCount); buf.writeLong(endsAt); buf.writeLong(createdAt)
        buf.writeNbt(itemNbt); buf.writeUtf(currency); buf.writeNbt(displayNbt)
    }

    companion object {
        fun read(buf: FriendlyByteBuf) = AuctionEntry(
            buf.readUUID(), buf.readUtf(), buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readBoolean(), buf.readInt(),
            (0 until buf.readVarInt()).associateTo(LinkedHashMap<String, Any>()) { buf.readUtf() to buf.readUtf() },
            buf.readInt(), buf.readInt(), buf.readInt(), if (buf.readBoolean()) buf.readUUID() else null,
            buf.readUtf(), buf.readInt(), buf.readLong(), buf.readLong(), buf.readNbt(), buf.readUtf(), buf.readNbt(),
        )
    }
}
