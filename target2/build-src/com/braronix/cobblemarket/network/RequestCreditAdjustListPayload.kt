package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求信用修正名单。 */
class RequestCreditAdjustListPayload : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<RequestCreditAdjustListPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_credit_adjust_list"))
        /**
         * Writes one int 0 with no meaning. The decoder reads and drops it, so both lambdas must
         * change together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCreditAdjustListPayload> = StreamCodec.ofMember(
            { payload, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestCreditAdjustListPayload() },
        )
    }
    /**
     * Must return the same ID that is registered with CODEC.
     */
    override fun type() = ID
}
