package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 借贷历史数据包
 */
data class LoanHistoryDataPayload(
    val entries: List<LoanHistoryEntry>
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<LoanHistoryDataPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<LoanHistoryDataPayload>(CobbleMarket.id("loan_history_data"))

        /**
         * Encoded as a var-int count followed by each entry's own encoding; LoanHistoryEntry.read
         * must consume exactly what write produced.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, LoanHistoryDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.entries.size)
                payload.entries.forEach { it.write(buf) }
            },
            { buf ->
                val size = buf.readVarInt()
                // A count of zero gives an empty list.
                val entries = (0 until size).map { LoanHistoryEntry.read(buf) }
                LoanHistoryDataPayload(entries)
            }
        )
    }
}
