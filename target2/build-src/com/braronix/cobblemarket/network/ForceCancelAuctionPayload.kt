package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class ForceCancelAuctionPayload(val auctionId: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ForceCancelAuctionPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<ForceCancelAuctionPayload>(CobbleMarket.id("force_cancel_auction"))
        /**
         * The UUID is written as two raw longs, a fixed 16 bytes, so the packet size never varies.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ForceCancelAuctionPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.auctionId) },
            { b -> ForceCancelAuctionPayload(b.readUUID()) }
        )
    }
}
