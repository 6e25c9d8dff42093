package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf
import java.util.UUID

/**
 * 单条卡片申请阻塞记录。
 * expiresAt 可为 null;写入时先写一个布尔标记,再按需写入其值。
 */
data class CardApplyBlockInfo(
    val playerUuid: UUID,
    val playerName: String,
    val cardKind: String,
    val blockedBy: String,
    val expiresAt: Long?,
    val remainingMs: Long,
    val reason: String
) {
    /**
     * Field order here must match read() exactly; the buffer holds no field tags, so any mismatch
     * shifts every later value.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(playerUuid)
        buf.writeUtf(playerName)
        buf.writeUtf(cardKind)
        buf.writeUtf(blockedBy)
        buf.writeBoolean(expiresAt != null)
        expiresAt?.let { buf.writeLong(it) }
        buf.writeLong(remainingMs)
        buf.writeUtf(reason)
    }

    companion object {
        fun read(buf: FriendlyByteBuf): CardApplyBlockInfo {
            val pu = buf.readUUID()
            val pn = buf.readUtf()
            val ck = buf.readUtf()
            val bb = buf.readUtf()
            // No long follows a false flag, so nothing is read for a null expiresAt.
            val ea = if (buf.readBoolean()) buf.readLong() else null
            val rm = buf.readLong()
            val reason = buf.readUtf()
            return CardApplyBlockInfo(pu, pn, ck, bb, ea, rm, reason)
        }
    }
}
