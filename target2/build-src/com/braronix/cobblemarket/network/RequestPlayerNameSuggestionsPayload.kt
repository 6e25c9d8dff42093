package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Asks for player names starting with the given prefix.
 */
data class RequestPlayerNameSuggestionsPayload(val prefix: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPlayerNameSuggestionsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPlayerNameSuggestionsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_player_name_suggestions"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestPlayerNameSuggestionsPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUtf(payload.prefix) },
            { buf -> RequestPlayerNameSuggestionsPayload(buf.readUtf()) }
        )
    }
}
