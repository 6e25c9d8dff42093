package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PointOrdersPayload(
    val orders: List<PointOrderInfo>,
    val includeFinished: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PointOrdersPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PointOrdersPayload>(CobbleMarket.id("point_orders"))
        val CODEC: StreamCodec<FriendlyByteBuf, PointOrdersPayload> =
            StreamCodec.ofMember(
                { payload, buf ->
                    buf.writeBoolean(payload.includeFinished)
                    buf.writeInt(payload.orders.size)
                    payload.orders.forEach { writeOrder(buf, it) }
                },
                { buf ->
                    val includeFinished = buf.readBoolean()
                    val count = buf.readInt()
                    // Rejects a count larger than the bytes left before sizing the list. With 200
                    // readable bytes, a count of 1000 fails here instead of allocating.
                    require(count in 0..buf.readableBytes()) { "order count out of range: $count" }
                    val orders = ArrayList<PointOrderInfo>(count)
                    repeat(count) { orders += readOrder(buf) }
                    PointOrdersPayload(orders, includeFinished)
                },
            )
    }
}
