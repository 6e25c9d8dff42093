package com.braronix.cobblemarket.finance

import java.util.UUID

data class CardApplyBlockEntry(
    val playerUuid: UUID,
    /** 哪種卡的申請被擋 */
    val cardKind: String,
    /** 玩家名稱快照 */
    val playerName: String,
    /** 處分來源 */
    val blockedBy: String,
    val blockedAt: Long,
    /** null = 永久；否則為到期時間 */
    val expiresAt: Long?,
    val reason: String,
) {
    /**
     * A null expiresAt never expires; otherwise the entry counts as expired once now reaches
     * expiresAt.
     */
    fun expired(now: Long): Boolean = expiresAt != null && expiresAt <= now
}
