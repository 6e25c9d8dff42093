package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import net.minecraft.world.entity.Entity

/**
 * Plays a species' battle cry once over the model's battle-stance idles, then
 * keeps the idles going for [holdSeconds] before the channel reports it is done.
 * Towards the end of the cry its weight crosses over to the idles across
 * [crossoverSeconds].
 */
internal class PoseWithBattleCry(
    private val cry: BedrockAnimation,
    private val transitionSeconds: Float,
    /**
     * Whether [cry] carries the whole stance on its own. If so, the idles are
     * held back and only come in during the crossover; otherwise they run at
     * full weight underneath the cry.
     */
    private val selfContained: Boolean,
) : ActiveAnimation {
    private val holdSeconds = 3.5f
    private val crossoverSeconds = 0.4f

    /** Falls back to two seconds when the cry reports no length. */
    private val crySeconds = cry.animationLength.toFloat().takeIf { it > 0f } ?: 2f

    override var isTransition = false
        private set

    /**
     * Total length of the channel, e.g. a 2s cry plus the 3.5s hold gives 5.5s.
     */
    override val duration = crySeconds + holdSeconds

    override var enduresPrimaryAnimations = false
        private set

    /** -1 until [start] is called; effects are skipped before then. */
    private var startedSeconds = -1f

    override fun start(state: PosableState) {
        // Elapsed time in run and applyEffects is measured from this moment.
        startedSeconds = state.animationSeconds
    }

    /**
     * Fades the channel in over [transitionSeconds] at the start and back out
     * over the same span at the end, each capped at half the duration. [t] is
     * normalized progress through [duration].
     */
    fun intensityAt(t: Float): Float {
        val elapsed = t * duration
        // The cap keeps the fade-in and fade-out from overlapping; a 4s transition over 5.5s
        // becomes 2.75s each way.
        val fade = transitionSeconds.coerceAtMost(duration / 2f)
        if (elapsed < fade) {
            return TRANSITION_CURVE((elapsed / fade).coerceIn(0f, 1f))
        }
        val fadeStart = duration - fade
        if (elapsed > fadeStart) {
            return 1f - TRANSITION_CURVE(((elapsed - fadeStart) / fade).coerceIn(0f, 1f))
        }
        return 1f
    }

    override fun run(
        context: RenderContext,
        model: PosableModel,
        state: PosableState,
        limbSwing: Float,
        limbSwingAmount: Float,
        ageInTicks: Float,
        headYaw: Float,
        headPitch: Float,
        intensity: Float,
    ): Boolean {
        val elapsed = state.animationSeconds - startedSeconds
        // Capped at half the cry so short cries still get a crossover; a 0.6s cry gets 0.3s.
        // crySeconds is always positive, so the division below never divides by zero.
        val cross = crossoverSeconds.coerceAtMost(crySeconds / 2f)
        // 0 until the crossover window at the end of the cry, then ramps to 1.
        val crossT = ((elapsed - (crySeconds - cross)) / cross).coerceIn(0f, 1f)
        return if (elapsed < crySeconds) {
            val idleWeight = if (selfContained) crossT else 1f
            for (idle in battleStanceIdles(model)) {
                idle.run(model, state, loopedSeconds(idle, state), limbSwing, limbSwingAmount, ageInTicks, intensity * idleWeight)
            }
            // While the cry plays, its own result decides whether the channel continues.
            cry.run(model, state, elapsed, limbSwing, limbSwingAmount, ageInTicks, intensity * (1f - crossT))
        } else {
            // Cry is over: only the idles remain until the hold runs out.
            for (idle in battleStanceIdles(model)) {
                idle.run(model, state, loopedSeconds(idle, state), limbSwing, limbSwingAmount, ageInTicks, intensity)
            }
            // The channel reports done once the hold runs past duration.
            elapsed < duration
        }
    }

    override fun applyEffects(
        entity: Entity?,
        state: PosableState,
        previousSeconds: Float,
        newSeconds: Float,
    ) {
        // Effects that arrive before start have no reference time, so they are dropped.
        if (startedSeconds < 0f) {
            return
        }
        val prev = previousSeconds - startedSeconds
        val next = newSeconds - startedSeconds
        // Only the part of the step that falls inside the cry gets its effects.
        if (next < 0f || prev >= crySeconds) {
            return
        }
        // The step is clipped to the cry: with a 2s cry, a step from 1.9s to 2.3s fires effects
        // for 1.9s to 2s only.
        cry.applyEffects(entity, state, prev.coerceAtLeast(0f), next.coerceAtMost(crySeconds))
    }
}
