package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * Image decoding and pixel conversion between [BufferedImage] and [NativeImage].
 *
 * NativeImage's `setPixelRGBA` / `getPixelRGBA` use an ABGR int layout while `BufferedImage` uses ARGB, so channels are
 * repacked explicitly in both directions.
 */
object PhotoImageCodec {
    /**
     * Returns null on any exception, and also when ImageIO finds no reader for the bytes.
     */
    fun decode(bytes: ByteArray): BufferedImage? = runCatching {
        ImageIO.read(ByteArrayInputStream(bytes))
    }.getOrNull()

    /**
     * Bounded decode: asks the first `ImageReader` for the largest power-of-two subsampling step that still yields
     * ≥ [outW] px wide, so a large photo decompresses at about the displayed size instead of full resolution. Rendered
     * at [outW]×[outH] (stretch-to-fit).
     */
    fun decodeThumbnail(bytes: ByteArray, outW: Int, outH: Int): BufferedImage? = runCatching {
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { stream ->
            if (stream == null) return@use null
            // Only the first reader found is used. No stream or no reader gives null.
            val reader = ImageIO.getImageReaders(stream).let { if (it.hasNext()) it.next() else return@use null }
            try {
                reader.setInput(stream)
                val fullW = reader.getWidth(0)
                var sub = 1
                // The step doubles while the halved width still reaches [outW]. For example, fullW
                // 4000 and outW 500 give sub 8 (4000/8 = 500). Height is not considered.
                while (fullW / (sub * 2) >= outW) sub *= 2
                val param = reader.defaultReadParam
                param.setSourceSubsampling(sub, sub, 0, 0)
                val src = reader.read(0, param)
                // The target is RGB, so the source's alpha is not kept.
                val out = BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB)
                val g = out.createGraphics()
                try {
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g.drawImage(src, 0, 0, outW, outH, null)
                } finally {
                    g.dispose()
                }
                out
            } finally {
                reader.dispose()
            }
        }
    }.getOrNull()

    /** Convert an ARGB [BufferedImage] into a [NativeImage] with ABGR pixels. */
    fun toNativeImage(image: BufferedImage): NativeImage {
        val out = NativeImage(image.width, image.height, false)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                val a = (argb ushr 24) and 0xFF
                val r = (argb ushr 16) and 0xFF
                val g = (argb ushr 8) and 0xFF
                val b = argb and 0xFF
                // Red and blue swap and alpha stays: 0x80112233 becomes 0x80332211.
                out.setPixelRGBA(x, y, (a shl 24) or (b shl 16) or (g shl 8) or r)
            }
        }
        return out
    }

    /** Convert a [NativeImage] back to a `TYPE_INT_RGB` [BufferedImage]. */
    fun nativeToBufferedRgb(image: NativeImage): BufferedImage {
        val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val abgr = image.getPixelRGBA(x, y)
                out.setRGB(x, y, argbFromAbgr(abgr))
            }
        }
        return out
    }

    /** Convert a tightly-packed ABGR int array into a `TYPE_INT_RGB` [BufferedImage]. */
    fun bufferedFromAbgrPixels(pixels: IntArray, width: Int, height: Int): BufferedImage {
        // [pixels] needs at least width × height entries. The scansize of [width] below means rows
        // have no padding.
        val argb = IntArray(width * height)
        for (i in argb.indices) argb[i] = argbFromAbgr(pixels[i])
        return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also {
            it.setRGB(0, 0, width, height, argb, 0, width)
        }
    }

    /** Pack opaque RGB (no alpha) into ABGR int for [NativeImage.setPixelRGBA]. */
    fun packOpaqueAbgr(rgb: Int): Int {
        // The low and high colour bytes swap, the top byte is ignored and alpha is forced to 0xFF:
        // 0x112233 becomes 0xFF332211.
        val r = rgb and 0xFF
        val g = (rgb ushr 8) and 0xFF
        val b = (rgb ushr 16) and 0xFF
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun argbFromAbgr(abgr: Int): Int {
        // This is the inverse of the repack in [toNativeImage]: 0x80332211 becomes 0x80112233.
        val a = (abgr ushr 24) and 0xFF
        val r = abgr and 0xFF
        val g = (abgr ushr 8) and 0xFF
        val b = (abgr ushr 16) and 0xFF
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
