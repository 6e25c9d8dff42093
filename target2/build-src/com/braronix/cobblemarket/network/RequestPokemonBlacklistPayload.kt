package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestPokemonBlacklistPayload : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<RequestPokemonBlacklistPayload>(CobbleMarket.id("request_pokemon_blacklist"))
        /**
         * A placeholder int zero is written and discarded on read, since the payload holds no
         * data. Changing one lambda without the other breaks decoding.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPokemonBlacklistPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPokemonBlacklistPayload() }
        )
    }
}
