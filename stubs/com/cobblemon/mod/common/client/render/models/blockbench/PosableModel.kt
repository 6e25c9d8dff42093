// Stand-in for Cobblemon's PosableModel: a model's named poses and the choice of a pose for a state.
package com.cobblemon.mod.common.client.render.models.blockbench

import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.entity.PoseType

open class PosableModel(val poses: MutableMap<String, Pose> = LinkedHashMap()) {
    /** The first pose of that type whose condition holds for the state; else the first pose. */
    fun getFirstSuitablePose(state: PosableState, poseType: PoseType): Pose =
        poses.values.firstOrNull { poseType in it.poseTypes && it.isSuitable(state) }
            ?: poses.values.firstOrNull()
            ?: error("model has no poses")
}
