package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.PhotoImageCodec
import com.braronix.cobblemarket.client.PhotoTextureIds
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class GachaTierAdminScreen : Screen(Component.empty()) {

    // ===== tier color picker =====
    private var editTierId: String? = null
    private var draftTierColor: Int = 0

    private var tierColorPickerOpen: Boolean = false
    private var tierPickerHue: Float = 0f
    private var tierPickerSat: Float = 0f
    private var tierPickerVal: Float = 0f
    private var tierPickerDragMode: Int = 0 // 0 none, 1 sv, 2 hue

    private var tierSvTextureId: ResourceLocation? = null
    private var tierSvTexture: DynamicTexture? = null
    private var tierSvImage: NativeImage? = null

    private lateinit var tierPickerRect: IntArray
    private lateinit var tierPickerSvRect: IntArray
    private lateinit var tierPickerHueRect: IntArray
    private lateinit var tierPickerPreviewRect: IntArray
    private lateinit var tierPickerResetRect: IntArray

    private lateinit var picker: Picker
    private enum class Dialog { NONE, TIER, TEMPLATE }
    private lateinit var dialog: Dialog
    private enum class Picker { NONE, ASPECT, BALL }

    private fun ensureTierSvTexture() {
        if (tierSvTexture != null) return
        val mc = minecraft ?: return
        val id = PhotoTextureIds.next("gacha_tier_color_sv")
        // The image is fixed at 110x84, and blit stretches it to whatever size the SV rect has.
        val image = NativeImage(110, 84, false)
        val texture = DynamicTexture(image)
        // If registration fails, the texture is closed and all three fields stay null, so updates
        // and drawing skip the gradient and a later call tries again.
        try {
            mc.textureManager.register(id, texture)
        } catch (e: Exception) {
            runCatching { texture.close() }
            CobbleMarketClient.LOGGER.warn("Failed to register gacha tier color picker texture", e)
            return
        }
        tierSvTextureId = id
        tierSvTexture = texture
        tierSvImage = image
    }

    private fun updateTierSvTexture() {
        // This does nothing until ensureTierSvTexture has succeeded. The pixels are refilled
        // before upload because the gradient depends on hue.
        val image = tierSvImage ?: return
        fillTierSvImage(image, tierPickerHue)
        tierSvTexture?.upload()
    }

    private fun destroyTierSvTexture() {
        tierSvTextureId?.let { id -> runCatching { minecraft?.textureManager?.release(id) } }
        // Clearing the fields lets ensureTierSvTexture build a fresh texture next time.
        tierSvTextureId = null
        tierSvTexture = null
        tierSvImage = null
    }

    private fun fillTierSvImage(image: NativeImage, hue: Float) {
        val w = image.width
        val h = image.height
        for (y in 0 until h) {
            // Value runs from 1 on the top row to 0 on the bottom row. coerceAtLeast(1) avoids
            // dividing by zero when the image is one pixel tall.
            val val01 = 1f - y.toFloat() / (h - 1).coerceAtLeast(1)
            for (x in 0 until w) {
                // Saturation runs left to right. For example, with a width of 110, x=109 gives
                // 1.0.
                val sat01 = x.toFloat() / (w - 1).coerceAtLeast(1)
                image.setPixelRGBA(x, y, PhotoImageCodec.packOpaqueAbgr(hsvToRgb(hue, sat01, val01)))
            }
        }
    }

    private fun updateTierPickerFromMouse(mouseX: Double, mouseY: Double) {
        // Mode 1 maps the position inside the SV square to saturation and value, and mode 2 maps
        // the strip's y to hue. Both are clamped, so dragging outside the rect stops at the edge.
        when (tierPickerDragMode) {
            1 -> {
                val sat = ((mouseX - tierPickerSvRect[0]) / (tierPickerSvRect[2] - 1).coerceAtLeast(1).toDouble()).toFloat()
                val value = (1.0 - (mouseY - tierPickerSvRect[1]) / (tierPickerSvRect[3] - 1).coerceAtLeast(1).toDouble()).toFloat()
                tierPickerSat = sat.coerceIn(0f, 1f)
                tierPickerVal = value.coerceIn(0f, 1f)
            }
            2 -> {
                val hue = ((mouseY - tierPickerHueRect[1]) / (tierPickerHueRect[3] - 1).coerceAtLeast(1).toDouble()).toFloat()
                tierPickerHue = hue.coerceIn(0f, 1f)
                // Changing the hue changes every pixel of the SV gradient, so the texture is
                // regenerated.
                updateTierSvTexture()
            }
            else -> return
        }
        // With no drag active, the early return leaves draftTierColor untouched.
        draftTierColor = hsvToRgb(tierPickerHue, tierPickerSat, tierPickerVal)
    }

    private fun drawTierColorPicker(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val r = tierPickerRect
        drawNineSlice(
            context,
            DIALOG_BACKGROUND_TEXTURE,
            r[0],
            r[1],
            r[2],
            r[3],
            0,
            40,
        )

        tierSvTextureId?.let { id ->
            context.blit(
                id,
                tierPickerSvRect[0],
                tierPickerSvRect[1],
                0f,
                0f,
                tierPickerSvRect[2],
                tierPickerSvRect[3],
                tierPickerSvRect[2],
                tierPickerSvRect[3],
            )
        }
        context.renderOutline(
            tierPickerSvRect[0] - 1,
            tierPickerSvRect[1] - 1,
            tierPickerSvRect[2] + 2,
            tierPickerSvRect[3] + 2,
            0xFF808080.toInt(),
        )

        val hue = tierPickerHueRect
        for (i1 in 0 until hue[3]) {
            val h = i1.toFloat() / (hue[3] - 1).coerceAtLeast(1)
            context.fill(
                hue[0],
                hue[1] + i1,
                hue[0] + hue[2],
                hue[1] + i1 + 1,
                0xFF000000.toInt() or hsvToRgb(h, 1f, 1f),
            )
        }
        context.renderOutline(hue[0] - 1, hue[1] - 1, hue[2] + 2, hue[3] + 2, 0xFF808080.toInt())

        val p = tierPickerPreviewRect
        context.fill(p[0], p[1], p[0] + p[2], p[1] + p[3], 0xFF2F2F2F.toInt())
        // A draft color of 0 shows only the dark base fill, with no gradient.
        if (draftTierColor != 0) {
            val (top, bottom) = dialogInnerTintPreviewColors(draftTierColor)
            context.fillGradient(p[0], p[1], p[0] + p[2], p[1] + p[3], top, bottom)
        }
        context.renderOutline(p[0] - 1, p[1] - 1, p[2] + 2, p[3] + 2, 0xFF808080.toInt())

        // This inverts the mouse mapping, so the ring sits exactly where the drag placed it.
        val sx = tierPickerSvRect[0] + (tierPickerSat * (tierPickerSvRect[2] - 1)).roundToInt()
        val sy = tierPickerSvRect[1] + ((1f - tierPickerVal) * (tierPickerSvRect[3] - 1)).roundToInt()
        // The offset dark ring is drawn first and acts as a shadow behind the white one.
        drawRing(context, sx + 1f, sy + 1f, 3.5f, 1f, 0xB0000000.toInt())
        drawRing(context, sx.toFloat(), sy.toFloat(), 3.5f, 1f, 0xFFFFFFFF.toInt())

        val hy = hue[1] + (tierPickerHue * (hue[3] - 1)).roundToInt()
        fillRightTriangle(context, hue[0] - 10, hue[0], hy, 5, 0xFF000000.toInt())
        fillRightTriangle(context, hue[0] - 9, hue[0] - 1, hy, 4, 0xFFFFFFFF.toInt())

        val rr = tierPickerResetRect
        val over = mouseX >= rr[0] && mouseX < rr[0] + rr[2] && mouseY >= rr[1] && mouseY < rr[1] + rr[3]
        context.fill(rr[0], rr[1], rr[0] + rr[2], rr[1] + rr[3], if (over) 0xFF3A3A3A.toInt() else 0xFF242424.toInt())
        context.renderOutline(rr[0], rr[1], rr[2], rr[3], 0xFF808080.toInt())
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.gacha.admin.color_reset"),
            rr[0] + rr[2] / 2,
            rr[1] + (rr[3] - 8) / 2,
            if (over) 0xFFFFFF else 0xCCCCCC,
        )
    }

    private fun fillRightTriangle(context: GuiGraphics, baseX: Int, apexX: Int, centerY: Int, halfHeight: Int, color: Int) {
        if (halfHeight <= 0 || apexX <= baseX) return
        for (i in -halfHeight..halfHeight) {
            // The width is greatest at centerY and tapers linearly. For example, with halfHeight 5
            // and a width of 10, row 0 is 10 pixels wide and rows ±5 are skipped.
            val t = 1f - abs(i).toFloat() / halfHeight.toFloat()
            val right = baseX + ((apexX - baseX) * t).roundToInt()
            if (right <= baseX) continue
            context.fill(baseX, centerY + i, right, centerY + i + 1, color)
        }
    }

    private fun inTierPickerHueHit(mouseX: Double, mouseY: Double): Boolean {
        val hue = tierPickerHueRect
        // The hit box extends 12 pixels left to cover the arrow marker drawn from hue[0]-10. It
        // also extends 5 pixels above and below, so the strip's ends are easy to grab.
        return mouseX >= hue[0] - 12 && mouseX < hue[0] + hue[2] && mouseY >= hue[1] - 5 && mouseY < hue[1] + hue[3] + 5
    }

    private fun drawRing(context: GuiGraphics, cx: Float, cy: Float, radius: Float, thickness: Float, color: Int) {
        if (radius <= 0f || thickness <= 0f) return
        // The ring is drawn as small squares around the circle, with at least 12 of them. For
        // example, radius 3.5 gives max(12, 21) = 21.
        val steps = max(12, (radius * 6).toInt())
        // Each dot is kept at least one pixel wide, even for very thin rings.
        val half = (thickness / 2f).coerceAtLeast(0.5f)
        for (i in 0 until steps) {
            val angle = (Math.PI * 2.0 * i) / steps
            val x = cx + cos(angle).toFloat() * radius
            val y = cy + sin(angle).toFloat() * radius
            context.fill(
                floor(x - half).toInt(),
                floor(y - half).toInt(),
                ceil(x + half).toInt(),
                ceil(y + half).toInt(),
                color,
            )
        }
    }

    private fun rgbToHsv(rgb: Int): FloatArray {
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        // Alpha is ignored. For gray or black, d is 0, so both hue and saturation come out as 0.
        val b = (rgb and 0xFF) / 255f
        val maxC = max(r, max(g, b))
        val minC = min(r, min(g, b))
        val d = maxC - minC
        val h = if (d <= 0f) 0f else when (maxC) {
            r -> ((g - b) / d / 6f)
            g -> (2f + (b - r) / d) / 6f
            else -> (4f + (r - g) / d) / 6f
        }
        // The red case can be negative, so it is wrapped into 0..1. For example, magenta 0xFF00FF
        // gives -1/6, which becomes 5/6.
        return floatArrayOf((h + 1f) % 1f, if (maxC <= 0f) 0f else d / maxC, maxC)
    }

    /** Converts HSV (each in 0..1, hue wrapped) to a packed 0xRRGGBB color. */
    private fun hsvToRgb(h: Float, s: Float, v: Float): Int {
        // The double modulo wraps negative hues too, and a hue of 1.0 lands in sector 0 (red). For
        // example, h=0.5, s=1, v=1 gives sector 3 and returns 0x00FFFF.
        val hh = ((h % 1f + 1f) % 1f) * 6f
        val i = floor(hh).toInt()
        val f = hh - i
        val p = v * (1f - s)
        val q = v * (1f - s * f)
        val t = v * (1f - s * (1f - f))
        val (r, g, b) = when (i % 6) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        val rr = (r * 255f).roundToInt().coerceIn(0, 255)
        val gg = (g * 255f).roundToInt().coerceIn(0, 255)
        val bb = (b * 255f).roundToInt().coerceIn(0, 255)
        return (rr shl 16) or (gg shl 8) or bb
    }

    private fun renderDialogForeground(
        context: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
    ) {
        val titleKey = when (dialog) {
            Dialog.TIER -> if (editTierId == null) "cobblemarket.gacha.admin.add_tier" else "cobblemarket.gacha.admin.edit_tier"
            Dialog.TEMPLATE -> "cobblemarket.gacha.admin.template_title"
            Dialog.NONE -> "cobblemarket.gacha.admin.title"
        }
        val title = Component.translatable(titleKey).withStyle(ChatFormatting.GOLD)
        // The template title is hidden while a picker covers the dialog.
        if (dialog == Dialog.TEMPLATE) {
            if (picker == Picker.NONE) {
                val rect = dialogRect()
                context.drawCenteredString(font, title, rect[0] + rect[2] / 2, rect[1] + 8, 0xFFFFFF)
            }
        } else {
            val bg = bgRect()
            context.drawCenteredString(font, title, bg.x + bg.w / 2, bg.y + texPx(28), 0xFFFFFF)
        }
        when (dialog) {
            Dialog.TIER -> {
                // While the color picker is open, tier content is drawn only around it so it never
                // paints over the picker.
                if (tierColorPickerOpen) {
                    drawTierForegroundAroundColorPicker(context, mouseX, mouseY, delta)
                } else {
                    renderTierForeground(context, mouseX, mouseY, delta)
                    if (picker != Picker.NONE) drawPickerForeground(context, mouseX, mouseY, delta)
                    renderSourceAreaForeground(context, mouseX, mouseY)
                }
            }
            Dialog.TEMPLATE -> {
                if (picker == Picker.NONE) renderTemplateDialog(context) else drawPickerForeground(context, mouseX, mouseY, delta)
            }
            Dialog.NONE -> {}
        }
    }

    private fun drawTierForegroundAroundColorPicker(
        context: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
    ) {
        val r = tierPickerRect
        // These are four strips: above, below, left of and right of the picker rect. Strips with
        // no area are skipped.
        val regions = arrayOf(
            intArrayOf(0, 0, width, r[1]),
            intArrayOf(0, r[1] + r[3], width, height - r[1] - r[3]),
            intArrayOf(0, r[1], r[0], r[3]),
            intArrayOf(r[0] + r[2], r[1], width - r[0] - r[2], r[3]),
        )
        for (region in regions) {
            if (region[2] <= 0 || region[3] <= 0) continue
            context.enableScissor(region[0], region[1], region[0] + region[2], region[1] + region[3])
            // Passing -1,-1 as the mouse position stops hover highlights from showing through the
            // open picker.
            renderTierForeground(context, -1, -1, delta)
            renderSourceAreaForeground(context, -1, -1)
            context.disableScissor()
        }
    }

    private fun drawLabel(context: GuiGraphics, key: String, x: Int, y: Int) {
        context.drawString(font, Component.translatable(key), x, y, 0xFFFFFF)
    }

    private fun sourceAreaRect(): IntArray {
        val rect = tierContentRect()
        // Offset below the tier header rows above the source area
        val top = rect[1] + 52 + 16 + 6 + 16 + 6 + 4
        return intArrayOf(rect[0], top, rect[2], rect[3] - (top - rect[1]))
    }

    private fun inSourceArea(mouseX: Double, mouseY: Double): Boolean {
        val rect = sourceAreaRect()
        // Hits count only within tierLeftW(), not the full width of the area.
        return mouseX >= rect[0] && mouseX < rect[0] + tierLeftW() &&
            mouseY >= rect[1] && mouseY < rect[1] + rect[3]
    }

    private companion object
}
