package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求收购单列表，附带币种参数。 */
class RequestBuyOrderListPayload(val currency: String) : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<RequestBuyOrderListPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_buy_order_list"))

        /**
         * Writer and reader must stay symmetric. readUtf with no limit rejects strings longer than
         * 32767 characters, so an oversized currency fails decoding on the receiving side.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBuyOrderListPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.currency) },
            { b -> RequestBuyOrderListPayload(b.readUtf()) },
        )
    }

    /**
     * Must return the same ID that is registered with CODEC.
     */
    override fun type() = ID
}
