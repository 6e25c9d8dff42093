// Stand-in for Cobblemon's Pose: a named pose, the pose types it serves, its idle animations, its condition and transition times.
package com.cobblemon.mod.common.client.render.models.blockbench.pose

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.entity.PoseType

class Pose(
    val poseName: String,
    val poseTypes: Set<PoseType>,
    val condition: ((PosableState) -> Boolean)? = null,
    val animations: List<Any> = emptyList(),
    val transformTicks: Int = 10,
    val transformToTicks: Int? = null,
) {
    fun isSuitable(state: PosableState): Boolean = condition?.invoke(state) ?: true
}
