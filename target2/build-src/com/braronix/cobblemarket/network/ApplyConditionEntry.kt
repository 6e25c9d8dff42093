package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

/**
 * 申请条件的一项：要求值 / 当前值 / 是否达标（[satisfied]）。
 */
data class ApplyConditionEntry(
    val requirement: Long,
    val current: Long,
    val satisfied: Boolean,
) {
    fun write(buf: FriendlyByteBuf) {
        // Field order here must match read below: two longs, then the boolean. Swapping them
        // shifts every following byte.
        buf.writeLong(requirement); buf.writeLong(current); buf.writeBoolean(satisfied)
    }
    companion object {
        fun read(buf: FriendlyByteBuf): ApplyConditionEntry =
            ApplyConditionEntry(buf.readLong(), buf.readLong(), buf.readBoolean())
    }
}
