package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class MarketDataPayload(
    val entries: List<ListingEntry>,
    val totalPages: Int,
    val currentPage: Int,
    val pendingBalance: Long,
    val pendingReturns: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<MarketDataPayload>(CobbleMarket.id("market_data"))
        val CODEC: StreamCodec<FriendlyByteBuf, MarketDataPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeVarInt(p.entries.size)
                // Each entry writes itself, so ListingEntry.read must mirror ListingEntry.write
                // byte for byte.
                p.entries.forEach { it.write(b) }
                b.writeInt(p.totalPages)
                b.writeInt(p.currentPage)
                b.writeLong(p.pendingBalance)
                b.writeVarInt(p.pendingReturns)
            },
            { b -> MarketDataPayload((0 until b.readVarInt()).map { ListingEntry.read(b) }, b.readInt(), b.readInt(), b.readLong(), b.readVarInt()) }
        )
    }
}
