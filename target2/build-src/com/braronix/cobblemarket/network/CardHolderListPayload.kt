package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 持有卡玩家名单数据下发。
 */
data class CardHolderListPayload(
    val entries: List<CardHolderEntry>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CardHolderListPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<CardHolderListPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("card_holder_list"))

        /**
         * The list is written as a VarInt count followed by that many entries, so an empty list
         * encodes as a single zero.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CardHolderListPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeVarInt(p.entries.size)
                p.entries.forEach { it.write(b) }
            },
            { b ->
                val size = b.readVarInt()
                // Entries are read back in the order they were sent, so the client sees the
                // server's order unchanged.
                val entries = (0 until size).map { CardHolderEntry.read(b) }
                CardHolderListPayload(entries)
            }
        )

    }
}
