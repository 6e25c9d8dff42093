package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestMyPokemonPayload(val page: Int, val requestId: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestMyPokemonPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestMyPokemonPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_my_pokemon"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestMyPokemonPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeInt(payload.page)
                // Fields are written as two fixed 4-byte ints, page then requestId, and the
                // decoder reads them back in that same order; swapping either side silently
                // exchanges the values.
                buf.writeInt(payload.requestId)
            },
            { buf -> RequestMyPokemonPayload(buf.readInt(), buf.readInt()) }
        )
    }
}
