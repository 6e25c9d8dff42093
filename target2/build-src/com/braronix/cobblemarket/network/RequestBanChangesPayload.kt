package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fieldless request identified only by its type id.
 */
class RequestBanChangesPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestBanChangesPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestBanChangesPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_ban_changes"))
        /**
         * Sends one placeholder int of zero that the decoder discards; both lambdas must change
         * together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBanChangesPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) }, { buf -> buf.readInt(); RequestBanChangesPayload() }
        )
    }
}
