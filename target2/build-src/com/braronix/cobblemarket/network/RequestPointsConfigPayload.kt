package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestPointsConfigPayload(val dummy: Boolean) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPointsConfigPayload>(CobbleMarket.id("request_points_config"))
        /**
         * The dummy boolean is written and read only so the packet carries a body; its value is
         * passed through unchanged. Removing it needs both lambdas changed together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPointsConfigPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.dummy) },
            { b -> RequestPointsConfigPayload(b.readBoolean()) }
        )
    }
}
