/*
 * Centers a fixed-size background texture in the window at the largest uniform scale that fits
 * inside the margins. scale() underlies rect(), texPx() and borderInset(), so layout code can turn
 * texture distances into matching screen pixels; draw() applies the same scale and offset on the
 * pose stack.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation
import kotlin.math.min
import kotlin.math.roundToInt

// 统一放大的 GUI 背景（尺寸来自 1280x720 通用背景模板）。
// 比例、边框粗细都行整体等比放大；留 4% 边距来露出身后的世界。
object PointsMarketBackground {

    val TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/background/points_market_background.png",
    )

    // 贴图的自然尺寸。
    const val TEX_W = 1280
    const val TEX_H = 720

    // 窗口四边各留出的边距比例。
    private const val MARGIN_RATIO = 0.04f
    // 贴图边框的像素宽度。
    const val TEX_BORDER = 90

    // 背景只盖住窗口中央 92% 的矩形，边缘露出身后的世界。

    data class Rect(val x: Int, val y: Int, val w: Int, val h: Int)

    // 取能放进窗口 92% 区域的最大等比缩放。
    fun scale(width: Int, height: Int): Float {
        val availW = width * (1f - 2f * MARGIN_RATIO)
        val availH = height * (1f - 2f * MARGIN_RATIO)
        /**
         * Taking the smaller ratio keeps the aspect ratio; a 1000x1000 window gives min(0.719,
         * 1.278) = 0.719, so width is the limit.
         */
        return min(availW / TEX_W, availH / TEX_H)
    }

    fun rect(width: Int, height: Int): Rect {
        val s = scale(width, height)
        val w = (TEX_W * s).roundToInt()
        val h = (TEX_H * s).roundToInt()
        // Integer halving centers the rect; an odd leftover pixel ends up on the right or bottom
        // side.
        return Rect((width - w) / 2, (height - h) / 2, w, h)
    }

    // 把贴图上的像素距离换算到当前屏幕的缩放比例下。
    fun texPx(value: Int, width: Int, height: Int): Int =
        (value * scale(width, height)).roundToInt()

    // 贴图边框在屏幕上的内缩量。
    fun borderInset(width: Int, height: Int): Int = texPx(TEX_BORDER, width, height)

    fun draw(context: GuiGraphics, width: Int, height: Int) {
        val bg = rect(width, height)
        val s = scale(width, height)
        // Push and pop keep this translate and scale from affecting later drawing.
        context.pose().pushPose()
        context.pose().translate(bg.x.toDouble(), bg.y.toDouble(), 0.0)
        context.pose().scale(s, s, 1f)
        // The texture is drawn at its natural size, and the pose transform maps it onto the rect.
        context.blit(TEXTURE, 0, 0, 0f, 0f, TEX_W, TEX_H, TEX_W, TEX_H)
        context.pose().popPose()
    }
}
