package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求回购列表（分页）。 */
data class RequestItemReturnPayload(val page: Int, val pageSize: Int) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestItemReturnPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_item_return"))
        /**
         * page and pageSize are two plain ints written in this order. Kotlin evaluates arguments
         * left to right, so the first readInt maps to page.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestItemReturnPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeInt(p.page); b.writeInt(p.pageSize)
            },
            { b -> RequestItemReturnPayload(b.readInt(), b.readInt()) }
        )
    }
}
