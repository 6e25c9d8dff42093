package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class MarkPointOrderPaidPayload(val orderNo: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<MarkPointOrderPaidPayload>(CobbleMarket.id("mark_point_order_paid"))
        /**
         * The writer and reader both cap orderNo at 16 characters; writeUtf throws on a longer
         * string and readUtf rejects one, so widening the limit means changing both sides
         * together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, MarkPointOrderPaidPayload> =
            StreamCodec.ofMember({ p, b -> b.writeUtf(p.orderNo, 16) }, { b -> MarkPointOrderPaidPayload(b.readUtf(16)) })
    }
}
