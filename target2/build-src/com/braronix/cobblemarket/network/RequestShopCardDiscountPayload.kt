package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求该商店的卡折扣数据。
 */
class RequestShopCardDiscountPayload(val shopId: String = "main") : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestShopCardDiscountPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestShopCardDiscountPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_shop_card_discount"))

        /**
         * The "main" default applies only when constructing. The codec always sends the actual
         * shop id, capped at 64 characters on both write and read.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestShopCardDiscountPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.shopId, 64) },
            { b -> RequestShopCardDiscountPayload(b.readUtf(64)) }
        )
    }
}
