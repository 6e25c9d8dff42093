package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The body carries no data; dummy exists only as a constructor default.
 */
data class RequestPlayerOverviewPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPlayerOverviewPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPlayerOverviewPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_player_overview"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestPlayerOverviewPayload> = StreamCodec.ofMember(
            { payload, buf -> },
            { RequestPlayerOverviewPayload() }
        )
    }
}
