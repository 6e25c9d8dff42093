package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 客户端 -> 服务端：请求自定义店铺管理。
 */
data class RequestCustomShopAdminPayload(
    val unused: Boolean = false
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestCustomShopAdminPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestCustomShopAdminPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_custom_shop_admin"))
        /**
         * Writes no bytes and always decodes with unused = false, so the field never crosses the
         * network; any value set on the client is dropped.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCustomShopAdminPayload> = StreamCodec.ofMember(
            { _, _ -> },
            { _ -> RequestCustomShopAdminPayload(false) }
        )
    }
}
