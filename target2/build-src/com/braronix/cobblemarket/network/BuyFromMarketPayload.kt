package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Client request to buy a listing with the chosen payment plan; planIndex is sent as-is and is not
 * range-checked here.
 */
data class BuyFromMarketPayload(val listingId: UUID, val planIndex: Int) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> =
        ID

    companion object {
        val ID = CustomPacketPayload.Type<BuyFromMarketPayload>(
            CobbleMarket.id("buy_from_market")
        )

        /**
         * Wire layout is the UUID (16 bytes) then a 4-byte int; the decoder reads them back in the
         * same order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BuyFromMarketPayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeUUID(p.listingId); b.writeInt(p.planIndex) },
                { b -> BuyFromMarketPayload(b.readUUID(), b.readInt()) }
            )
    }
}
