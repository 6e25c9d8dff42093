package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

data class PlaceBidPayload(
    val auctionId: UUID,
    val amount: Int,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PlaceBidPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PlaceBidPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("auction_place_bid"))

        /**
         * The writer and reader must use the same field order, UUID then Int. Any reordering or
         * new field has to be made on both sides at once.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PlaceBidPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUUID(p.auctionId); buf.writeInt(p.amount) },
            { buf -> PlaceBidPayload(buf.readUUID(), buf.readInt()) },
        )
    }
}
