package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

data class PointCodeInfo(
    val code: String,
    val amount: Long,
    val remainingUses: Int,
    val totalUses: Int,
    val expiresAt: Long,
    val boundName: String,
    val createdBy: String,
    val createdAt: Long,
) {
    /**
     * Field order here is the wire format; read must consume the same fields in the same order, so
     * any change goes in both.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUtf(code)
        buf.writeLong(amount)
        // VarInt keeps small use counts to one or two bytes; a negative value always costs five.
        buf.writeVarInt(remainingUses)
        buf.writeVarInt(totalUses)
        buf.writeLong(expiresAt)
        buf.writeUtf(boundName)
        buf.writeUtf(createdBy)
        buf.writeLong(createdAt)
    }

    companion object {
        fun read(buf: FriendlyByteBuf): PointCodeInfo = PointCodeInfo(
            code = buf.readUtf(),
            amount = buf.readLong(),
            remainingUses = buf.readVarInt(),
            totalUses = buf.readVarInt(),
            expiresAt = buf.readLong(),
            boundName = buf.readUtf(),
            createdBy = buf.readUtf(),
            createdAt = buf.readLong(),
        )
    }
}
