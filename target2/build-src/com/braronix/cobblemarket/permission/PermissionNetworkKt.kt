@file:JvmName("PermissionNetworkKt")

package com.braronix.cobblemarket.permission

import java.util.UUID

private const val MAX_PERMISSION_NODES = 512

/**
 * All-zero UUID used by clients to say the player's UUID is unknown and must be resolved from the
 * name.
 */
val EMPTY_UUID = UUID(0, 0)
