package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * An empty query is still written as a zero-length string.
 */
data class RequestPointOrdersPayload(
    val includeFinished: Boolean,
    val query: String
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPointOrdersPayload>(CobbleMarket.id("request_point_orders"))
        /**
         * The boolean precedes the query on the wire. The query is capped at 64 characters;
         * readUtf(64) fails on longer input, so sender and receiver limits must match.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPointOrdersPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.includeFinished); b.writeUtf(p.query, 64) },
            { b -> RequestPointOrdersPayload(b.readBoolean(), b.readUtf(64)) }
        )
    }
}
