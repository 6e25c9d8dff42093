// Stand-in for Cobblemon's GUI helpers: drawing a Pokemon's model in a GUI (recorded, not drawn) and the head
// turn that follows the pointer.
@file:JvmName("GuiUtilsKt")
package com.cobblemon.mod.common.client.gui

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.cobblemon.mod.common.entity.PoseType
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.resources.ResourceLocation
import org.joml.Quaternionf

/**
 * Draws the species' model at the pose origin: the state gets the model and a pose of [poseType], its clock moves on
 * by [partialTicks], and the GUI the pose stack belongs to records a "model" with the species id.
 */
fun drawProfilePokemon(
    species: ResourceLocation,
    matrixStack: PoseStack,
    rotation: Quaternionf,
    poseType: PoseType = PoseType.PROFILE,
    state: PosableState,
    partialTicks: Float,
    scale: Float = 20f,
    light: Int? = null,
    doQuirks: Boolean = false,
    applyBaseScale: Boolean = false,
    r: Float = 1f,
    g: Float = 1f,
    b: Float = 1f,
    a: Float = 1f,
    headYaw: Float = 0f,
    headPitch: Float = 0f,
    overlay: Int = 0,
) {
    val model = VaryingModelRepository.getPoser(species, state)
    state.currentModel = model
    if (model.poses.isNotEmpty() && state.currentPose == null) state.currentPose = model.getFirstSuitablePose(state, poseType).poseName
    state.updateAge(partialTicks)
    if (a > 0f) matrixStack.graphics?.recordModel(species.toString(), scale)
}

/**
 * The head turn toward the pointer from a model drawn at ([centerX], [centerY]): yaw and pitch move a fifth of
 * the way from the previous ones toward the pointer's direction (limited to 45° and 30°), or back to straight
 * ahead when [reset].
 */
fun calculateHeadYawAndPitch(
    centerX: Float, centerY: Float, rotation: Quaternionf, mouseX: Int, mouseY: Int,
    previousYaw: Float, previousPitch: Float, reset: Boolean,
): Pair<Float, Float> {
    val targetYaw = if (reset) 0f else ((mouseX - centerX) / 2f).coerceIn(-45f, 45f)
    val targetPitch = if (reset) 0f else ((mouseY - centerY) / 3f).coerceIn(-30f, 30f)
    return (previousYaw + (targetYaw - previousYaw) * 0.2f) to (previousPitch + (targetPitch - previousPitch) * 0.2f)
}
