package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求信用排行名单。 */
class RequestCreditRankPayload : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<RequestCreditRankPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_credit_rank"))
        /**
         * Writes a throwaway int 0. The decoder must read those four bytes before building the
         * payload, or the buffer stays unconsumed.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCreditRankPayload> = StreamCodec.ofMember(
            { payload, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestCreditRankPayload() },
        )
    }
    /**
     * Must return the same ID that is registered with CODEC.
     */
    override fun type() = ID
}
