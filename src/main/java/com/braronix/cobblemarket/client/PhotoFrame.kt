/*
 * Draws a photo inside a shared 640×360 frame texture at any on-screen width, plus coordinate and
 * name captions placed against the frame's inner opening. Each method converts the width to a
 * scale s = width / 640 and maps frame texture coordinates through it. Calling draw before the
 * captions keeps the photo from covering them.
 */
package com.braronix.cobblemarket.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 照片相框绘制工具：用一套共享相框纹理把照片框起来。
 *
 * 纹理是 640×360，正中镂空放照片。
 */
object PhotoFrame {
    val TEXTURE: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/background/photo_frame.png"
    )

    // —— 相框纹理上的几何常量（纹理像素坐标）——
    const val FRAME_W = 640
    const val FRAME_H = 360
    /** 正中镂空开窗。 */
    const val INNER_X = 24
    /**
     * The opening is inset 24 on each side: 24 + 592 + 24 = 640 and 24 + 312 + 24 = 360.
     */
    const val INNER_Y = 24
    const val INNER_W = 592
    const val INNER_H = 312
    val INNER_ASPECT: Double = INNER_W.toDouble() / INNER_H.toDouble()

    /** 给定总宽（GUI 像素），相框按 640×360 宽高比算出的总高。 */
    fun heightForWidth(width: Float): Float = width * FRAME_H / FRAME_W

    /**
     * 在 ([left], [top]) 起、总宽 [width] 的区域绘制「相框 + 照片」。
     *
     * @param photoTexture 照片纹理；传 null 则不画照片（只画相框）。
     * @param photoTexW/[photoTexH] 照片纹理的像素尺寸。
     */
    fun draw(
        context: GuiGraphics,
        left: Float,
        top: Float,
        width: Float,
        photoTexture: ResourceLocation?,
        photoTexW: Int,
        photoTexH: Int,
    ) {
        // Width 320 gives s = 0.5, so the photo sits at (left + 12, top + 12) with a size of 296 ×
        // 156.
        val s = width / FRAME_W

        // 1) 先画照片，铺满相框镂空区域。
        if (photoTexture != null && photoTexW > 0 && photoTexH > 0) {
            context.pose().pushPose()
            context.pose().translate((left + INNER_X * s).toDouble(), (top + INNER_Y * s).toDouble(), 0.0)
            // Each axis is scaled separately, so the photo fills the opening without keeping its
            // own aspect ratio.
            context.pose().scale(
                (INNER_W * s) / photoTexW.toFloat(),
                (INNER_H * s) / photoTexH.toFloat(),
                1.0f
            )
            context.blit(photoTexture, 0, 0, 0.0f, 0.0f, photoTexW, photoTexH, photoTexW, photoTexH)
            context.pose().popPose()
        }

        // 2) 相框罩在照片之上（镂空正中露出照片）。
        context.pose().pushPose()
        context.pose().translate(left.toDouble(), top.toDouble(), 0.0)
        context.pose().scale(s, s, 1.0f)
        // The whole texture is drawn once at native size, then scaled by s.
        context.blit(TEXTURE, 0, 0, 0.0f, 0.0f, FRAME_W, FRAME_H, FRAME_W, FRAME_H)
        context.pose().popPose()
    }

    /** 在照片右下角画坐标（离右下各 [LOCATION_MARGIN] 格留白）。 */
    fun drawLocation(context: GuiGraphics, left: Float, top: Float, width: Float, x: Int, y: Int, z: Int) {
        val s = width / FRAME_W
        // 照片内框右下角。
        val ix = (left + (INNER_X + INNER_W) * s)
        val iy = (top + (INNER_Y + INNER_H) * s)

        val font = Minecraft.getInstance().font
        val text = Component.literal("X: $x  Y: $y  Z: $z")
        // The margin and font ignore s; with left 0, width 320 and text width 80, tx = 308 - 6 -
        // 80 = 222.
        val tx = (ix - LOCATION_MARGIN - font.width(text)).toInt()
        val ty = (iy - LOCATION_MARGIN - font.lineHeight).toInt()
        context.drawString(font, text, tx, ty, 0xFFFFFF)
    }

    private const val LOCATION_MARGIN = 6

    /** 在照片左上角画文字签名（左上各 6 格留白）。 */
    fun drawSignature(context: GuiGraphics, left: Float, top: Float, width: Float, name: String) {
        val s = width / FRAME_W
        val ix = (left + INNER_X * s)
        val iy = (top + INNER_Y * s)
        val font = Minecraft.getInstance().font
        // Same unscaled 6-pixel inset, measured from the opening's top-left.
        context.drawString(font, Component.literal(name), (ix + 6).toInt(), (iy + 6).toInt(), 0xFFFFFF)
    }
}
