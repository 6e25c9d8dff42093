package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class HistoryDataPayload(val entries: List<HistoryEntry>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<HistoryDataPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<HistoryDataPayload>(CobbleMarket.id("history_data"))
        /**
         * The list is prefixed by its size as a VarInt; an empty list costs one byte and decodes
         * to an empty list.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, HistoryDataPayload> = StreamCodec.ofMember({ p, buf ->
            buf.writeVarInt(p.entries.size)
            // Each entry writes its own fields, so this loop and HistoryEntry.read must agree on
            // the per-entry layout.
            p.entries.forEach { it.write(buf) }
        }, { buf ->
            HistoryDataPayload((0 until buf.readVarInt()).map { HistoryEntry.read(buf) })
        })
    }
}
