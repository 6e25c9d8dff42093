package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RemovePointMarketEntryPayload(
    val index: Int,
    val kind: String,
    val shopId: String = "main",
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<RemovePointMarketEntryPayload>(
            CobbleMarket.id("remove_point_market_entry")
        )
        /**
         * Field order index, kind, shopId must match the constructor order in the reader; shopId
         * is always sent even when left at "main".
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RemovePointMarketEntryPayload>(
            { p, b ->
                b.writeInt(p.index)
                // Both strings are capped at 64 characters on write and read; a longer kind or
                // shopId fails encoding rather than being cut short.
                b.writeUtf(p.kind, 64)
                b.writeUtf(p.shopId, 64)
            },
            { b -> RemovePointMarketEntryPayload(b.readInt(), b.readUtf(64), b.readUtf(64)) }
        )
    }
}
