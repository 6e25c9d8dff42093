package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fieldless request whose meaning comes entirely from its type id.
 */
class RequestBlackCardApplyInfoPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestBlackCardApplyInfoPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestBlackCardApplyInfoPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_black_card_apply_info"))

        /**
         * Body is a single placeholder int; the decoder must read it so no bytes remain after
         * decoding.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBlackCardApplyInfoPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) }, { buf -> buf.readInt(); RequestBlackCardApplyInfoPayload() }
        )
    }
}
