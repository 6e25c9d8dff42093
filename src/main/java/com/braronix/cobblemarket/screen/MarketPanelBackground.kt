/*
 * Draws a stretchable market panel background from three texture strips: a top strip, a bottom
 * strip, and a middle strip tiled between them, each stretched to the panel width. The layout
 * helpers place the main panel centred and the filter panel to its right. draw works out the left
 * edge and the bottom, then calls drawSlice for each strip and, if given, drawTopIcon. Each helper
 * pushes and pops the pose, so its translation and scaling do not carry over to later draws.
 */
package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

/**
 * 市场面板背景：三分段 PNG（`top` / `middle` / `bottom`，各 640×32）。
 *
 * 顶段与底段各绘制 SLICE_H 高，中段按 SLICE_H 平铺填满两者之间的区域，
 * 最后一段中段按剩余高度截短。
 */
object MarketPanelBackground {
    private val TOP = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/background/market_panel_top.png",
    )
    private val MIDDLE = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/background/market_panel_middle.png",
    )
    private val BOTTOM = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/background/market_panel_bottom.png",
    )

    /** 主面板宽度。 */
    const val WIDTH = 320
    /** 过滤器面板宽度。 */
    const val FILTER_PANEL_WIDTH = 160
    /** 主与过滤器之间的缝隙。 */
    const val FILTER_PANEL_GAP = 4
    /** 面板顶部 y 坐标。 */
    private const val PANEL_TOP = 2
    /** 默认底部留边。 */
    private const val BOTTOM_MARGIN = 32
    /** 每段切片的显示高度。 */
    private const val SLICE_H = 16
    /** 顶部图标的显示尺寸。 */
    private const val ICON_DISPLAY = 16
    /** 顶部图标纹理尺寸（48×48）。 */
    private const val ICON_TEX = 48

    /**
     * 面板水平居中时的左侧 x 坐标。
     */
    fun left(screenWidth: Int, panelWidth: Int = WIDTH): Int = screenWidth / 2 - panelWidth / 2

    /**
     * 过滤器面板左侧 x：紧贴主面板右侧，相隔 FILTER_PANEL_GAP。
     */
    fun filterLeft(screenWidth: Int): Int = left(screenWidth, WIDTH) + WIDTH + FILTER_PANEL_GAP

    /**
     * 过滤器面板宽度；窗口太窄时收缩到剩余宽度。
     */
    fun filterWidth(screenWidth: Int): Int = minOf(FILTER_PANEL_WIDTH, screenWidth - filterLeft(screenWidth))

    /**
     * @param topIcon 可选的顶部图标（48×48）；null 时不绘制。
     * @param panelWidth 面板宽度，默认主面板；过滤器面板传入 FILTER_PANEL_WIDTH。
     * @param leftOverride 指定面板左侧 x；null 时水平居中。
     * @param heightOverride 从 PANEL_TOP 起的面板高度；null 时底部为 screenHeight - BOTTOM_MARGIN。
     */
    fun draw(
        context: GuiGraphics,
        screenWidth: Int,
        screenHeight: Int,
        topIcon: ResourceLocation? = null,
        panelWidth: Int = WIDTH,
        leftOverride: Int? = null,
        heightOverride: Int? = null,
    ) {
        val panelLeft = leftOverride ?: left(screenWidth, panelWidth)
        // heightOverride = 从面板顶部到期望底部的高度。
        // null => 使用默认底部留边。
        val panelBottom: Int = if (heightOverride != null) {
            PANEL_TOP + heightOverride
        } else {
            // For example, a screen height of 240 puts the bottom at 208.
            screenHeight - BOTTOM_MARGIN
        }

        // 顶段。
        drawSlice(context, TOP, panelLeft, PANEL_TOP, panelWidth)

        // 中段按 SLICE_H 平铺，最后一段按剩余高度截短。
        val middleStart = PANEL_TOP + SLICE_H
        // Example with panelBottom 100: tiles start at 18 and stop before 84, so y = 18, 34, 50
        // and 66 get full 16-pixel strips and y = 82 gets a 2-pixel strip. If panelBottom is below
        // PANEL_TOP + 2 * SLICE_H, no middle strip is drawn.
        val middleEnd = panelBottom - SLICE_H
        var y = middleStart
        while (y < middleEnd) {
            val h = minOf(SLICE_H, middleEnd - y)
            // A short last strip is squeezed through the y scale, not cropped, so the whole
            // texture still appears.
            drawSlice(context, MIDDLE, panelLeft, y, panelWidth, sliceH = h)
            y += SLICE_H
        }

        // 底段。
        drawSlice(context, BOTTOM, panelLeft, panelBottom - SLICE_H, panelWidth)

        // 面板顶部中央的小图标。
        if (topIcon != null) {
            drawTopIcon(context, topIcon, panelCenterX = panelLeft + panelWidth / 2)
        }
    }

    /**
     * 将 640×32 的整张纹理缩放为 panelWidth × sliceH 绘制在 (x, y)。
     */
    private fun drawSlice(
        context: GuiGraphics,
        texture: ResourceLocation,
        x: Int,
        y: Int,
        panelWidth: Int,
        sliceH: Int = SLICE_H,
    ) {
        val pose = context.pose()
        pose.pushPose()
        pose.translate(x.toDouble(), y.toDouble(), 0.0)
        // The x factor maps the 640-wide texture onto panelWidth. For a short strip with sliceH 2,
        // the y factor is 0.0625, which turns 32 texels into 2 pixels.
        pose.scale(panelWidth / 640f, (0.5f * sliceH) / SLICE_H.toFloat(), 1f) // 32 * 0.5 * sliceH / SLICE_H = sliceH
        context.blit(
            texture,
            0, 0,
            0f, 0f,
            640, 32,
            640, 32,
        )
        // Popping restores the transform that was pushed above, so the next slice starts unscaled.
        pose.popPose()
    }

    /**
     * 在面板顶部中央绘制图标，48×48 纹理缩放为 16×16。
     */
    private fun drawTopIcon(context: GuiGraphics, texture: ResourceLocation, panelCenterX: Int) {
        val scale = (ICON_DISPLAY / ICON_TEX.toFloat())
        val pose = context.pose()
        pose.pushPose()
        // With a centre x of 160, the icon's left edge is at 152, 2 pixels below the panel top.
        // The 1/3 scale shrinks the 48-texel texture to 16 pixels.
        pose.translate((panelCenterX - ICON_DISPLAY / 2).toDouble(), 2.0, 0.0)
        pose.scale(scale, scale, 1f)
        context.blit(
            texture,
            0, 0,
            0f, 0f,
            ICON_TEX, ICON_TEX,
            ICON_TEX, ICON_TEX,
        )
        pose.popPose()
    }
}
