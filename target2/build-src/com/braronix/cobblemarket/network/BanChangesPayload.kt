package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Packet typed chứa các dòng thay đổi cấm giao dịch, mã hóa bằng CustomPacketPayload + StreamCodec.
 */
data class BanChangesPayload(val rows: List<Row>) : CustomPacketPayload {

    /** Một dòng danh sách cấm. */
    data class Row(
        val timestamp: Long,
        val operator: String,
        val targetName: String,
        val actionKey: String,
        /** Thời hạn cấm tính bằng ms; có thể null. */
        val durationMs: Long?,
        val reason: String,
        val originalBanner: String,
        /** Thời hạn trước đó tính bằng ms; có thể null. */
        val beforeDurationMs: Long?,
    )

    override fun type(): CustomPacketPayload.Type<BanChangesPayload> = ID

    companion object {
        /**
         * Both sides must register this same identifier for the codec to be matched to the packet.
         */
        val ID: CustomPacketPayload.Type<BanChangesPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("ban_changes"))

        // Giá trị nullable được ghi dạng cờ boolean + long (nếu có).
        val CODEC: StreamCodec<FriendlyByteBuf, BanChangesPayload> = StreamCodec.ofMember({ p, b ->
            b.writeVarInt(p.rows.size)
            // An empty list writes only the count 0, and decoding then yields an empty payload.
            for (r in p.rows) {
                b.writeLong(r.timestamp)
                b.writeUtf(r.operator)
                b.writeUtf(r.targetName)
                b.writeUtf(r.actionKey)
                // A null duration is one false byte with no long after it. A present value is true
                // followed by 8 bytes, so the decoder reads a long only after seeing true.
                b.writeBoolean(r.durationMs != null)
                r.durationMs?.let { b.writeLong(it) }
                b.writeUtf(r.reason)
                b.writeUtf(r.originalBanner)
                b.writeBoolean(r.beforeDurationMs != null)
                r.beforeDurationMs?.let { b.writeLong(it) }
            }
        }, { b ->
            val n = b.readVarInt()
            // Capacity is taken from the count sent in the packet.
            val rows = ArrayList<Row>(n)
            repeat(n) {
                // Fields are read in exactly the order the encoder writes them. Reordering either
                // side, or adding a field to only one, shifts every later read in the buffer.
                rows += Row(
                    timestamp = b.readLong(),
                    operator = b.readUtf(),
                    targetName = b.readUtf(),
                    actionKey = b.readUtf(),
                    durationMs = if (b.readBoolean()) b.readLong() else null,
                    reason = b.readUtf(),
                    originalBanner = b.readUtf(),
                    beforeDurationMs = if (b.readBoolean()) b.readLong() else null,
                )
            }
            BanChangesPayload(rows)
        })
    }
}
