package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Request for the auction list filtered by one currency string.
 */
data class RequestAuctionListPayload(val currency: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestAuctionListPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestAuctionListPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_auction_list"))

        /**
         * The currency travels as a single UTF string, so encoder and decoder must stay symmetric
         * or the server reads the wrong value.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestAuctionListPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUtf(p.currency) },
            { buf -> RequestAuctionListPayload(buf.readUtf()) }
        )
    }
}
