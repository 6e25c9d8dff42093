package com.braronix.cobblemarket.permission

import java.util.UUID

/**
 * One permission change, with node lists kept as preformatted strings rather than parsed sets.
 */
data class AuditRow(
    val timestamp: Long,
    val operator: String,
    val targetName: String,
    val targetUuid: UUID,
    val added: String,
    val removed: String,
    val remaining: String
)
