package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Asks the server to claim a custom shop by its id.
 */
data class ClaimCustomShopPayload(val shopId: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ClaimCustomShopPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ClaimCustomShopPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("claim_custom_shop"))

        /**
         * Shop ids are limited to 64 characters on both write and read, so a longer id fails to
         * encode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ClaimCustomShopPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.shopId, 64) },
            { b -> ClaimCustomShopPayload(b.readUtf(64)) }
        )
    }
}
