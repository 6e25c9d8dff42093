/*
 * Holds one order exchanging paid cents for points: identity and amounts are fixed, while status
 * and resolution fields stay mutable.
 */
package com.braronix.cobblemarket.currency

import java.util.UUID

data class PointOrder(
    val orderNo: String,
    val playerUuid: UUID,
    val playerName: String,
    val tierName: String,
    val baseCents: Long,
    val payCents: Long,
    val points: Long,
    val createdAt: Long,
    val expireAt: Long,
    val qrFile: String = "",
    var status: PointOrderStatus,
    var paidAt: Long? = null,
    var resolvedAt: Long? = null,
    var operatorName: String? = null,
    var voidReason: PointOrderVoidReason? = null,
) {
    /**
     * Only the two pending statuses count as active; any other status returns false.
     */
    fun isActive(): Boolean =
        status == PointOrderStatus.PENDING_PAYMENT || status == PointOrderStatus.PENDING_CONFIRM
}
