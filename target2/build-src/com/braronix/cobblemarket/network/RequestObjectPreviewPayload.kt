package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries the kind and id of an object to preview, both sent as unbounded-default UTF strings.
 */
data class RequestObjectPreviewPayload(val kind: String, val id: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestObjectPreviewPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestObjectPreviewPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_object_preview"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestObjectPreviewPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeUtf(payload.kind)
                // Both strings use writeUtf's default length cap, and the decoder reads kind
                // before id, matching the write order here.
                buf.writeUtf(payload.id)
            },
            { buf -> RequestObjectPreviewPayload(buf.readUtf(), buf.readUtf()) }
        )
    }
}
