package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求照片打赏数据。
 */
class RequestPhotoTipsPayload(val contentHash: String) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestPhotoTipsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPhotoTipsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_photo_tips"))

        /**
         * Writer and reader share this cap so they enforce one limit. A hash longer than 64
         * characters fails to encode instead of being truncated.
         */
        private const val HASH_MAX = 64

        val CODEC: StreamCodec<FriendlyByteBuf, RequestPhotoTipsPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUtf(p.contentHash, HASH_MAX) },
            { buf -> RequestPhotoTipsPayload(buf.readUtf(HASH_MAX)) }
        )
    }
}
