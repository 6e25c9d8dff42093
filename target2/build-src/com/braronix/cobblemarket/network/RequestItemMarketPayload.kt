package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestItemMarketPayload(
    val sortMode: String,
    val page: Int,
    val mineOnly: Boolean,
    val pageSize: Int,
    val query: String,
    val itemIds: List<String>,
    val tmMoves: List<String>,
    val enchants: List<String>,
    val currency: String,
    val categoryId: String,
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestItemMarketPayload>(CobbleMarket.id("request_item_market"))
        /**
         * Fields are read back in exactly the order they are written, so any added, removed or
         * reordered field must change both lambdas together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestItemMarketPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.sortMode)
                // Page and page size go out as raw Ints with no range check here, so negative or
                // zero values arrive unchanged.
                b.writeInt(p.page)
                b.writeBoolean(p.mineOnly)
                b.writeInt(p.pageSize)
                b.writeUtf(p.query)
                // List sizes are capped to the same bounds the decoder enforces
                val items = p.itemIds.take(4096)
                b.writeVarInt(items.size)
                for (s in items) b.writeUtf(s)
                val moves = p.tmMoves.take(1024)
                b.writeVarInt(moves.size)
                for (s in moves) b.writeUtf(s)
                val ench = p.enchants.take(1024)
                b.writeVarInt(ench.size)
                for (s in ench) b.writeUtf(s)
                b.writeUtf(p.currency)
                b.writeUtf(p.categoryId)
            },
            { b ->
                val sortMode = b.readUtf()
                val page = b.readInt()
                val mineOnly = b.readBoolean()
                val pageSize = b.readInt()
                val query = b.readUtf()
                // These caps must match the take() limits above, or a full list from the sender
                // would fail to decode.
                val items = readBoundedStrings(b, 4096, "itemIds")
                val moves = readBoundedStrings(b, 1024, "tmMoves")
                val ench = readBoundedStrings(b, 1024, "enchants")
                val currency = b.readUtf()
                val categoryId = b.readUtf()
                RequestItemMarketPayload(sortMode, page, mineOnly, pageSize, query, items, moves, ench, currency, categoryId)
            },
        )
    }
}
