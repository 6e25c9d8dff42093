package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Search result for one shop page. The codec's write and read sides must keep the same field
 * order.
 */
data class PointMarketSearchPayload(
    val shopId: String,
    val kind: String,
    val query: String,
    val page: Int,
    val totalPages: Int,
    val total: Int,
    val slots: List<PointMarketSlotInfo>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PointMarketSearchPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PointMarketSearchPayload>(CobbleMarket.id("point_market_search_result"))
        val CODEC: StreamCodec<FriendlyByteBuf, PointMarketSearchPayload> =
            StreamCodec.ofMember(
                { payload, buf ->
                    buf.writeUtf(payload.shopId, 64)
                    buf.writeUtf(payload.kind, 64)
                    // writeUtf throws past the 64 limit, so the query is cut to 64 chars first.
                    // shopId and kind are not cut and must already fit.
                    buf.writeUtf(payload.query.take(64), 64)
                    buf.writeInt(payload.page)
                    buf.writeInt(payload.totalPages)
                    buf.writeInt(payload.total)
                    buf.writeInt(payload.slots.size)
                    payload.slots.forEach { slot ->
                        buf.writeInt(slot.index)
                        writeEntry(buf, slot.entry)
                    }
                },
                { buf ->
                    val id = buf.readUtf(64)
                    val kind = buf.readUtf(64)
                    val query = buf.readUtf(64)
                    val page = buf.readInt()
                    val totalPages = buf.readInt()
                    val total = buf.readInt()
                    val count = buf.readInt()
                    // Checked before sizing the list so a bad count cannot force a large
                    // allocation. Writers must send at most 32 slots or decoding fails.
                    require(count in 0..32) { "search slot count out of range: $count" }
                    val slots = ArrayList<PointMarketSlotInfo>(count)
                    repeat(count) {
                        val index = buf.readInt()
                        slots += PointMarketSlotInfo(index, readEntry(buf))
                    }
                    PointMarketSearchPayload(id, kind, query, page, totalPages, total, slots)
                },
            )
    }
}
