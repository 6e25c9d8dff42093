package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestGachaTiersPayload(val shopId: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestGachaTiersPayload>(CobbleMarket.id("request_gacha_tiers"))
        /**
         * The 64-character limit applies on both sides: writing a longer shopId fails, and reading
         * rejects a longer string.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestGachaTiersPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.shopId, 64) },
            { b -> RequestGachaTiersPayload(b.readUtf(64)) },
        )
    }
}
