package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求自己的信用卡信息。 */
class RequestCreditInfoPayload : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<RequestCreditInfoPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_credit_info"))
        /**
         * Writes a fixed int 0 as filler. The reader discards it, so the four bytes must stay on
         * both sides.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCreditInfoPayload> = StreamCodec.ofMember(
            { payload, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestCreditInfoPayload() },
        )
    }
    /**
     * Must return the same ID that is registered with CODEC.
     */
    override fun type() = ID
}
