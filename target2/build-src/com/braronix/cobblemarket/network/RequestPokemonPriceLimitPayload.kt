package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestPokemonPriceLimitPayload : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<RequestPokemonPriceLimitPayload>(CobbleMarket.id("request_pokemon_price_limit"))
        /**
         * Carries no data; the zero int exists only as a body. The reader must consume exactly
         * those four bytes before constructing the payload.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPokemonPriceLimitPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPokemonPriceLimitPayload() }
        )
    }
}
