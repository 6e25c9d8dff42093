package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Requests a batch of teleport icons by file name (at most 8 per batch). */
data class RequestTeleportIconsPayload(
    val fileNames: List<String>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestTeleportIconsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestTeleportIconsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_teleport_icons"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestTeleportIconsPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeInt(p.fileNames.size)
                // Names longer than 60 characters throw here, and the reader uses the same limit.
                p.fileNames.forEach { b.writeUtf(it, 60) }
            },
            { b ->
                val size = b.readInt()
                // The count is checked before any name is read, so a bad count fails fast; the
                // writer has no such check, so nine names encode but fail to decode.
                require(size in 0..8) { "teleport icon batch out of range: $size" }
                RequestTeleportIconsPayload((0 until size).map { b.readUtf(60) })
            },
        )
    }
}
