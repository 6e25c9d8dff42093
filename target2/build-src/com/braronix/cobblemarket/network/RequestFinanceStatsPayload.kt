package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestFinanceStatsPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestFinanceStatsPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestFinanceStatsPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_finance_stats"))
        /**
         * Four-byte zero placeholder; decoding reads and discards it, so the payload always
         * decodes to an empty request.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestFinanceStatsPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestFinanceStatsPayload() }
        )
    }
}
