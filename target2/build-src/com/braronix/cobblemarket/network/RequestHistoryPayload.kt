package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestHistoryPayload(val all: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestHistoryPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestHistoryPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_history"))
        /**
         * A single boolean byte; the flag is passed through exactly as the client sent it, and the
         * server decides what each value means.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestHistoryPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.all) },
            { b -> RequestHistoryPayload(b.readBoolean()) }
        )
    }
}
