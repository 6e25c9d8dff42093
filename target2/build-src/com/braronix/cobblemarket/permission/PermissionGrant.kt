package com.braronix.cobblemarket.permission

import java.util.UUID

/**
 * One player's granted node set, with who granted it and when.
 */
data class PermissionGrant(
    val playerUuid: UUID,
    val playerName: String,
    val nodes: Set<String>,
    val grantedBy: String,
    val grantedAt: Long,
)
