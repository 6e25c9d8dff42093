package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries only the buy order's UUID, written as two longs, so the receiving side must resolve it
 * against its own order store.
 */
data class CancelBuyOrderPayload(val orderId: UUID) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<CancelBuyOrderPayload>(CobbleMarket.id("cancel_buy_order"))
        /**
         * Writer and reader must keep the same field order; the UUID is the whole body.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CancelBuyOrderPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.orderId) },
            { b -> CancelBuyOrderPayload(b.readUUID()) },
        )
    }
}
