package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class BuyOrderListDataPayload(val entries: List<BuyOrderEntry>) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<BuyOrderListDataPayload> =
        ID

    companion object {
        val ID = CustomPacketPayload.Type<BuyOrderListDataPayload>(
            CobbleMarket.id("buy_order_list_data")
        )

        /**
         * Encodes a VarInt count then each entry back to back; an empty list sends only the zero
         * count.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BuyOrderListDataPayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeVarInt(p.entries.size); p.entries.forEach { it.write(b) } },
                { b ->
                    val n = b.readVarInt()
                    // Entries are read one after another from the buffer, so each read must
                    // consume exactly what the matching write produced, or later entries misalign.
                    BuyOrderListDataPayload((0 until n).map { BuyOrderEntry.read(b) })
                }
            )
    }
}
