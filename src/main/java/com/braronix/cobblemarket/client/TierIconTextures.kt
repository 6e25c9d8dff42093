package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.CobbleMarket
import java.io.ByteArrayInputStream
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation

/**
 * Client-side cache of registered dynamic textures for the shop-tiers GUI icons.
 *
 * [accept] decodes the raw PNG bytes of an icon and registers them as a dynamic texture;
 * the GUI looks the result up with [get] while rendering.
 *
 * Failures are remembered in [failed] so a corrupt icon is not decoded again on every attempt.
 * [retryFailed] drops that memory so a fixed PNG gets another chance.
 */
object TierIconTextures {

    /**
     * Width and height are the decoded image size in pixels.
     */
    class Entry(val id: ResourceLocation, val width: Int, val height: Int)

    private val entries = LinkedHashMap<String, Entry>()
    private val failed = LinkedHashSet<String>()
    /**
     * nextId gives every registration a fresh path, so a re-delivered icon never reuses the id
     * just released. It rises even when registration fails, and reset restarts it only after all
     * entries are released.
     */
    private var nextId = 0

    /** Returns the registered texture for [fileName], or null if not (yet) available. */
    fun get(fileName: String): Entry? = entries[fileName]

    /** True if a previous decode of [fileName] failed (kept until [retryFailed] or [reset]). */
    fun isFailed(fileName: String): Boolean = fileName in failed

    /** Forget failures so the next delivery attempts a fresh decode. */
    fun retryFailed() = failed.clear()

    /** Decodes [bytes] and registers them as the texture for [fileName]. */
    fun accept(fileName: String, bytes: ByteArray) {
        // An empty payload is recorded as a failure without attempting a decode.
        if (bytes.isEmpty()) {
            failed.add(fileName)
            return
        }
        val image = try {
            NativeImage.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to decode tier icon {}: {}", fileName, e.message)
            failed.add(fileName)
            return
        }
        // Guard against absurd dimensions (must not OOM or stall the client).
        if (image.width <= 0 || image.height <= 0 || image.width > MAX_SIDE || image.height > MAX_SIDE) {
            CobbleMarket.LOGGER.warn("Tier icon {} has an unreasonable size ({}x{}); ignored",
                fileName, image.width, image.height)
            // The decoded image is not yet held by any texture, so it must be closed before giving
            // up.
            image.close()
            failed.add(fileName)
            return
        }
        // Re-delivery: release the previously registered texture so it is not leaked
        // before it is replaced.
        entries.remove(fileName)?.let { prev -> runCatching { Minecraft.getInstance().textureManager.release(prev.id) } }
        val id = ResourceLocation.fromNamespaceAndPath("cobblemarket", "dynamic/tier_icon_${nextId++}")
        try {
            Minecraft.getInstance().textureManager.register(id, DynamicTexture(image))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to register tier icon texture {}: {}", fileName, e.message)
            // The image is closed here because registration did not complete.
            image.close()
            failed.add(fileName)
            return
        }
        entries[fileName] = Entry(id, image.width, image.height)
        // A fresh decode succeeded for this file: drop it from the failure set.
        failed.remove(fileName)
    }

    /** Releases all cached textures and forgets all failures. */
    fun reset() {
        // runCatching lets one failing release not stop the remaining ones.
        entries.values.forEach { runCatching { Minecraft.getInstance().textureManager.release(it.id) } }
        entries.clear()
        failed.clear()
        nextId = 0
    }

    // Upper bound on either side of an accepted icon, in pixels.
    private const val MAX_SIDE = 2048
}
