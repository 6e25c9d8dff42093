package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.market.ItemBlacklistEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RemoveItemsBlacklistPayload(
    val entries: List<ItemBlacklistEntry>,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<RemoveItemsBlacklistPayload>(
            CobbleMarket.id("remove_items_blacklist")
        )
        /**
         * Wire format is a VarInt count followed by each entry in list order; the reader rebuilds
         * the list from that count, so an empty list sends only a zero count.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RemoveItemsBlacklistPayload>(
            { p, b ->
                b.writeVarInt(p.entries.size)
                // Each entry writes itself; readItemBlacklistEntry must consume exactly the same
                // bytes or later entries misalign.
                for (it in p.entries) it.write(b)
            },
            { b -> RemoveItemsBlacklistPayload(
                (0 until b.readVarInt()).map { readItemBlacklistEntry(b) }
            ) }
        )
    }
}
