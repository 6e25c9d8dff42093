package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PlaySoundPayload(
    val soundId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PlaySoundPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PlaySoundPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("play_sound"))

        /**
         * The sound id travels as a plain UTF string. readUtf uses the library's default maximum
         * length, so an over-long id fails to decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PlaySoundPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUtf(p.soundId) },
            { buf -> PlaySoundPayload(buf.readUtf()) },
        )
    }
}
