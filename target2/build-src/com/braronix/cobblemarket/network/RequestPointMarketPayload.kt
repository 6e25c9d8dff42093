package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A shopId of "main" is used when the caller passes none; the wire always carries it explicitly.
 */
data class RequestPointMarketPayload(
    val page: Int,
    val kind: String,
    val shopId: String = "main"
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPointMarketPayload>(CobbleMarket.id("request_point_market"))
        /**
         * Fields are written and read in declaration order; both lambdas must change together.
         * readUtf(64) rejects strings over 64 characters, so kind and shopId longer than that fail
         * to decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPointMarketPayload> = StreamCodec.ofMember(
            { p, b -> b.writeInt(p.page); b.writeUtf(p.kind, 64); b.writeUtf(p.shopId, 64) },
            { b -> RequestPointMarketPayload(b.readInt(), b.readUtf(64), b.readUtf(64)) }
        )
    }
}
