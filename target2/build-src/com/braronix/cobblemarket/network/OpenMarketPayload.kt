package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The dummy value is never sent. Writing always emits 0 and reading discards the int, so every
 * decoded payload has dummy 0.
 */
data class OpenMarketPayload(val dummy: Int) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<OpenMarketPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("open_market"))

        val CODEC: StreamCodec<FriendlyByteBuf, OpenMarketPayload> = StreamCodec.ofMember(
            { p: OpenMarketPayload, b: FriendlyByteBuf -> b.writeInt(0) },
            { b: FriendlyByteBuf -> b.readInt(); OpenMarketPayload(0) }
        )
    }
}
