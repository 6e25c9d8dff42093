package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求停止观察。
 * 无数据。
 */
data class StopPeekPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<StopPeekPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("stop_peek"))

        /**
         * Nothing is written or read, so dummy always decodes as 0, whatever the sender held.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, StopPeekPayload> = StreamCodec.ofMember(
            { _, _ -> },
            { buf -> StopPeekPayload() }
        )
    }
}
