package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.CobbleMarket
import java.io.ByteArrayInputStream
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation

/**
 * Holds the payment QR image as a session-scoped GPU texture.
 *
 * The texture is registered with [Minecraft.textureManager] under a fixed id. [available] is false
 * while no image is loaded — either none was received or the bytes failed to decode or register.
 *
 * Lifecycle:
 * - [accept] registers the texture from the received bytes. Safe to call more than once.
 * - [reset] releases the GPU texture and clears all state.
 */
object PayQrTexture {
    /**
     * One fixed id per session, so a later accept replaces the earlier texture under the same id.
     */
    private val ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "dynamic/pay_qr")
    private var uploaded = false
    private var textureW = 0
    private var textureH = 0

    /** True after an image was decoded and registered with the texture manager. */
    val available: Boolean get() = uploaded

    /**
     * True after [markUnavailable] was called. Cleared by a successful [accept] and by [reset].
     */
    var isUnavailable: Boolean = false
        private set

    /** Mark the QR as unavailable and forget the current size. */
    fun markUnavailable() {
        // The stored size is cleared along with the flag, so width and height read zero once the
        // QR is marked unavailable.
        isUnavailable = true
        if (uploaded) {
            runCatching { Minecraft.getInstance().textureManager.release(ID) }
        }
        uploaded = false
        textureW = 0
        textureH = 0
    }

    /** Texture pixel width. Zero when [available] is false. */
    val width: Int get() = textureW

    /** Texture pixel height. Zero when [available] is false. */
    val height: Int get() = textureH

    /** Identifier for `GuiGraphics.blit`. The identifier is stable across the session. */
    fun textureId(): ResourceLocation = ID

    /**
     * Decodes [bytes] as an image and registers it with [Minecraft.textureManager]. On any decode or
     * registration failure the failure is logged and the state fields are left unchanged.
     *
     * Sets [isUnavailable] to false after a successful registration.
     */
    fun accept(bytes: ByteArray) {
        val image: NativeImage = try {
            NativeImage.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to decode payment QR image: {}", e.message)
            // A decode failure returns before any field changes, so a previously loaded image
            // stays available.
            return
        }
        // Images with empty or oversized dimensions are dropped without registering.
        if (image.width <= 0 || image.height <= 0 || image.width > MAX_SIDE || image.height > MAX_SIDE) {
            CobbleMarket.LOGGER.warn(
                "Payment QR image has an unreasonable size ({}x{}); ignored",
                image.width,
                image.height,
            )
            // The image was never handed to a texture, so it has to be closed here.
            image.close()
            return
        }
        // Register before updating the lookup fields so a failed registration leaves them unchanged.
        try {
            val dynamic = DynamicTexture(image)
            Minecraft.getInstance().textureManager.register(ID, dynamic)
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to register payment QR texture: {}", e.message)
            // Closes the image on a failed registration.
            image.close()
            return
        }
        // Size and flags are set only after registration succeeds, so width and height always
        // describe the registered texture.
        textureW = image.width
        textureH = image.height
        uploaded = true
        isUnavailable = false
    }

    /**
     * Releases the GPU texture if one was uploaded, then clears all state. Errors while releasing
     * are ignored.
     */
    fun reset() {
        if (uploaded) {
            // Release runs only when a texture was registered under the id.
            runCatching { Minecraft.getInstance().textureManager.release(ID) }
        }
        uploaded = false
        isUnavailable = false
        textureW = 0
        textureH = 0
    }

    // Largest accepted width or height of the QR image, in pixels.
    private const val MAX_SIDE = 2048
}
