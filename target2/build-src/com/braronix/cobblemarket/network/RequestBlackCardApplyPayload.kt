package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fieldless request distinguished from the apply-info request only by its type id.
 */
class RequestBlackCardApplyPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestBlackCardApplyPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestBlackCardApplyPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_black_card_apply"))

        /**
         * Writes one placeholder int that the decoder reads and ignores; keep both sides matched.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBlackCardApplyPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) }, { buf -> buf.readInt(); RequestBlackCardApplyPayload() }
        )
    }
}
