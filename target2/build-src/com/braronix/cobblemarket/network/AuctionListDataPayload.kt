package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Payload carrying the auction list as AuctionEntry records.
 */
data class AuctionListDataPayload(val entries: List<AuctionEntry>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AuctionListDataPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AuctionListDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("auction_list_data"))

        /**
         * Entries are written as a VarInt count followed by each entry in order; the reader must
         * consume exactly the same layout or every later field shifts.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AuctionListDataPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeVarInt(p.entries.size)
                p.entries.forEach { it.write(buf) }
            },
            { buf ->
                val size = buf.readVarInt()
                // The count comes straight from the buffer, so an empty list round-trips as zero
                // and produces no reads.
                AuctionListDataPayload((0 until size).map { AuctionEntry.read(buf) })
            }
        )
    }
}
