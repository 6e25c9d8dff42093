package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries no data of its own. dummy defaults to 0 and only gives the codec four bytes to
 * round-trip.
 */
data class AnnounceGachaShinyPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AnnounceGachaShinyPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AnnounceGachaShinyPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("announce_gacha_shiny"))

        val CODEC: StreamCodec<FriendlyByteBuf, AnnounceGachaShinyPayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeInt(p.dummy) },
                { b -> AnnounceGachaShinyPayload(b.readInt()) }
            )
    }
}
