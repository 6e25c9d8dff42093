/*
 * Decodes image bytes sent by the server into Minecraft dynamic textures keyed by file name. Names
 * that fail to decode, have an out-of-range size or fail to register are recorded so callers can
 * check isFailed. Each successful accept registers under a fresh counter-based resource id and
 * releases any earlier texture for the same name. reset releases all textures and restarts ids at
 * zero, while retryFailed only clears failure marks.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation
import java.io.ByteArrayInputStream

/**
 * 传送点位图标纹理缓存：把服务端下发的图片字节解码为 mc 动态纹理。
 * 键为服务端图片文件名。
 */
object TeleportIconTextures {

    /**
     * The decoded image is kept here alongside the registered texture id and its size.
     */
    class Entry(val id: ResourceLocation, val width: Int, val height: Int, val image: NativeImage)

    private val entries = mutableMapOf<String, Entry>()
    private val failed = mutableSetOf<String>()
    /**
     * Builds unique texture paths and only goes back to 0 in reset.
     */
    private var nextId = 0

    /** 单边最大允许尺寸——超出视为坏文件。 */
    private const val MAX_SIDE = 2048

    fun get(fileName: String): Entry? = entries[fileName]

    fun isFailed(fileName: String): Boolean = fileName in failed

    /** 清除失败标记，允许之前失败的文件重试。 */
    fun retryFailed() {
        failed.clear()
    }

    /** 解码并注册纹理。空字节视为失败。 */
    fun accept(fileName: String, bytes: ByteArray) {
        if (bytes.isEmpty()) {
            failed += fileName
            return
        }
        val image = try {
            NativeImage.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to decode teleport icon {}: {}", fileName, e.message)
            failed += fileName
            return
        }
        // Accepts sides from 1 to MAX_SIDE inclusive.
        if (image.width <= 0 || image.height <= 0 || image.width > MAX_SIDE || image.height > MAX_SIDE) {
            CobbleMarket.LOGGER.warn("Teleport icon {} has an unreasonable size ({}x{}); ignored", fileName, image.width, image.height)
            image.close()
            failed += fileName
            return
        }
        // 释放同名旧纹理。
        entries.remove(fileName)?.let {
            runCatching { Minecraft.getInstance().textureManager.release(it.id) }
        }
        val id = ResourceLocation.fromNamespaceAndPath("cobblemarket", "dynamic/teleport_icon_$nextId")
        // Incremented before registration, so a failed register still uses up an id.
        nextId++
        try {
            Minecraft.getInstance().textureManager.register(id, DynamicTexture(image))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to register teleport icon texture {}: {}", fileName, e.message)
            // The image is closed here because it is not stored on failure.
            image.close()
            failed += fileName
            return
        }
        entries[fileName] = Entry(id, image.width, image.height, image)
        // A success clears any earlier failure mark for this name.
        failed.remove(fileName)
    }

    /** 释放全部纹理并清空缓存。 */
    fun reset() {
        for (e in entries.values) {
            runCatching { Minecraft.getInstance().textureManager.release(e.id) }
        }
        entries.clear()
        failed.clear()
        nextId = 0
    }
}
