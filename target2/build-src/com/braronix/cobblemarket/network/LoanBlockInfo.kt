package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf
import java.util.UUID

data class LoanBlockInfo(
    val playerUuid: UUID,
    val playerName: String,
    val blockedBy: String,
    val expiresAt: Long?,
    val remainingMs: Long,
    val reason: String
) {
    /**
     * Field order here must mirror read() exactly, since the buffer carries no field names or
     * lengths per field.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(playerUuid)
        buf.writeUtf(playerName)
        buf.writeUtf(blockedBy)
        // A presence flag precedes the optional long, so a null expiresAt costs one boolean and no
        // long on the wire.
        buf.writeBoolean(expiresAt != null)
        expiresAt?.let { buf.writeLong(it) }
        buf.writeLong(remainingMs)
        buf.writeUtf(reason)
    }

    companion object {
        fun read(buf: FriendlyByteBuf): LoanBlockInfo {
            val playerUuid = buf.readUUID()
            val playerName = buf.readUtf()
            val blockedBy = buf.readUtf()
            val hasExpiresAt = buf.readBoolean()
            // The long is read only when the flag was true; reading it unconditionally would
            // misalign remainingMs and reason.
            val expiresAt = if (hasExpiresAt) buf.readLong() else null
            val remainingMs = buf.readLong()
            val reason = buf.readUtf()
            return LoanBlockInfo(
                playerUuid = playerUuid,
                playerName = playerName,
                blockedBy = blockedBy,
                expiresAt = expiresAt,
                remainingMs = remainingMs,
                reason = reason
            )
        }
    }
}
