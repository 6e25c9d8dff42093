/*
 * Chains a pose transition and a battle-cry animation into one ActiveAnimation. start records
 * state.animationSeconds. run plays the transition until its duration has passed since then, and
 * in the same frame it starts the cry and hands over to it. cryStarted is the only switch between
 * the two phases. It drives isTransition and gates applyEffects, so effects come only from the
 * cry.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PoseTransitionAnimation

/**
 * 先播放姿态过渡，过渡结束后接着播放 PoseWithBattleCry。
 */
internal class PoseTransitionThenBattleCry(
    private val transition: PoseTransitionAnimation, // 前段：姿态过渡
    private val cry: PoseWithBattleCry, // 后段：过渡结束后播放
) : ActiveAnimation {

    /**
     * The total is the sum in seconds, e.g. 0.5 + 1.5 = 2.0. intensityAt turns its fraction back
     * into seconds with it.
     */
    override val duration = transition.duration + cry.duration
    override val enduresPrimaryAnimations = false

    private var startedSeconds = -1f // 开始时的 state.animationSeconds
    private var cryStarted = false

    override val isTransition get() = !cryStarted // 后段开始前视为过渡

    override fun start(state: PosableState) {
        startedSeconds = state.animationSeconds
    }

    /**
     * t is a fraction of the whole. With durations 0.5 and 1.5, t = 0.5 means 1.0 s has passed,
     * which is beyond the transition. The cry then gets (1.0 - 0.5) / 1.5 ≈ 0.33. Any point before
     * 0.5 s returns full intensity 1.
     */
    fun intensityAt(t: Float): Float {
        val elapsedSeconds = t * duration
        return if (elapsedSeconds < transition.duration) 1f else {
            cry.intensityAt((elapsedSeconds - transition.duration) / cry.duration)
        }
    }

    override fun run(
        context: com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext,
        model: PosableModel, state: PosableState,
        limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float,
        headYaw: Float, headPitch: Float, intensity: Float,
    ): Boolean {
        if (!cryStarted) {
            if (state.animationSeconds - startedSeconds < transition.duration) {
                transition.run(context, model, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch, intensity)
                // 过渡未播完恒返回 true；播完后同帧接续 cry
                return true
            }
            // The flag is set before cry.start, so this branch runs once. The cry then measures
            // its time from the current animationSeconds.
            cryStarted = true
            cry.start(state)
        }
        return cry.run(context, model, state, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch, intensity)
    }

    override fun applyEffects(entity: net.minecraft.world.entity.Entity?, state: PosableState, previousSeconds: Float, newSeconds: Float) {
        if (!cryStarted) return
        cry.applyEffects(entity, state, previousSeconds, newSeconds)
    }
}
