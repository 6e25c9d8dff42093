package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 客户端请求驳回点券订单。
 */
data class RejectPointOrderPayload(
    val orderNo: String,
) : CustomPacketPayload {

    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<RejectPointOrderPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("reject_point_order"))

        /**
         * Order numbers are capped at 16 characters on both sides. Writing a longer one throws on
         * encode, and a longer one received fails decoding.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RejectPointOrderPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.orderNo, 16) },
            { b -> RejectPointOrderPayload(orderNo = b.readUtf(16)) },
        )
    }
}
