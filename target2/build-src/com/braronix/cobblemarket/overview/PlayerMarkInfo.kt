package com.braronix.cobblemarket.overview

/**
 * 已被标记的玩家信息。
 *
 * @param byName 标记管理员的 MC 名（最后一次标记的）
 * @param at     最后一次标记时刻（epoch ms）
 * @param reason 备注（可选；空串表示无）
 */
data class PlayerMarkInfo(
    val byName: String,
    val at: Long,
    val reason: String
)
