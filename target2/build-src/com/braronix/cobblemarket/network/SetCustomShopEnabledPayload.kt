package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Client request to switch one custom shop on or off, identified by its string id.
 */
data class SetCustomShopEnabledPayload(
    val id: String,
    val enabled: Boolean
) : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<SetCustomShopEnabledPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("set_custom_shop_enabled"))
        /**
         * The id is capped at 64 characters on both write and read; a longer id fails to encode,
         * and the reader rejects anything over the same limit.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SetCustomShopEnabledPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUtf(payload.id, 64); buf.writeBoolean(payload.enabled) },
            { buf -> SetCustomShopEnabledPayload(id = buf.readUtf(64), enabled = buf.readBoolean()) }
        )
    }
    override fun type(): CustomPacketPayload.Type<SetCustomShopEnabledPayload> = ID
}
