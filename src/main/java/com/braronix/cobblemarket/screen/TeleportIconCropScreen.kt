/*
 * Lets the player crop an image to a square: the source bytes are decoded once, and a preview copy
 * no larger than PREVIEW_MAX_SIDE is uploaded as a dynamic texture and drawn inside a square
 * viewport. Dragging pans and scrolling zooms. Both change scale, centerX and centerY, which are
 * kept in full-resolution image pixels and shared by render, the input handlers and confirm.
 * Confirm cuts the visible square from the full image, shrinks it to the first size whose
 * edge-faded PNG fits the byte cap, passes the bytes to onCropped and reopens returnScreen. init
 * must run layout before updateScaleBounds and clampCenter, because both read squareSide.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.PhotoImageCodec
import com.braronix.cobblemarket.client.PhotoTextureIds
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Cancel and a successful confirm both go back to returnScreen, but onCropped is called only when
 * encoding succeeds within the size cap.
 */
class TeleportIconCropScreen(
    sourceBytes: ByteArray,
    private val returnScreen: Screen,
    private val onCropped: (ByteArray) -> Unit,
) : Screen(Component.literal("")) {

    private var dialogX = 0
    private var dialogY = 0
    private var dialogW = 0
    private var dialogH = 0

    /**
     * Screen-space square viewport; its side also sets the crop size in image pixels through
     * scale.
     */
    private var squareX = 0
    private var squareY = 0
    private var squareSide = 0

    /**
     * A null result disables the OK button, turns render into an error message, and makes drag,
     * scroll and confirm do nothing.
     */
    private val image: BufferedImage? = PhotoImageCodec.decode(sourceBytes)
    private val previewImage: BufferedImage? = image?.let(::downscaleForPreview)
    /**
     * Holds the registered preview texture, and textureW/textureH hold its pixel size, which
     * differs from image when the preview was downscaled.
     */
    private var texture: ResourceLocation? = null
    private var textureW = 0
    private var textureH = 0

    /**
     * Screen pixels per full-image pixel, so it maps image coordinates onto the viewport.
     */
    private var scale = 1.0f
    private var minScale = 1.0f
    private var maxScale = 4.0f
    /**
     * The image point shown at the middle of the square, in full-image pixels.
     */
    private var centerX = 0.0
    private var centerY = 0.0
    /**
     * init runs again on every resize, so this flag makes sure the initial fit-and-centre view is
     * applied only once and a resize keeps the user's pan and zoom.
     */
    private var viewInitialized = false

    override fun init() {
        super.init()
        layout()
        registerTextureIfNeeded()
        updateScaleBounds()
        if (!viewInitialized) {
            viewInitialized = true
            image?.let {
                scale = minScale
                centerX = it.width / 2.0
                centerY = it.height / 2.0
            }
        }
        clampCenter()
        rebuildButtons()
    }

    private fun layout() {
        // Example: a 400x300 screen gives a 320x292 dialog at (40, 4). The play area then runs
        // from y=42 to y=240, giving areaH 198 and areaW 268, so the square side is min(290, 268,
        // 198) = 198.
        dialogW = min(DIALOG_W, width - 8).coerceAtLeast(260)
        dialogH = min(DIALOG_H, height - 8).coerceAtLeast(200)
        dialogX = (width - dialogW) / 2
        dialogY = (height - dialogH) / 2

        val areaTop = dialogY + AREA_TOP
        val areaBottom = dialogY + dialogH - AREA_BOTTOM
        val areaH = (areaBottom - areaTop).coerceAtLeast(40)
        val areaW = dialogW - PAD * 2 - 24
        val side = min(min(SQUARE_MAX, areaW), areaH).coerceAtLeast(40)
        squareSide = side
        squareX = dialogX + (dialogW - side) / 2
        squareY = areaTop + (areaH - side).coerceAtLeast(0) / 2
    }

    private fun registerTextureIfNeeded() {
        // Returning early keeps a re-init after a resize from uploading a second texture.
        // removed() clears the field, so the texture is registered again if the screen is shown
        // again.
        if (texture != null) return
        val preview = previewImage ?: return
        val mc = minecraft ?: return
        val native = PhotoImageCodec.toNativeImage(preview)
        val id = PhotoTextureIds.next("teleport_crop")
        val tex = DynamicTexture(native)
        // If registration fails, the texture is closed so its native image is not left allocated.
        runCatching { tex.setFilter(true, false) }
        val ok = runCatching { mc.textureManager.register(id, tex) }.isSuccess
        if (ok) {
            texture = id
            textureW = native.width
            textureH = native.height
        } else {
            runCatching { tex.close() }
        }
    }

    private fun downscaleForPreview(src: BufferedImage): BufferedImage {
        val maxSide = max(src.width, src.height)
        // Example: a 2000x1000 image gives ratio 0.256 and a 512x256 preview. Images with a
        // longest side of 512 or less are used as they are.
        if (maxSide <= PREVIEW_MAX_SIDE) return src
        val ratio = PREVIEW_MAX_SIDE / maxSide.toFloat()
        val w = max(1, (src.width * ratio).roundToInt())
        val h = max(1, (src.height * ratio).roundToInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(src, 0, 0, w, h, null)
        } finally {
            g.dispose()
        }
        return out
    }

    private fun updateScaleBounds() {
        val img = image ?: return
        if (squareSide <= 0) return
        // At minScale the shorter image side exactly fills the square. Example: a 1000x600 image
        // with side 198 gives minScale 0.33 and maxScale 1.32.
        minScale = squareSide.toFloat() / min(img.width, img.height).toFloat()
        maxScale = minScale * 4f
        scale = scale.coerceIn(minScale, maxScale)
    }

    private fun clampCenter() {
        val img = image ?: return
        // half is half the square's width in image pixels. Example: 99 / 0.33 = 300, so on a
        // 600-tall image centerY is held at 300. The max() keeps the range valid if the image is
        // narrower than the view.
        val half = (squareSide / 2.0) / scale
        centerX = centerX.coerceIn(half, max(half, img.width - half))
        centerY = centerY.coerceIn(half, max(half, img.height - half))
    }

    private fun rebuildButtons() {
        clearWidgets()
        val btnW = 60
        val gap = 4
        val totalW = btnW * 2 + gap
        val bx = dialogX + (dialogW - totalW) / 2
        val by = dialogY + dialogH - 30
        addRenderableWidget(
            NineSliceButton(
                bx,
                by,
                btnW,
                20,
                Component.translatable("cobblemarket.teleport.crop_ok"),
                { confirm() },
            ).apply { active = image != null },
        )
        addRenderableWidget(
            NineSliceButton(
                bx + btnW + gap,
                by,
                btnW,
                20,
                Component.translatable("cobblemarket.teleport.cancel"),
                { cancel() },
            ),
        )
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)
        context.fill(dialogX + PAD, dialogY + TITLE_DIVIDER_Y, dialogX + dialogW - PAD, dialogY + TITLE_DIVIDER_Y + 1, 0xFF888888.toInt())
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.crop_title").withStyle(ChatFormatting.GOLD),
            dialogX + dialogW / 2,
            dialogY + 10,
            0xFFFFFF,
        )

        val img = image
        val tex = texture
        if (img != null && tex != null) {
            context.enableScissor(squareX, squareY, squareX + squareSide, squareY + squareSide)
            val drawX = squareX + squareSide / 2.0 - centerX * scale
            val drawY = squareY + squareSide / 2.0 - centerY * scale
            // The preview texture is drawn at its own size, so these factors stretch it back to
            // full-image size times scale. Example: a 512-wide preview of a 2000-wide image is
            // scaled by scale*2000/512.
            val texScaleX = scale * img.width / textureW
            val texScaleY = scale * img.height / textureH
            context.pose().pushPose()
            context.pose().translate(drawX, drawY, 0.0)
            context.pose().scale(texScaleX, texScaleY, 1f)
            context.blit(tex, 0, 0, 0f, 0f, textureW, textureH, textureW, textureH)
            context.pose().popPose()
            context.disableScissor()
            // The outline sits one pixel outside the scissor area, so the clipped image never
            // covers it.
            context.renderOutline(squareX - 1, squareY - 1, squareSide + 2, squareSide + 2, 0xFFFFFFFF.toInt())
            context.drawCenteredString(
                font,
                Component.translatable("cobblemarket.teleport.crop_hint"),
                dialogX + dialogW / 2,
                dialogY + dialogH - HINT_Y_FROM_BOTTOM,
                0xAAAAAA,
            )
        } else {
            context.drawCenteredString(
                font,
                Component.translatable("cobblemarket.photo.load_failed"),
                dialogX + dialogW / 2,
                squareY + squareSide / 2,
                0xFFFF5555.toInt(),
            )
        }
        super.render(context, mouseX, mouseY, delta)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (button == 0 && image != null) {
            // Drag deltas are in screen pixels, so dividing by scale turns them into image pixels.
            // Subtracting makes the image follow the pointer.
            centerX -= deltaX / scale
            centerY -= deltaY / scale
            clampCenter()
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        image ?: return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        if (verticalAmount == 0.0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        // Scrolls outside the dialog are consumed with false and are not passed to the parent
        // handler.
        if (!inRect(dialogX, dialogY, dialogW, dialogH, mouseX, mouseY)) return false
        val inSquare = inRect(squareX, squareY, squareSide, squareSide, mouseX, mouseY)
        // Zoom is anchored at the pointer when it is over the square, and at the square's centre
        // otherwise.
        val anchorX = if (inSquare) mouseX else squareX + squareSide / 2.0
        val anchorY = if (inSquare) mouseY else squareY + squareSide / 2.0
        val sx = squareX + squareSide / 2.0
        val sy = squareY + squareSide / 2.0
        // 缩放时保持锚点下的图片位置不变
        val imageX = centerX + (anchorX - sx) / scale
        val imageY = centerY + (anchorY - sy) / scale
        // The zoom-out factor is the reciprocal of 1.15, so one step in followed by one step out
        // returns to the same scale unless a bound was hit.
        val factor = if (verticalAmount > 0.0) 1.15f else 0.86956525f
        scale = (scale * factor).coerceIn(minScale, maxScale)
        // Solving for the new centre keeps imageX/imageY under the anchor after the scale change.
        // clampCenter can still move it near the edges.
        centerX = imageX - (anchorX - sx) / scale
        centerY = imageY - (anchorY - sy) / scale
        clampCenter()
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        when (keyCode) {
            GLFW.GLFW_KEY_ESCAPE -> {
                // Escape plays the click sound here because cancel() plays none. Enter relies on
                // confirm(), which plays its own success or fail sound.
                playButtonClickSound()
                cancel()
                true
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                confirm()
                true
            }
            else -> super.keyPressed(keyCode, scanCode, modifiers)
        }

    private fun cancel() {
        minecraft?.setScreen(returnScreen)
    }

    private fun confirm() {
        val img = image ?: return
        // Example: squareSide 198 at scale 0.33 gives side 600, capped to the shorter image side.
        // The origin is then clamped so the subimage always lies inside the image.
        val side = (squareSide / scale).roundToInt().coerceIn(1, min(img.width, img.height))
        val sx = (centerX - side / 2.0).roundToInt().coerceIn(0, img.width - side)
        val sy = (centerY - side / 2.0).roundToInt().coerceIn(0, img.height - side)
        // getSubimage shares pixel data with img. This is why scaleSquare draws into a new buffer
        // before applyEdgeFade changes pixels.
        val square = img.getSubimage(sx, sy, side, side)
        val bytes = encodeCapped(square)
        if (bytes == null) {
            playFailSound()
            return
        }
        playButtonClickSound()
        onCropped(bytes)
        minecraft?.setScreen(returnScreen)
    }

    private fun encodeCapped(square: BufferedImage): ByteArray? {
        // Sizes are tried from largest to smallest. A size whose PNG write fails is skipped. If
        // every size exceeds 524288 bytes, the result is null and confirm plays the fail sound.
        for (size in ENCODE_SIZES) {
            val scaled = scaleSquare(square, size)
            val bytes = encodePng(scaled) ?: continue
            if (bytes.size <= 524288) {
                return bytes
            }
        }
        return null
    }

    private fun scaleSquare(src: BufferedImage, size: Int): BufferedImage {
        // ARGB is needed so applyEdgeFade can write transparency. The preview buffer is RGB only.
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(src, 0, 0, size, size, null)
        } finally {
            g.dispose()
        }
        applyEdgeFade(out)
        return out
    }

    /** 仅对四边渐隐。 */
    private fun applyEdgeFade(image: BufferedImage) {
        val w = image.width
        val h = image.height
        // Example: a 256 square gives a fade of round(25.6) = 26. A pixel 13 from the nearest edge
        // gets t = 0.5 and alpha round(0.25*255) = 64. Edge pixels get alpha 0. The quadratic
        // curve keeps the fade faint near the border.
        val fade = max(1, (min(w, h) * EDGE_FADE_RATIO).roundToInt())
        for (y in 0 until h) {
            val dy = min(y, h - 1 - y)
            for (x in 0 until w) {
                val dx = min(x, w - 1 - x)
                // The distance to the nearest of the four edges is used, so corners fade by the
                // closer edge, not by a rounded radius.
                val d = min(dx, dy)
                if (d >= fade) continue
                val t = d / fade.toFloat()
                val alpha = (t * t * 255f).roundToInt().coerceIn(0, 255)
                val rgb = image.getRGB(x, y) and 0x00FFFFFF
                // The original alpha is discarded and replaced by the fade value. Pixels at fade
                // distance or beyond keep the opaque alpha from drawing.
                image.setRGB(x, y, (alpha shl 24) or rgb)
            }
        }
    }

    private fun encodePng(image: BufferedImage): ByteArray? =
        runCatching {
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "png", out)
            out.toByteArray()
        }.getOrNull()

    /**
     * Releasing the registered texture here frees the preview's GPU memory once the screen closes
     * or is replaced.
     */
    override fun removed() {
        super.removed()
        texture?.let { id ->
            val mc = Minecraft.getInstance()
            runCatching { mc.textureManager.release(id) }
        }
        texture = null
    }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {}

    /**
     * The range is half-open, so a point at x + w is outside, matching the scissor and square
     * bounds used in render.
     */
    private fun inRect(x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double): Boolean =
        mx >= x && mx < x + w && my >= y && my < y + h

    companion object {
        private const val DIALOG_W = 320
        private const val DIALOG_H = 360
        private const val PAD = 14
        private const val TITLE_DIVIDER_Y = 32
        private const val AREA_TOP = 38
        private const val AREA_BOTTOM = 56
        private const val SQUARE_MAX = 290
        private const val HINT_Y_FROM_BOTTOM = 40
        private const val PREVIEW_MAX_SIDE = 512
        /**
         * These are candidate output side lengths for the cropped icon, tried in this order by
         * encodeCapped.
         */
        private val ENCODE_SIZES = intArrayOf(256, 192, 128)
        /** 四边渐隐区占图片较窄一侧的比例。 */
        private const val EDGE_FADE_RATIO = 0.10f
    }
}
