package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The dummy value is never sent, so the receiver always sees 0; the packet carries only its type.
 */
data class PossessPeekTargetPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PossessPeekTargetPayload> = ID

    companion object {
        /**
         * Both sides must register this same id, or the payload cannot be matched.
         */
        val ID = CustomPacketPayload.Type<PossessPeekTargetPayload>(CobbleMarket.id("possess_peek_target"))
        // Nothing is written to the buffer; decoding always yields a default payload.
        val CODEC: StreamCodec<FriendlyByteBuf, PossessPeekTargetPayload> = StreamCodec.ofMember(
            { _: PossessPeekTargetPayload, _: FriendlyByteBuf -> },
            { _: FriendlyByteBuf -> PossessPeekTargetPayload() }
        )
    }
}
