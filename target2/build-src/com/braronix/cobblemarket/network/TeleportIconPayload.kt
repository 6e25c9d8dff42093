package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * This is a plain class rather than a data class, so equals compares instances by reference.
 */
class TeleportIconPayload(
    val fileName: String,
    val bytes: ByteArray,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<TeleportIconPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("teleport_icon"))

        val CODEC: StreamCodec<FriendlyByteBuf, TeleportIconPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeUtf(payload.fileName, 60)
                buf.writeByteArray(payload.bytes)
            },
            { buf -> TeleportIconPayload(buf.readUtf(60), buf.readByteArray()) }
        )
    }
}
