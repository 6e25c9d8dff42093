package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Tells the client to play the auction warning "knock" sound.
 */
data class AuctionWarnSoundPayload(val auctionId: UUID, val knock: Int) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AuctionWarnSoundPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AuctionWarnSoundPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("auction_warn_sound"))

        /**
         * The UUID is written before the knock count, and the reader takes them in that same
         * order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AuctionWarnSoundPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUUID(p.auctionId)
                // Knock is sent as a fixed four-byte int rather than a VarInt.
                buf.writeInt(p.knock)
            },
            { buf ->
                AuctionWarnSoundPayload(buf.readUUID(), buf.readInt())
            }
        )
    }
}
