package com.braronix.cobblemarket.network

import java.util.UUID
import net.minecraft.network.FriendlyByteBuf

/**
 * 信用卡表格中的一行数据。
 */
data class CreditRowInfo(
    val playerUuid: UUID,
    val playerName: String,
    val limit: Long,
    val adjust: Long,
    val hasCard: Boolean,
) {
    /**
     * Fields are written in a fixed order that read must consume identically; reordering or adding
     * a field here without changing read misaligns every later value.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(playerUuid)
        buf.writeUtf(playerName)
        buf.writeLong(limit)
        buf.writeLong(adjust)
        buf.writeBoolean(hasCard)
    }

    companion object {
        /**
         * Reads without a length cap on the name, unlike the admin list codec, so any string
         * length the buffer allows is accepted.
         */
        fun read(buf: FriendlyByteBuf): CreditRowInfo {
            val uuid = buf.readUUID()
            val name = buf.readUtf()
            val limit = buf.readLong()
            val adjust = buf.readLong()
            val hasCard = buf.readBoolean()
            return CreditRowInfo(uuid, name, limit, adjust, hasCard)
        }
    }
}
