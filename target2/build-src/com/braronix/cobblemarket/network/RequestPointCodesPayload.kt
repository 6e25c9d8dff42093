package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestPointCodesPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPointCodesPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPointCodesPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_point_codes"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestPointCodesPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) },
            { buf ->
                buf.readInt()
                RequestPointCodesPayload()
            },
        )
    }
}
