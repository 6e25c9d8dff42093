package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Tells the client to play the auction settle sound.
 */
data class AuctionSettleSoundPayload(val auctionId: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AuctionSettleSoundPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AuctionSettleSoundPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("auction_settle_sound"))

        /**
         * The settle sound payload carries only the auction id, written and read as a single UUID.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AuctionSettleSoundPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUUID(p.auctionId) },
            { buf -> AuctionSettleSoundPayload(buf.readUUID()) }
        )
    }
}
