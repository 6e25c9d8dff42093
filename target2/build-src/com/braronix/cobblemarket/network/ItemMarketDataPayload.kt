package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * One page of market entries plus the player's pending totals, sent as a single packet.
 */
data class ItemMarketDataPayload(
    val entries: List<ItemEntry>,
    val totalPages: Int,
    val currentPage: Int,
    val pendingBalance: Long,
    val pendingReturns: Int
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ItemMarketDataPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ItemMarketDataPayload>(
            CobbleMarket.id("item_market_data")
        )

        /**
         * Writer and reader must stay in the same field order: entry count, entries, totalPages,
         * currentPage, pendingBalance, pendingReturns. Reordering either side desynchronises the
         * stream.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ItemMarketDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.entries.size)
                // Each entry writes itself; ItemEntry.read must consume exactly what write
                // produced, or later fields misread.
                payload.entries.forEach { it.write(buf) }
                buf.writeInt(payload.totalPages)
                buf.writeInt(payload.currentPage)
                buf.writeLong(payload.pendingBalance)
                // VarInt suits small non-negative counts; a negative pendingReturns still
                // round-trips but encodes as five bytes.
                buf.writeVarInt(payload.pendingReturns)
            },
            { buf ->
                ItemMarketDataPayload(
                    entries = (0 until buf.readVarInt()).map { ItemEntry.read(buf) },
                    totalPages = buf.readInt(),
                    currentPage = buf.readInt(),
                    pendingBalance = buf.readLong(),
                    pendingReturns = buf.readVarInt()
                )
            }
        )
    }
}
