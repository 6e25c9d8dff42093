package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 驳回到货请求。
 */
data class RejectPendingDeliverPayload(
    val orderId: UUID,
    val deliveryId: UUID,
    val reason: String,
) : CustomPacketPayload {

    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<RejectPendingDeliverPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("reject_pending_deliver"))

        /**
         * Fields are read back in the order they are written, so adding, removing or reordering a
         * field must change both lambdas together. Reason uses the default length cap, and the
         * reader rejects longer strings.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RejectPendingDeliverPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUUID(p.orderId)
                // Both UUIDs are fixed-size, so only the reason string varies in length.
                b.writeUUID(p.deliveryId)
                b.writeUtf(p.reason)
            },
            { b ->
                RejectPendingDeliverPayload(
                    orderId = b.readUUID(),
                    deliveryId = b.readUUID(),
                    reason = b.readUtf(),
                )
            },
        )
    }
}
