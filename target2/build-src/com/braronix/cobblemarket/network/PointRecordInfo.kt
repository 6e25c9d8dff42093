package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

data class PointRecordInfo(val amount: Long, val balanceAfter: Long, val at: Long) {
    /**
     * Writes amount, balanceAfter and at as three eight-byte longs, 24 bytes per record; read must
     * take them in the same order.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeLong(amount); buf.writeLong(balanceAfter); buf.writeLong(at)
    }
    companion object {
        fun read(buf: FriendlyByteBuf) = PointRecordInfo(buf.readLong(), buf.readLong(), buf.readLong())
    }
}
