package com.braronix.cobblemarket.network

import java.util.UUID

/** 管理员互查可选目标。 */
data class PeekTargetEntry(
    val uuid: UUID,
    val name: String,
    val dimension: String,
    /** 服务端持久化标签。 */
    val marks: List<PeekMarkEntry> = emptyList(),
    /** 当前管理员是否已经标记了该目标。 */
    val markedByMe: Boolean = false,
    /** 玩家统计中的 PLAY_TIME。 */
    val playTimeTicks: Int = 0,
)
