package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

/** One loan in the loan history: whose ([playerName]), what was borrowed with its fee over how many periods, from where ([source]), its [status] (a `LoanStatus` name) and when it was taken. */
data class LoanHistoryEntry(
    val loanId: Long,
    val playerName: String,
    val principal: Long,
    val fee: Long,
    val periods: Int,
    val source: String,
    val status: String,
    val createdAt: Long,
) {
    fun write(buf: FriendlyByteBuf) {
        buf.writeLong(loanId); buf.writeUtf(playerName); buf.writeLong(principal); buf.writeLong(fee); buf.writeVarInt(periods)
        buf.writeUtf(source); buf.writeUtf(status); buf.writeLong(createdAt)
    }

    companion object {
        fun read(buf: FriendlyByteBuf) = LoanHistoryEntry(buf.readLong(), buf.readUtf(), buf.readLong(), buf.readLong(), buf.readVarInt(),
            buf.readUtf(), buf.readUtf(), buf.readLong())
    }
}
