package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestPointsShopPayload(val dummy: Boolean) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPointsShopPayload>(CobbleMarket.id("request_points_shop"))
        /**
         * The dummy flag gives this otherwise empty request a one-byte body. Writer and reader
         * must stay symmetric, or the receiver misreads the frame.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPointsShopPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.dummy) },
            { b -> RequestPointsShopPayload(b.readBoolean()) }
        )
    }
}
