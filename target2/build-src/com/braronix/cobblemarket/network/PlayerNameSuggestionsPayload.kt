package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PlayerNameSuggestionsPayload(
    val names: List<String>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PlayerNameSuggestionsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PlayerNameSuggestionsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("player_name_suggestions"))

        /**
         * Names are encoded as a VarInt count followed by that many UTF strings. The reader trusts
         * the count and reads exactly that many, so an empty list costs only one byte.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PlayerNameSuggestionsPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeVarInt(p.names.size)
                for (n in p.names) buf.writeUtf(n)
            },
            { buf ->
                val list = (0 until buf.readVarInt()).map { buf.readUtf() }
                PlayerNameSuggestionsPayload(list)
            },
        )
    }
}
