package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries one tier icon file by name; the name is limited to 128 characters on both write and
 * read.
 */
class TierIconPayload(
    val fileName: String,
    val bytes: ByteArray
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<TierIconPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<TierIconPayload>(CobbleMarket.id("tier_icon"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, TierIconPayload>(
            { payload, buf ->
                buf.writeUtf(payload.fileName, 128)
                // The byte array is sent with a length prefix and no size cap here, so the reader
                // takes whatever length the sender wrote.
                buf.writeByteArray(payload.bytes)
            },
            { buf -> TierIconPayload(buf.readUtf(128), buf.readByteArray()) }
        )
    }
}
