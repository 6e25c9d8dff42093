// Stand-in for Cobblemon's GUI item helper: an item icon drawn at a scale (recorded by the GUI the pose stack belongs to).
@file:JvmName("RenderHelperKt")
package com.cobblemon.mod.common.client.render

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.world.item.ItemStack

fun renderScaledGuiItemIcon(itemStack: ItemStack, x: Double, y: Double, scale: Double = 1.0, zTranslation: Float = 100f, matrixStack: PoseStack? = null) {
    val graphics = matrixStack?.graphics ?: return
    val pose = graphics.pose()
    pose.pushPose()
    pose.translate(x, y, 0.0)
    pose.scale(scale.toFloat(), scale.toFloat(), 1f)
    graphics.renderItem(itemStack, 0, 0)
    pose.popPose()
}

fun renderScaledGuiItemIcon(itemStack: ItemStack, x: Int, y: Int, scale: Double = 1.0, zTranslation: Float = 100f, matrixStack: PoseStack? = null) =
    renderScaledGuiItemIcon(itemStack, x.toDouble(), y.toDouble(), scale, zTranslation, matrixStack)
