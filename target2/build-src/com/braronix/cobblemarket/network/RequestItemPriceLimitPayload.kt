package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求物品限价配置（无参数，仅写入占位 int）。 */
class RequestItemPriceLimitPayload : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestItemPriceLimitPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_item_price_limit"))
        /**
         * The placeholder int 0 carries no data. The decoder reads and drops it, so writing and
         * reading must stay paired.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestItemPriceLimitPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestItemPriceLimitPayload() }
        )
    }
}
