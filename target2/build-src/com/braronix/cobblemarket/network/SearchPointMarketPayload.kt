package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SearchPointMarketPayload(
    val shopId: String,
    val kind: String,
    val query: String,
    val matchedIds: List<String>,
    val page: Int = 0
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SearchPointMarketPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<SearchPointMarketPayload>(CobbleMarket.id("search_point_market"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SearchPointMarketPayload>(
            { p, b ->
                b.writeUtf(p.shopId, 64);
                b.writeUtf(p.kind, 64);
                // The query is cut to 64 characters first, because writeUtf with a limit of 64
                // throws on longer strings. A long search is sent truncated instead of failing.
                b.writeUtf(p.query.take(64), 64)
                val ids = p.matchedIds.take(512); b.writeVarInt(ids.size); ids.forEach { b.writeUtf(it.take(64), 64) }
                b.writeInt(p.page)
            },
            { b ->
                val shopId = b.readUtf(64)
                val kind = b.readUtf(64)
                val query = b.readUtf(64)
                val n = b.readVarInt()
                // The writer never sends more than 512 ids, so a larger count is rejected before
                // List allocates that many entries.
                require(n in 0..512) { "search id count out of range: $n" }
                val ids = List(n) { b.readUtf(64) }
                val page = b.readInt()
                SearchPointMarketPayload(shopId, kind, query, ids, page)
            }
        )
    }
}
