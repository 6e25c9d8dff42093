package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class IdCardBackgroundPayload(val version: String, val bytes: ByteArray) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<IdCardBackgroundPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<IdCardBackgroundPayload>(CobbleMarket.id("idcard_bg"))
        /**
         * The version string is capped at 192 characters on both sides; a longer value fails to
         * encode or decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, IdCardBackgroundPayload> = StreamCodec.ofMember({ p, buf ->
            buf.writeUtf(p.version, 192)
            // The byte array carries a VarInt length prefix, so its size is not fixed by the
            // payload.
            buf.writeByteArray(p.bytes)
        }, { buf ->
            IdCardBackgroundPayload(buf.readUtf(192), buf.readByteArray())
        })
    }
}
