package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 兑换点数码 */
data class RedeemPointCodePayload(val code: String) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        /**
         * Client and server must register this same id for the packet to be routed.
         */
        val ID: CustomPacketPayload.Type<RedeemPointCodePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("redeem_point_code"))

        /**
         * The code string is capped at 64 characters on both sides; a longer code fails to encode
         * or decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RedeemPointCodePayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUtf(p.code, 64) },
            { buf -> RedeemPointCodePayload(buf.readUtf(64)) }
        )
    }
}
