package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ---- Results ----
data class MarketResultPayload(
    val success: Boolean,
    val message: Component,
    /** 操作可重试 */
    val retryable: Boolean = false
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<*> = ID
    companion object {
        val ID = CustomPacketPayload.Type<MarketResultPayload>(CobbleMarket.id("market_result"))
        /**
         * The message is read before retryable, matching the write order; retryable is the last
         * byte on the wire.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, MarketResultPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.success); ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(b, p.message); b.writeBoolean(p.retryable) },
            { b -> val s = b.readBoolean(); val m = ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(b); MarketResultPayload(s, m, b.readBoolean()) }
        )
    }
}
