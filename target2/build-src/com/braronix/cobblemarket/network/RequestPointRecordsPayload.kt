package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestPointRecordsPayload : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPointRecordsPayload>(CobbleMarket.id("request_point_records"))
        /**
         * The payload has no fields, yet one int is written and read back to keep the frame
         * non-empty. Reader and writer must both consume it or decoding desyncs.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPointRecordsPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPointRecordsPayload() }
        )
    }
}
