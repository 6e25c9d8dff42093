package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Both UUIDs travel as raw pairs of longs; the reader must take orderId first, then deliveryId,
 * matching the write order.
 */
data class AcceptPendingDeliverPayload(val orderId: UUID, val deliveryId: UUID) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<AcceptPendingDeliverPayload>(CobbleMarket.id("accept_pending_deliver"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, AcceptPendingDeliverPayload>(
            { p, b -> b.writeUUID(p.orderId); b.writeUUID(p.deliveryId) },
            { b -> AcceptPendingDeliverPayload(b.readUUID(), b.readUUID()) }
        )
    }
}
