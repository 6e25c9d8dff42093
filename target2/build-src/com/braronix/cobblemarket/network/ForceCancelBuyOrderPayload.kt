package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries only the order's UUID, written as two longs; the receiver looks the order up by this id.
 */
data class ForceCancelBuyOrderPayload(val orderId: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ForceCancelBuyOrderPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ForceCancelBuyOrderPayload>(CobbleMarket.id("force_cancel_buy_order"))
        /**
         * Encoder and decoder must stay mirrored: one UUID out, one UUID in.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ForceCancelBuyOrderPayload> =
            StreamCodec.ofMember({ payload, buf ->
                buf.writeUUID(payload.orderId)
            }, { buf ->
                ForceCancelBuyOrderPayload(buf.readUUID())
            })
    }
}
