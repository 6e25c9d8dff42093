package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

/**
 * One open loan in the repay list: what was borrowed ([principal]) from where ([source]), its periods and how
 * many are paid, what one period's repayment takes now ([periodAmount]) and what settles it ([settleAmount]),
 * when the next part is due and its [status] (a `LoanStatus` name).
 */
data class RepayEntry(
    val loanId: Long,
    val principal: Long,
    val periods: Int,
    val paidPeriods: Int,
    val periodAmount: Long,
    val settleAmount: Long,
    val dueAt: Long,
    val status: String,
    val source: String,
) {
    fun write(buf: FriendlyByteBuf) {
        buf.writeLong(loanId); buf.writeLong(principal); buf.writeVarInt(periods); buf.writeVarInt(paidPeriods)
        buf.writeLong(periodAmount); buf.writeLong(settleAmount); buf.writeLong(dueAt); buf.writeUtf(status); buf.writeUtf(source)
    }

    companion object {
        fun read(buf: FriendlyByteBuf) = RepayEntry(buf.readLong(), buf.readLong(), buf.readVarInt(), buf.readVarInt(),
            buf.readLong(), buf.readLong(), buf.readLong(), buf.readUtf(), buf.readUtf())
    }
}
