package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries a list of permission-change audit rows.
 */
data class PermissionAuditPayload(val rows: List<Row>) : CustomPacketPayload {
    data class Row(
        val timestamp: Long,
        val operator: String,
        val targetName: String,
        val added: String,
        val removed: String,
        val remaining: String,
    )

    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<PermissionAuditPayload> = CustomPacketPayload.Type(
            CobbleMarket.id("permission_audit")
        )

        val CODEC: StreamCodec<FriendlyByteBuf, PermissionAuditPayload> = StreamCodec.ofMember(
            { (rows), buf ->
                buf.writeInt(rows.size)
                rows.forEach {
                    buf.writeLong(it.timestamp)
                    buf.writeUtf(it.operator)
                    buf.writeUtf(it.targetName)
                    buf.writeUtf(it.added)
                    buf.writeUtf(it.removed)
                    buf.writeUtf(it.remaining)
                }
            },
            { buf ->
                val size = buf.readInt()
                val out = ArrayList<Row>(size)
                repeat(size) {
                    out += Row(
                        timestamp = buf.readLong(),
                        operator = buf.readUtf(),
                        targetName = buf.readUtf(),
                        added = buf.readUtf(),
                        removed = buf.readUtf(),
                        remaining = buf.readUtf(),
                    )
                }
                PermissionAuditPayload(out)
            },
        )
    }
}
