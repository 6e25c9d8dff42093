/*
 * Compresses a captured image to a JPEG no larger than MAX_BYTES, stepping down first in width and
 * then in quality. For each width in WIDTHS, compress either reuses the source or rescales it to
 * that width at the given aspect. It then asks encodeJpeg to find the highest quality, from 0.85
 * down to 0.35, that fits the limit. The first bytes that fit are decoded back, so the preview
 * matches exactly what is stored. If every width fails, the result is null. The object holds no
 * mutable state.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/** 在后台线程使用的 JPEG 压缩器。 */
object PhotoCompressor {
    /**
     * Tried in this order. For example, a 1280-wide source is encoded unscaled first, then
     * rescaled to 1024 and to 768.
     */
    private val WIDTHS = listOf(1280, 1024, 768)
    /**
     * 262144 bytes is 256 KiB.
     */
    private const val MAX_BYTES = 262144
    private const val MAX_QUALITY = 0.85f
    private const val MIN_QUALITY = 0.35f
    private const val QUALITY_STEP = 0.05f

    /** 返回压缩后的 JPEG 字节及客户端预览 NativeImage，失败时返回 null。 */
    fun compress(source: BufferedImage, aspect: Double = PhotoFrame.INNER_ASPECT): Pair<ByteArray, NativeImage>? {
        for (width in WIDTHS) {
            val scaled = when {
                // A source no wider than the target is used as is. An 800-wide source is therefore
                // encoded unchanged for both 1280 and 1024 before it is scaled to 768.
                width >= source.width -> source
                else -> scaleBuffered(source, width, aspect)
            }
            // A null result means no quality fit under the limit at this width, so the next
            // smaller width is tried.
            val bytes = encodeJpeg(scaled, MAX_BYTES) ?: continue
            // The preview is built from the encoded bytes rather than from scaled, so it shows the
            // JPEG artifacts. Bytes that cannot be decoded move on to the next width.
            val decoded = PhotoImageCodec.decode(bytes)
            if (decoded == null) {
                CobbleMarketClient.LOGGER.warn(
                    "Photo preview decode failed ({}x{}, {} bytes)",
                    scaled.width,
                    scaled.height,
                    bytes.size,
                )
                continue
            }
            val nativePreview = PhotoImageCodec.toNativeImage(decoded)
            CobbleMarketClient.LOGGER.info(
                "Photo processed: {}x{} ({} bytes)",
                scaled.width,
                scaled.height,
                bytes.size,
            )
            return bytes to nativePreview
        }
        return null
    }

    private fun encodeJpeg(image: BufferedImage, maxBytes: Int): ByteArray? {
        var quality = MAX_QUALITY
        var failure: Throwable? = null
        // The 0.001 tolerance absorbs float drift from repeated subtraction, so the 0.35 attempt
        // still runs, giving 11 tries from 0.85.
        while (quality >= MIN_QUALITY - 0.001f) {
            val attempt = runCatching { writeJpeg(image, quality) }
            val bytes = attempt.getOrNull()
            if (bytes != null && bytes.size <= maxBytes) {
                return bytes
            }
            // Only the first exception is kept for the log. An encoding that is merely too large
            // just lowers the quality.
            if (bytes == null && failure == null) {
                failure = attempt.exceptionOrNull()
            }
            quality -= QUALITY_STEP
        }
        failure?.let {
            CobbleMarketClient.LOGGER.warn("JPEG encode failed ({}x{})", image.width, image.height, it)
        }
        return null
    }

    private fun writeJpeg(image: BufferedImage, quality: Float): ByteArray {
        // next() throws if no JPEG writer exists. encodeJpeg's runCatching turns that into a
        // failed attempt.
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        try {
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = quality
            val output = ByteArrayOutputStream()
            // use closes the image stream, which flushes it into output before toByteArray reads
            // it.
            ImageIO.createImageOutputStream(output).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(image, null, null), param)
            }
            return output.toByteArray()
        } finally {
            writer.dispose()
        }
    }

    private fun scaleBuffered(source: BufferedImage, width: Int, aspect: Double): BufferedImage {
        // The height comes from the aspect, not from the source height, so a source with a
        // different ratio is stretched to fit.
        val height = (width / aspect).toInt().coerceAtLeast(1)
        // The image is RGB with no alpha channel, which JPEG encoding needs.
        val destination = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = destination.createGraphics()
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            graphics.drawImage(source, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        return destination
    }
}
