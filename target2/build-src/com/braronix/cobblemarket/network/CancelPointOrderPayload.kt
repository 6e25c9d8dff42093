package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The order number travels as a string rather than a UUID.
 */
data class CancelPointOrderPayload(val orderNo: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<CancelPointOrderPayload>(CobbleMarket.id("cancel_point_order"))
        /**
         * Both sides cap the order number at 16 characters; a longer value fails on write and is
         * rejected on read.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CancelPointOrderPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.orderNo, 16) },
            { b -> CancelPointOrderPayload(b.readUtf(16)) })
    }
}
