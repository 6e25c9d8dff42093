/*
 * Edits a photo in place: brush dabs and segments, ellipse outlines, filled-ellipse erasing and
 * alpha-blended sticker stamps write into `image`, and erasing copies pixels back from the
 * unedited `source`. Every pixel write first goes through ensureSnapshotForChange, which pushes a
 * full copy of `image` onto the undo stack only for the first change since the last
 * beginStroke/endStroke. Callers bracket each gesture with those two calls so the gesture becomes
 * one undo step. Undo and redo swap whole-image copies between the two stacks, each capped at
 * MAX_UNDO, and close every copy they drop.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class PhotoCanvas(val source: NativeImage, val image: NativeImage) {
    val width: Int get() = image.width
    val height: Int get() = image.height

    init {
        // Erasing reads `source` at the same (x, y) it writes in `image`, so both must have equal
        // dimensions.
        require(source.width == image.width && source.height == image.height) { "PhotoCanvas source/image size mismatch" }
    }

    /**
     * Oldest snapshot sits first, newest last; the canvas owns and closes each entry.
     */
    private val undo = ArrayDeque<NativeImage>()
    private val redo = ArrayDeque<NativeImage>()
    private var strokeOpen = false
    /**
     * True once the current stroke has pushed its undo snapshot; later writes in the stroke skip
     * snapshotting.
     */
    private var strokeChanged = false

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    fun beginStroke(): Boolean {
        strokeOpen = true
        strokeChanged = false
        return true
    }

    /**
     * Reports whether the stroke changed any pixel, then resets so the next change takes a fresh
     * snapshot.
     */
    fun endStroke(): Boolean {
        val changed = strokeChanged
        strokeOpen = false
        strokeChanged = false
        return changed
    }

    /**
     * The colour replaces each covered pixel outright, alpha included; there is no blending here.
     */
    fun paintSegment(x0: Float, y0: Float, x1: Float, y1: Float, radius: Int, abgr: Int) =
        strokeSegment(x0, y0, x1, y1, radius, abgr)

    fun eraseSegment(x0: Float, y0: Float, x1: Float, y1: Float, radius: Int) =
        strokeSegment(x0, y0, x1, y1, radius, null)

    /**
     * Composite a sticker into the canvas centered at (cx, cy) as a size×size block,
     * alpha-blending over the underlying pixels. A fully transparent block is a no-op.
     * A non-zero angleDegrees rotates the block (+ = clockwise on screen) around its center,
     * sampled inverse-mapped with nearest-neighbor and alpha-blended like the axis-aligned path.
     * 贴纸绘制：把贴纸以 (cx, cy) 为中心合成进画布（size×size），与底层像素按 alpha 混合。
     * 整块完全透明时是空操作。
     * 按 angleDegrees（+ = 屏幕顺时针）绕块中心旋转，逆映射采样；
     * 混合逻辑与不旋转路径一致。
     */
    fun stamp(sticker: NativeImage, cx: Int, cy: Int, size: Int, angleDegrees: Float = 0f) {
        if (size <= 0 || sticker.width <= 0 || sticker.height <= 0) return
        // Normalises into [0, 360): for example, -90 gives (-90 + 360) % 360 = 270.
        val angle = ((angleDegrees % 360f) + 360f) % 360f
        // Angles within 0.01° of zero use the cheaper unrotated path.
        if (angle < 0.01f || angle > 359.99f) {
            stampAxisAligned(sticker, cx, cy, size)
        } else {
            stampRotated(sticker, cx, cy, size, Math.toRadians(angle.toDouble()))
        }
    }

    /** Axis-aligned stamp with nearest-neighbor sampling. */
    private fun stampAxisAligned(sticker: NativeImage, cx: Int, cy: Int, size: Int) {
        // For size 4 and cx 10, left is 8 and the block covers 8..11, so even sizes sit one pixel
        // right of centre.
        val left = cx - size / 2
        val top = cy - size / 2
        val stickerW = sticker.width
        val stickerH = sticker.height
        for (row in 0 until size) {
            // Long math avoids overflow; with a 32-tall sticker and size 64, row 10 samples texel
            // row 5.
            val sy = ((row.toLong() * stickerH / size).toInt()).coerceIn(0, stickerH - 1)
            val dy = top + row
            if (dy !in 0 until height) continue
            for (col in 0 until size) {
                val sx = ((col.toLong() * stickerW / size).toInt()).coerceIn(0, stickerW - 1)
                val argb = sticker.getPixelRGBA(sx, sy)
                val alpha = (argb ushr 24) and 0xFF
                if (alpha == 0) continue
                val dx = left + col
                if (dx !in 0 until width) continue
                val under = image.getPixelRGBA(dx, dy)
                val blended = if (alpha == 255) argb else blendOverOpaque(under, argb, alpha)
                // Skipping unchanged pixels keeps a no-op stamp from pushing an undo snapshot.
                if (blended != under) {
                    ensureSnapshotForChange()
                    image.setPixelRGBA(dx, dy, blended)
                }
            }
        }
    }

    /**
     * Rotated stamp: inverse-map every destination pixel of the bounding square back into the
     * unrotated sticker grid (rotate by -angle around the block center, sample nearest texel),
     * then blend identically to the axis-aligned path. Undo snapshot follows the same
     * once-per-stroke ensureSnapshotForChange contract.
     */
    private fun stampRotated(sticker: NativeImage, cx: Int, cy: Int, size: Int, radians: Double) {
        val half = size / 2.0
        val cos = cos(radians)
        val sin = sin(radians)
        // Conservative AABB of the rotated block so we only visit candidate pixels.
        val reach = ceil(half * (abs(cos) + abs(sin))).toInt().coerceAtLeast(1)
        val stickerW = sticker.width
        val stickerH = sticker.height
        for (oy in -reach..reach) {
            val dy = cy + oy
            if (dy !in 0 until height) continue
            for (ox in -reach..reach) {
                val dx = cx + ox
                if (dx !in 0 until width) continue
                // Inverse rotation (+ = clockwise on screen, y-down): rotate the screen offset
                // by -angle to land in the unrotated block's coordinates.
                val lx = ox * cos + oy * sin
                val ly = -ox * sin + oy * cos
                // Half-open bounds reject offsets outside the unrotated square, matching the [0,
                // size) range used for sampling.
                if (lx < -half || lx >= half || ly < -half || ly >= half) continue
                // lx = -half maps to texel 0; values just under half are clamped to stickerW - 1.
                val sx = ((lx + half) * stickerW / size).toInt().coerceIn(0, stickerW - 1)
                val sy = ((ly + half) * stickerH / size).toInt().coerceIn(0, stickerH - 1)
                val argb = sticker.getPixelRGBA(sx, sy)
                val alpha = (argb ushr 24) and 0xFF
                if (alpha == 0) continue
                val under = image.getPixelRGBA(dx, dy)
                val blended = if (alpha == 255) argb else blendOverOpaque(under, argb, alpha)
                if (blended != under) {
                    ensureSnapshotForChange()
                    image.setPixelRGBA(dx, dy, blended)
                }
            }
        }
    }

    /**
     * Draws only the outline, as separate dabs spaced around the ellipse; a null colour erases
     * back to `source`.
     */
    fun strokeEllipse(cx: Float, cy: Float, rx: Float, ry: Float, radius: Int, abgr: Int?) {
        val stampRadius = radius.coerceAtLeast(1)
        val safeRx = max(0.5f, rx)
        val safeRy = max(0.5f, ry)
        // Ramanujan's perimeter approximation: for rx = ry = 10 it gives π × (60 - 40) ≈ 62.8, the
        // circle's circumference.
        val circumference = PI * (3f * (safeRx + safeRy) - sqrt((3f * safeRx + safeRy) * (safeRx + 3f * safeRy)))
        val desiredSpacing = max(0.75f, radius * 0.5f)
        // Clamped to 24..4096; a radius-10 circle with brush radius 4 uses spacing 2, giving
        // ceil(31.4) = 32 dabs.
        val segments = min(4_096, max(24, ceil(circumference / desiredSpacing).toInt()))
        for (i in 0 until segments) {
            val angle = 2.0 * PI * i / segments
            dab(cx + safeRx * cos(angle).toFloat(), cy + safeRy * sin(angle).toFloat(), stampRadius, abgr)
        }
    }

    fun eraseEllipseFill(cx: Float, cy: Float, rx: Float, ry: Float) {
        val radiusX = max(1f, rx)
        val radiusY = max(1f, ry)
        // The bounding box is clipped to the canvas; an ellipse wholly off-canvas gives an empty
        // range and returns.
        val minX = floor(cx - radiusX).toInt().coerceAtLeast(0)
        val maxX = ceil(cx + radiusX).toInt().coerceAtMost(width - 1)
        val minY = floor(cy - radiusY).toInt().coerceAtLeast(0)
        val maxY = ceil(cy + radiusY).toInt().coerceAtMost(height - 1)
        if (minX > maxX || minY > maxY) return

        val invX = 1.0 / (radiusX * radiusX)
        val invY = 1.0 / (radiusY * radiusY)
        for (y in minY..maxY) {
            val dy = (y - cy).toDouble()
            for (x in minX..maxX) {
                val dx = (x - cx).toDouble()
                // Normalised ellipse test: a point is inside when (dx/rx)² + (dy/ry)² ≤ 1.
                if (dx * dx * invX + dy * dy * invY > 1.0) continue
                val under = source.getPixelRGBA(x, y)
                if (image.getPixelRGBA(x, y) == under) continue
                ensureSnapshotForChange()
                image.setPixelRGBA(x, y, under)
            }
        }
    }

    /**
     * Saves the current image to redo, then restores the popped snapshot and closes it. The result
     * of pushSnapshot is not checked, so the restore happens even when that copy cannot be made.
     */
    fun undo(): Boolean {
        val previous = undo.removeLastOrNull() ?: return false
        pushSnapshot(redo)
        image.copyFrom(previous)
        previous.close()
        return true
    }

    fun redo(): Boolean {
        val next = redo.removeLastOrNull() ?: return false
        pushSnapshot(undo)
        image.copyFrom(next)
        next.close()
        return true
    }

    /** Returns a new copy of the source image. */
    fun copySource(): NativeImage {
        // The canvas keeps no reference to this copy, so the caller must close it.
        val copy = NativeImage(width, height, false)
        copy.copyFrom(source)
        return copy
    }

    /**
     * Frees only the snapshot copies; `source` and `image` are not closed here.
     */
    fun close() {
        clearStack(undo)
        clearStack(redo)
    }

    private fun pushSnapshot(stack: ArrayDeque<NativeImage>): Boolean {
        // If allocating or copying fails, nothing is pushed and the method returns false.
        val copy = runCatching {
            NativeImage(width, height, false).also { it.copyFrom(image) }
        }.getOrNull() ?: return false
        // At the cap of 8, the oldest snapshot is closed and dropped before the new one is added.
        if (stack.size >= MAX_UNDO) stack.removeFirst().close()
        stack.addLast(copy)
        return true
    }

    private fun ensureSnapshotForChange() {
        if (strokeChanged) return
        pushSnapshot(undo)
        // A new edit makes any redo history unreachable, so it is released.
        clearStack(redo)
        strokeChanged = true
    }

    private fun clearStack(stack: ArrayDeque<NativeImage>) {
        while (stack.isNotEmpty()) stack.removeFirst().close()
    }

    private fun strokeSegment(x0: Float, y0: Float, x1: Float, y1: Float, radius: Int, abgr: Int?) {
        val dx = x1 - x0
        val dy = y1 - y0
        val distance = sqrt(dx * dx + dy * dy)
        val desiredSpacing = max(0.75f, radius * 0.5f)
        // Distance 10 with brush radius 4 gives spacing 2 and 5 steps, so 6 dabs at t = 0, 0.2, …,
        // 1; a zero-length segment still dabs its point.
        val steps = min(2_048, max(1, ceil(distance / desiredSpacing).toInt()))
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            dab(x0 + dx * t, y0 + dy * t, radius, abgr)
        }
    }

    private fun dab(cx: Float, cy: Float, radius: Int, abgr: Int?) {
        val radiusInt = radius.coerceAtLeast(1)
        val radiusSquared = radiusInt * radiusInt
        // toInt truncates toward zero before clipping to the canvas edges.
        val minX = (cx - radiusInt).toInt().coerceAtLeast(0)
        val maxX = (cx + radiusInt).toInt().coerceAtMost(width - 1)
        val minY = (cy - radiusInt).toInt().coerceAtLeast(0)
        val maxY = (cy + radiusInt).toInt().coerceAtMost(height - 1)
        if (minX > maxX || minY > maxY) return

        for (y in minY..maxY) {
            val dy = y - cy
            for (x in minX..maxX) {
                val dx = x - cx
                // The disk test measures from the exact float centre, not from a pixel centre.
                if ((dx * dx + dy * dy) > radiusSquared) continue
                // abgr != null: brush paint; abgr == null: erase paints back from the source snapshot.
                val value = abgr ?: source.getPixelRGBA(x, y)
                if (image.getPixelRGBA(x, y) == value) continue
                ensureSnapshotForChange()
                image.setPixelRGBA(x, y, value)
            }
        }
    }

    /** Blends an ABGR color over an opaque destination; the result is fully opaque. */
    private fun blendOverOpaque(dst: Int, srcAbgr: Int, srcAlpha: Int): Int {
        val inv = 255 - srcAlpha
        val r = ((srcAbgr and 0xFF) * srcAlpha + (dst and 0xFF) * inv) / 255
        val g = (((srcAbgr ushr 8) and 0xFF) * srcAlpha + ((dst ushr 8) and 0xFF) * inv) / 255
        val b = (((srcAbgr ushr 16) and 0xFF) * srcAlpha + ((dst ushr 16) and 0xFF) * inv) / 255
        return (0xFF shl 24) or (b shl 16) or (g shl 8) or r
    }

    companion object {
        /**
         * Applies to the undo and redo stacks separately.
         */
        const val MAX_UNDO: Int = 8
    }
}
