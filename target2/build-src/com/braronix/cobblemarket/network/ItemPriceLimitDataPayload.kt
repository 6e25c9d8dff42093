package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.market.ItemPriceLimitEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class ItemPriceLimitDataPayload(
    val entries: List<ItemPriceLimitEntry>
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ItemPriceLimitDataPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ItemPriceLimitDataPayload>(
            CobbleMarket.id("item_price_limit_data")
        )

        /**
         * The count is written first so the reader knows how many entries follow; an empty list
         * sends just a zero.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ItemPriceLimitDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.entries.size)
                payload.entries.forEach { it.write(buf) }
            },
            { buf ->
                ItemPriceLimitDataPayload((0 until buf.readVarInt()).map { readItemPriceLimitEntry(buf) })
            }
        )
    }
}
