package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Resets the cooldown of the custom shop with the given id. */
data class ResetCustomShopCooldownPayload(val id: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ResetCustomShopCooldownPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<ResetCustomShopCooldownPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("reset_custom_shop_cooldown"))
        /**
         * The write and read limits are both 64 characters; a longer id throws when written, so
         * keep them equal.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ResetCustomShopCooldownPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.id, 64) },
            { b -> ResetCustomShopCooldownPayload(b.readUtf(64)) }
        )
    }
}
