package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Confirms a point order identified by orderNo.
 */
data class ConfirmPointOrderPayload(val orderNo: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ConfirmPointOrderPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ConfirmPointOrderPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("confirm_point_order"))

        /**
         * Order numbers are capped at 16 characters; a longer one fails to encode rather than
         * being cut short.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ConfirmPointOrderPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.orderNo, 16) },
            { b -> ConfirmPointOrderPayload(b.readUtf(16)) }
        )
    }
}
