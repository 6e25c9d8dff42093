package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The photo id is capped at 40 characters on both write and read. A longer id fails while
 * encoding; it is not cut short.
 */
data class RequestPhotoPayload(val photoId: String) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestPhotoPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPhotoPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_photo"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestPhotoPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.photoId, 40) },
            { b -> RequestPhotoPayload(b.readUtf(40)) }
        )
    }
}
