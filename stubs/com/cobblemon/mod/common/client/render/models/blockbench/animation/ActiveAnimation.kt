// Stand-in for Cobblemon's ActiveAnimation: an animation playing on a model state.
package com.cobblemon.mod.common.client.render.models.blockbench.animation

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import net.minecraft.world.entity.Entity

interface ActiveAnimation {
    /** Length in seconds. */
    val duration: Float get() = -1f
    val enduresPrimaryAnimations: Boolean get() = false
    val isTransition: Boolean get() = false

    fun start(state: PosableState) {}

    /** Poses the model for this frame; false once the animation is over. */
    fun run(
        context: RenderContext, model: PosableModel, state: PosableState,
        limbSwing: Float, limbSwingAmount: Float, ageInTicks: Float,
        headYaw: Float, headPitch: Float, intensity: Float,
    ): Boolean

    fun applyEffects(entity: Entity?, state: PosableState, previousSeconds: Float, newSeconds: Float) {}
}
