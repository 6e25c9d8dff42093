package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Request with no fields; it is identified only by its type id.
 */
class RequestAuctionDurationsPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestAuctionDurationsPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestAuctionDurationsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_auction_durations"))

        /**
         * Writes a placeholder int of zero and the decoder reads it back, so both sides must keep
         * this four-byte body in step.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestAuctionDurationsPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) },
            { buf -> buf.readInt(); RequestAuctionDurationsPayload() }
        )
    }
}
