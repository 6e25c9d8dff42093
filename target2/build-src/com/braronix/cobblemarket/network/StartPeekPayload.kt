package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求开始观察目标。
 * @param targetUuid 目标的 UUID
 */
data class StartPeekPayload(val targetUuid: UUID) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<StartPeekPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("start_peek"))

        /**
         * The wire form is only the target UUID, written as two longs; the reader must take them
         * back in the same order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, StartPeekPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUUID(payload.targetUuid) },
            { buf -> StartPeekPayload(buf.readUUID()) }
        )
    }
}
