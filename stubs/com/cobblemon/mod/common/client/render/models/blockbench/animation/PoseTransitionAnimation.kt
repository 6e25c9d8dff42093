// Stand-in for Cobblemon's PoseTransitionAnimation: a timed move from one pose to another.
package com.cobblemon.mod.common.client.render.models.blockbench.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext

class PoseTransitionAnimation(val beforePose: Pose, val afterPose: Pose, val durationTicks: Int = 20) : ActiveAnimation {
    override val duration: Float = durationTicks / 20f
    override val isTransition: Boolean = true
    private var startedSeconds = -1f

    override fun start(state: PosableState) {
        startedSeconds = state.animationSeconds
    }

    /** At the end the state is in the new pose. */
    override fun run(
        context: RenderContext, model: PosableModel, state: PosableState,
        limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float,
        headYaw: Float, headPitch: Float, intensity: Float,
    ): Boolean {
        // Only the timing is kept: the model is never posed, and beforePose and the frame
        // arguments go unused, unlike Cobblemon's, which blends the model between the two poses.
        val going = state.animationSeconds - startedSeconds < duration
        if (!going) state.currentPose = afterPose.poseName
        return going
    }
}
