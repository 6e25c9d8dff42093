package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fieldless request; the type id alone tells the receiver what to do.
 */
class RequestBlackCardRedoPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestBlackCardRedoPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestBlackCardRedoPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_black_card_redo"))

        /**
         * Single placeholder int on the wire, read and discarded so encode and decode stay
         * symmetric.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBlackCardRedoPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) }, { buf -> buf.readInt(); RequestBlackCardRedoPayload() }
        )
    }
}
