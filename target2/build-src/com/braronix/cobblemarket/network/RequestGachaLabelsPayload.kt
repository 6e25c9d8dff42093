package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * No bytes are written for this payload, so a received instance always has unused = false,
 * whatever the sender set.
 */
data class RequestGachaLabelsPayload(val unused: Boolean = false) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestGachaLabelsPayload>(CobbleMarket.id("request_gacha_labels"))
        val CODEC: StreamCodec<FriendlyByteBuf, RequestGachaLabelsPayload> = StreamCodec.ofMember(
            { _, _ -> },
            { RequestGachaLabelsPayload() },
        )
    }
}
