package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Payload carrying a list of repay entries; the list order is kept on the wire because entries are
 * written and read in sequence.
 */
data class RepayListDataPayload(val entries: List<RepayEntry>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RepayListDataPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RepayListDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("repay_list_data"))

        /**
         * Wire layout is a varint count followed by that many entries; an empty list sends only
         * the count zero.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RepayListDataPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeVarInt(p.entries.size)
                p.entries.forEach { it.write(buf) }
            },
            { buf ->
                val n = buf.readVarInt()
                // Reads exactly n entries in order, so RepayEntry.read must consume the same bytes
                // RepayEntry.write produced or later entries misalign.
                RepayListDataPayload((0 until n).map { RepayEntry.read(buf) })
            }
        )
    }
}
