/*
 * Draws one item stack enlarged by PREVIEW_SCALE inside its own pushed pose, and flushes the GUI
 * draw queue before and after so the preview is kept apart from the surrounding UI batches.
 */
package com.braronix.cobblemarket.client.icon

import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.drawItemWithBar
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.item.ItemStack

/**
 * 物品悬停预览：鼠标悬停某行时，为该行物品渲染一个放大的预览。
 *
 * - 放大：[PREVIEW_SCALE]=8（ItemStack 为 16x16 @1x）。
 * - 位置：默认为面板左侧区域的水平中心，纵向屏幕中心。
 *
 * 每帧调用 [render]，由调用方判断是否悬停该行后传入。
 */
object ItemHoverPreview {

    const val PREVIEW_SCALE = 8.0f

    /** 预览的固定像素尺寸。 */
    const val PREVIEW_SIZE = 128

    /**
     * 渲染预览。[centerX] 非 null 时不做开关判断；否则遵守“悬停预览物品”开关。
     * [centerX] 为预览中心 X；null 时退化为左半区中心。
     */
    fun render(context: GuiGraphics, stack: ItemStack, panelLeft: Int, screenHeight: Int, centerX: Float? = null) {
        if (centerX == null && !ClientConfig.hoverPreviewItem) return
        // Earlier queued GUI drawing is flushed first, so it is not mixed into the preview's
        // batch.
        context.flush()
        RenderSystem.clear(256, Minecraft.ON_OSX)

        val s = PREVIEW_SCALE
        // Example: panelLeft 200 with no centerX gives targetX 100. The translate below then puts
        // the item origin at 100 - 64 = 36, so the 128-pixel image spans 36 to 164.
        val targetX = centerX ?: (panelLeft / 2f)
        val centerY = screenHeight / 2f
        val matrices = context.pose()
        matrices.pushPose()
        // 以物品中心为锚放大后居中于目标点（物品本地中心 ≈(8,8) @1x）
        matrices.translate((targetX - 8f * s).toDouble(), (centerY - 8f * s).toDouble(), 0.0)
        matrices.scale(s, s, 1f)
        drawItemWithBar(context, stack, 0, 0)
        matrices.popPose()

        // 结束前刷出本轮队列，避免与后续 UI 绘制混在一起
        context.flush()
    }
}
