package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.RequestPlayerFacePayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * Client cache of player face textures, shipped by the server as PNG bytes.
 * Faces load lazily on first need.
 */
object PlayerFaceCache {
    private val textures = ConcurrentHashMap<UUID, ResourceLocation>()
    /**
     * Set on every ask, reply or not, so a face that never arrives is re-asked at most once per
     * RETRY_MS.
     */
    private val askedAt = ConcurrentHashMap<UUID, Long>()
    private const val RETRY_MS = 60_000L

    fun textureFor(uuid: UUID): ResourceLocation? = textures[uuid]

    /** Asks the server for [uuid]'s face once (re-asks at most every minute). */
    fun request(uuid: UUID) {
        val now = System.currentTimeMillis()
        val last = askedAt[uuid]
        if (last != null && now - last < RETRY_MS) return
        askedAt[uuid] = now
        RequestPlayerFacePayload(uuid).sendToServer()
    }

    /** Registers one received face PNG as a texture. Empty bytes are ignored. */
    fun onFace(uuid: UUID, bytes: ByteArray) {
        // Empty or unreadable data leaves any earlier texture in place.
        if (bytes.isEmpty()) return
        val client = Minecraft.getInstance()
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return
        // Only images of at most 64×64 are accepted.
        if (image.width <= 0 || image.height <= 0 || image.width > 64 || image.height > 64) return
        val native = runCatching { PhotoImageCodec.toNativeImage(image) }.getOrNull() ?: return
        // One fixed id per player, so a later face registers over the previous texture.
        val id = ResourceLocation.fromNamespaceAndPath("cobblemarket", "faces/$uuid")
        client.textureManager.register(id, DynamicTexture(native))
        // The id is stored only after registration, so textureFor returns only registered ids.
        textures[uuid] = id
    }
}
