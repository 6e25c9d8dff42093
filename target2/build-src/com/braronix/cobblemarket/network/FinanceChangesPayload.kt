package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 金融变更日志快照。
 *
 * 可空字段（[Row.durationMs] / [Row.value] / [Row.prevValue]）编码时先写一个
 * 是否存在的布尔标记，存在时再写具体数值。
 */
data class FinanceChangesPayload(
    val rows: List<Row>
) : CustomPacketPayload {

    data class Row(
        val timestamp: Long,
        val operator: String,
        val targetName: String,
        val actionKey: String,
        val durationMs: Long?,
        val value: Long?,
        val prevValue: Long?,
        val cardKind: String,
        val reason: String
    )

    override fun type(): CustomPacketPayload.Type<FinanceChangesPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<FinanceChangesPayload> = CustomPacketPayload.Type(
            CobbleMarket.id("finance_changes")
        )

        /**
         * Encoder and decoder must read and write fields in exactly the same order; reordering or
         * adding a field on one side only misaligns every later row.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, FinanceChangesPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.rows.size)
                for (r in payload.rows) {
                    buf.writeLong(r.timestamp)
                    buf.writeUtf(r.operator)
                    buf.writeUtf(r.targetName)
                    buf.writeUtf(r.actionKey)
                    // Each nullable field is a presence boolean followed by a long only when
                    // present, so a null costs one byte and a present value nine.
                    buf.writeBoolean(r.durationMs != null)
                    r.durationMs?.let { buf.writeLong(it) }
                    buf.writeBoolean(r.value != null)
                    r.value?.let { buf.writeLong(it) }
                    buf.writeBoolean(r.prevValue != null)
                    r.prevValue?.let { buf.writeLong(it) }
                    buf.writeUtf(r.cardKind)
                    buf.writeUtf(r.reason)
                }
            },
            { buf ->
                val n = buf.readVarInt()
                val rows = ArrayList<Row>(n)
                // The row count is read before any row; a count larger than the rows actually sent
                // makes the decoder read past the payload and fail.
                repeat(n) {
                    rows += Row(
                        timestamp = buf.readLong(),
                        operator = buf.readUtf(),
                        targetName = buf.readUtf(),
                        actionKey = buf.readUtf(),
                        durationMs = if (buf.readBoolean()) buf.readLong() else null,
                        value = if (buf.readBoolean()) buf.readLong() else null,
                        prevValue = if (buf.readBoolean()) buf.readLong() else null,
                        cardKind = buf.readUtf(),
                        reason = buf.readUtf()
                    )
                }
                // An empty log encodes as a single varint zero and decodes to an empty list.
                FinanceChangesPayload(rows)
            }
        )
    }
}
