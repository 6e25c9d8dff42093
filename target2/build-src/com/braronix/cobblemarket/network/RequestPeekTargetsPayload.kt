package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestPeekTargetsPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPeekTargetsPayload>(CobbleMarket.id("request_peek_targets"))
        /**
         * Dummy is never written, so the decoder always builds the payload with 0.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPeekTargetsPayload> = StreamCodec.ofMember(
            { _, _ -> },
            { _ -> RequestPeekTargetsPayload(0) },
        )
    }
}
