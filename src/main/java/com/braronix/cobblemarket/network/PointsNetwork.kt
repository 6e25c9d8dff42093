package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf

// 编解码上限：给 readUtf/writeUtf 第二参数用。
private const val MAX_CODE_LENGTH = 64
private const val MAX_ORDER_NO_LENGTH = 16
private const val MAX_STATUS_LENGTH = 32
private const val MAX_ORDER_HISTORY = 50
private const val MAX_TIER_NAME_LENGTH = 32
private const val MAX_FILE_NAME_LENGTH = 128
private const val MAX_TIERS = 64

/**
 * 把 PointOrderInfo 写入 FriendlyByteBuf。
 * 新增字段时务必同时更新这对函数。
 */
private fun writeOrder(b: FriendlyByteBuf, o: PointOrderInfo) {
    // Each read in readOrder must mirror these writes in order and limit, or every field after the
    // first mismatch is misread.
    b.writeUtf(o.orderNo, MAX_ORDER_NO_LENGTH)
    // The tier name uses the 32 status limit, which matches MAX_TIER_NAME_LENGTH in value only.
    b.writeUtf(o.tierName, MAX_STATUS_LENGTH)
    b.writeLong(o.payCents)
    b.writeLong(o.points)
    b.writeUtf(o.status, MAX_STATUS_LENGTH)
    b.writeLong(o.expireAt)
    // Player names and void reasons over 32 characters make writeUtf fail.
    b.writeUtf(o.playerName, MAX_STATUS_LENGTH)
    b.writeLong(o.paidAt)
    b.writeLong(o.createdAt)
    b.writeUtf(o.voidReason, MAX_STATUS_LENGTH)
}

private fun readOrder(b: FriendlyByteBuf): PointOrderInfo = PointOrderInfo(
    orderNo = b.readUtf(MAX_ORDER_NO_LENGTH),
    tierName = b.readUtf(MAX_STATUS_LENGTH),
    payCents = b.readLong(),
    points = b.readLong(),
    status = b.readUtf(MAX_STATUS_LENGTH),
    expireAt = b.readLong(),
    playerName = b.readUtf(MAX_STATUS_LENGTH),
    paidAt = b.readLong(),
    createdAt = b.readLong(),
    voidReason = b.readUtf(MAX_STATUS_LENGTH),
)
