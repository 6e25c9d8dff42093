/*
 * Sends the local player's 8×8 skin face to the server as a PNG, four seconds after a player and
 * level appear. The armed, reported and reportAt fields form a small state machine driven by tick,
 * and leaving the world re-arms it. report works only when the skin texture is a DynamicTexture
 * and silently gives up on any failure.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.ReportPlayerFacePayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Reports the local player's own 8×8 face to the server as a PNG, once per session,
 * a few seconds after joining a world.
 */
object PlayerFaceReporter {
    private var armed = false
    private var reported = false
    private var reportAt = 0L

    fun tick(client: Minecraft) {
        // With no player or level, both flags are cleared, so the next join schedules a fresh
        // report.
        if (client.player == null || client.level == null) {
            armed = false
            reported = false
            return
        }
        if (!armed) {
            armed = true
            reported = false
            reportAt = System.currentTimeMillis() + 4000
        }
        // reported is set before report runs, so a failed attempt is not retried until the player
        // leaves the world.
        if (reported || System.currentTimeMillis() < reportAt) return
        reported = true
        report(client)
    }

    private fun report(client: Minecraft) {
        val player = client.player ?: return
        val tex = runCatching { player.skin.texture() }.getOrNull() ?: return
        val image = runCatching {
            (client.textureManager.getTexture(tex) as? DynamicTexture)?.pixels
        }.getOrNull() ?: return
        val pixels = runCatching { image.pixelsRGBA }.getOrNull() ?: return
        val width = image.width
        // The face ends at x and y of 16, so smaller skins are skipped.
        if (width < 16 || image.height < 16) return
        // Face = 8×8 at (8,8) plus the hat overlay (40,8); sample the base layer only.
        val face = IntArray(8 * 8)
        for (y in 0 until 8) {
            for (x in 0 until 8) {
                // Face pixel (1,1), index 9, reads skin pixel (9,9) at 9*width+9.
                face[y * 8 + x] = pixels[(y + 8) * width + (x + 8)]
            }
        }
        val png = runCatching { encodeFacePng(face) }.getOrNull() ?: return
        // PNGs over 4096 bytes are dropped and never sent.
        if (png.isEmpty() || png.size > 4096) return
        ReportPlayerFacePayload(png).sendToServer()
    }

    /** ABGR int array -> 8×8 ARGB PNG bytes. */
    private fun encodeFacePng(abgr: IntArray): ByteArray {
        val argb = IntArray(64)
        for (i in argb.indices) {
            val v = abgr[i]
            val a = (v ushr 24) and 0xFF
            val b = (v ushr 16) and 0xFF
            val g = (v ushr 8) and 0xFF
            val r = v and 0xFF
            // Swaps the red and blue bytes, so 0xFF0000FF becomes 0xFFFF0000.
            argb[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, 8, 8, argb, 0, 8)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }
}
