/*
 * Drives the photo flow as a small state machine that the client advances by calling tick once per
 * game tick. armViewfinder and armCapture set waitingForClose, and tick waits while
 * QuickShowcaseScreen or PhotoCaptureScreen is open. When no screen is open, tick either opens
 * PhotoCaptureScreen or counts delayTicks down and then takes the screenshot. The screenshot is
 * cropped and scaled on the main thread, then PhotoCompressor runs on a daemon thread. The result
 * comes back through client.execute, which registers a preview texture and opens
 * PhotoConfirmScreen. The public pendingFovRestore and pendingHudRestore values are applied and
 * cleared after a capture or a cancel.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.screen.PhotoCaptureScreen
import com.braronix.cobblemarket.screen.PhotoConfirmScreen
import com.braronix.cobblemarket.screen.QuickShowcaseScreen
import java.awt.image.BufferedImage
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.Screenshot
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component

object PhotoCapture {
    // 使用叠加层内部区域比例（PhotoFrame.INNER_ASPECT）
    val FRAME_ASPECT = PhotoFrame.INNER_ASPECT

    /**
     * True from arming until the blocking screen closes. While it is set, tick does not count
     * delayTicks.
     */
    private var waitingForClose = false
    private var openViewfinderAfterClose = false
    /**
     * -1 means no countdown. A value of zero or more means a shot is scheduled, which isPending
     * also reports.
     */
    private var delayTicks = -1
    /**
     * Null means there is nothing to restore. restoreFov applies the value once and clears it
     * first, so a failed set is not retried.
     */
    var pendingFovRestore: Int? = null
    var pendingHudRestore: Boolean? = null
    /**
     * Set before the background job starts and cleared on the main thread. It keeps at most one
     * compression job running at a time.
     */
    private var processing = false

    private var captureYaw = 0f
    private var capturePitch = 0f
    /**
     * While true, tick writes captureYaw and capturePitch back to the player every tick, so mouse
     * movement cannot change the framed view.
     */
    private var freezeView = false

    /**
     * Unlike armCapture, this leaves the view unfrozen and opens the viewfinder instead of
     * shooting.
     */
    fun armViewfinder() {
        waitingForClose = true
        openViewfinderAfterClose = true
        delayTicks = -1
    }

    /** Arms a capture that is taken once the current screen closes, keeping the view direction frozen meanwhile. */
    fun armCapture(client: Minecraft) {
        waitingForClose = true
        openViewfinderAfterClose = false
        delayTicks = -1
        val player = client.player
        if (player != null) {
            captureYaw = player.yRot
            capturePitch = player.xRot
            freezeView = true
        }
    }

    fun isPending(): Boolean = waitingForClose || delayTicks >= 0

    fun tick(client: Minecraft) {
        // Returns at once when nothing is armed, so calling tick every frame costs almost nothing.
        if (!waitingForClose && delayTicks < 0) return

        if (freezeView) {
            client.player?.let {
                it.yRot = captureYaw
                it.xRot = capturePitch
            }
        }

        val screen = client.screen
        if (waitingForClose) {
            // Keeps waiting only for these two screens. Any other open screen, or a missing
            // player, falls through to cancel below.
            if (screen is QuickShowcaseScreen || screen is PhotoCaptureScreen) return
            if (screen == null && client.player != null) {
                waitingForClose = false
                if (openViewfinderAfterClose) {
                    openViewfinderAfterClose = false
                    client.setScreen(PhotoCaptureScreen())
                    return
                }
                // The countdown runs 2, then 1, then 0. The next tick only decrements to 1 and
                // returns, so the shot is taken on the second tick after the screen closes.
                delayTicks = 2
                return
            }
            cancel(client)
            return
        }

        // If a screen opens or the player is gone during the countdown, the shot is dropped and
        // the options are restored.
        if (screen != null || client.player == null) {
            cancel(client)
            return
        }
        delayTicks--
        if (delayTicks > 0) return

        // Clears the state before capturing, so the machine is idle even if the screenshot fails.
        reset()
        val position = client.player?.let { Triple(it.blockX, it.blockY, it.blockZ) }
        val capturedAt = System.currentTimeMillis()
        // 在主线程上完成截屏
        val buffered = captureToBuffered(client)
        // The view is unfrozen and the FOV and HUD are restored straight after the frame is read,
        // before the slower encoding starts.
        freezeView = false
        restoreFov(client)
        restoreHud(client)
        // A null result means captureToBuffered has already shown the failure message.
        if (buffered != null) {
            startProcessing(client, buffered, position, capturedAt)
        }
    }

    private fun cancel(client: Minecraft) {
        reset()
        freezeView = false
        restoreFov(client)
        restoreHud(client)
    }

    private fun restoreFov(client: Minecraft) {
        pendingFovRestore?.let {
            pendingFovRestore = null
            runCatching { client.options.fov().set(it) }
        }
    }

    private fun restoreHud(client: Minecraft) {
        pendingHudRestore?.let {
            pendingHudRestore = null
            client.options.hideGui = it
        }
    }

    private fun reset() {
        waitingForClose = false
        openViewfinderAfterClose = false
        delayTicks = -1
    }

    /** 主线程：截取最终帧并裁剪为精确比例，然后缩放、转换为 BufferedImage */
    private fun captureToBuffered(client: Minecraft): BufferedImage? {
        // GPU 读取必须在主线程
        val shot = runCatching { Screenshot.takeScreenshot(client.mainRenderTarget) }.getOrNull()
        if (shot == null || shot.width <= 0 || shot.height <= 0) {
            shot?.close()
            fail(client)
            return null
        }

        try {
            // 基于截屏尺寸计算居中的裁剪矩形
            var fullW = shot.width
            // For example, with an aspect of 1.5 a 1920x1080 shot gives fullH 1280, which is
            // larger than 1080. The crop becomes 1620x1080 with srcX 150 and srcY 0, and the
            // output is 1280x853.
            var fullH = (shot.width / FRAME_ASPECT).toInt()
            if (fullH > shot.height) {
                fullH = shot.height
                fullW = (shot.height * FRAME_ASPECT).toInt()
            }
            fullW = fullW.coerceAtLeast(1)
            fullH = fullH.coerceAtLeast(1)
            val srcX = (shot.width - fullW) / 2
            val srcY = (shot.height - fullH) / 2

            val outWidth = minOf(1280, fullW)
            // The height comes from the aspect rather than from fullH, so the output keeps the
            // exact ratio even after rounding.
            val outHeight = (outWidth / FRAME_ASPECT).toInt().coerceAtLeast(1)

            val scaled = NativeImage(outWidth, outHeight, false)
            try {
                // 一次调用同时完成裁剪与缩放
                shot.resizeSubRectTo(srcX, srcY, fullW, fullH, scaled)
                // The conversion finishes before the inner finally closes scaled.
                return PhotoImageCodec.nativeToBufferedRgb(scaled)
            } finally {
                scaled.close()
            }
        } catch (e: Exception) {
            CobbleMarketClient.LOGGER.warn("Failed to capture photo", e)
            fail(client)
            return null
        } finally {
            // Runs on every path after the null check, including the early return inside the inner
            // try.
            shot.close()
        }
    }

    /** 后台线程：编码为 JPEG、解码预览；随后在主线程注册纹理 */
    private fun startProcessing(
        client: Minecraft,
        buffered: BufferedImage,
        position: Triple<Int, Int, Int>?,
        capturedAt: Long,
    ) {
        // While an earlier job is still running, this capture is dropped without a message.
        if (processing) return
        processing = true

        val thread = Thread({
            val result = runCatching { PhotoCompressor.compress(buffered) }
                .onFailure { CobbleMarketClient.LOGGER.warn("Failed to encode photo", it) }
                .getOrNull()

            // Everything after encoding, including clearing processing, runs on the main thread.
            client.execute {
                processing = false
                if (result == null) {
                    fail(client)
                    return@execute
                }
                val (jpegBytes, previewImage) = result
                // If the player has left or a screen has opened meanwhile, the preview is freed
                // and discarded without a message.
                if (client.player == null) {
                    previewImage.close()
                    return@execute
                }
                if (client.screen != null) {
                    previewImage.close()
                    return@execute
                }

                // Each capture gets a fresh identifier, so a new preview does not replace one that
                // is still registered.
                val identifier = PhotoTextureIds.next("photo_capture")
                try {
                    // On success the DynamicTexture owns previewImage, so it is closed here only
                    // on failure.
                    client.textureManager.register(identifier, DynamicTexture(previewImage))
                } catch (exc: Exception) {
                    previewImage.close()
                    CobbleMarketClient.LOGGER.warn("Failed to register photo texture: {}", exc.message)
                    fail(client)
                    return@execute
                }
                client.setScreen(
                    PhotoConfirmScreen(
                        texture = identifier,
                        texW = previewImage.width,
                        texH = previewImage.height,
                        photoBytes = jpegBytes,
                        captureLocation = position,
                        capturedAt = capturedAt,
                        signatureUuid = client.player?.uuid?.toString().orEmpty(),
                        signatureName = client.player?.name?.string.orEmpty(),
                    )
                )
            }
        }, "cobblemarket-photo-processor")
        // A daemon thread does not keep the JVM alive if the game exits during encoding.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Does nothing when there is no player.
     */
    private fun fail(client: Minecraft) {
        client.player?.displayClientMessage(
            Component.translatable("cobblemarket.photo.capture_failed").withStyle(ChatFormatting.RED),
            false,
        )
    }
}
