package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Like BuyFromMarketPayload but with a count; count and planIndex travel as plain ints with no
 * bounds enforced by the codec.
 */
data class BuyItemPayload(val listingId: UUID, val count: Int, val planIndex: Int) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<BuyItemPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<BuyItemPayload>(
            CobbleMarket.id("buy_item")
        )

        /**
         * Order on the wire is listingId, count, planIndex; swapping the two reads would silently
         * exchange count and plan.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BuyItemPayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeUUID(p.listingId); b.writeInt(p.count); b.writeInt(p.planIndex) },
                { b -> BuyItemPayload(b.readUUID(), b.readInt(), b.readInt()) }
            )
    }
}
