package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Requests a custom shop by its shopId string.
 */
data class RequestOpenCustomShopPayload(val shopId: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestOpenCustomShopPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestOpenCustomShopPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_open_custom_shop"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestOpenCustomShopPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeUtf(payload.shopId, 64)
            },
            { buf -> RequestOpenCustomShopPayload(buf.readUtf(64)) }
        )
    }
}
