package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Resets the claims of the custom shop with the given id. */
data class ResetCustomShopClaimPayload(val id: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ResetCustomShopClaimPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<ResetCustomShopClaimPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("reset_custom_shop_claim"))
        /**
         * Ids over 64 characters throw on write and are rejected on read, so both limits must
         * change together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ResetCustomShopClaimPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.id, 64) },
            { b -> ResetCustomShopClaimPayload(b.readUtf(64)) }
        )
    }
}
