package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PointCodesCreatedPayload(
    val success: Boolean,
    val codes: List<String>,
    val filePath: String,
    val message: Component,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<PointCodesCreatedPayload>(CobbleMarket.id("point_codes_created"))

        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PointCodesCreatedPayload>(
            { p, b ->
                b.writeBoolean(p.success)
                // Count goes first so the reader knows how many strings to take before the file
                // path.
                b.writeVarInt(p.codes.size)
                p.codes.forEach { b.writeUtf(it) }
                b.writeUtf(p.filePath)
                // Message is encoded last, after every plain field, and decode reads it in the
                // same position.
                ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(b, p.message)
            },
            { b ->
                val success = b.readBoolean()
                // A count of zero yields an empty list, and the path and message are still read.
                val n = b.readVarInt()
                val codes = (0 until n).map { b.readUtf() }
                val path = b.readUtf()
                val msg = ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(b)
                PointCodesCreatedPayload(success, codes, path, msg)
            }
        )
    }
}
