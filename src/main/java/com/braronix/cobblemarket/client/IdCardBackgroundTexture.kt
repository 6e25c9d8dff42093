/*
 * Keeps one server-sent background image as a drawable dynamic texture. accept releases any
 * previous texture, records the version, then decodes the bytes, checks the size and registers the
 * image under a fresh location. requestRefresh sends the last recorded version to the server.
 * reset releases the texture and returns all state to its starting values.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.network.RequestIdCardBackgroundPayload
import com.braronix.cobblemarket.platform.sendToServer

import java.io.ByteArrayInputStream

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation

/**
 * 身份卡界面背景图的客户端缓存
 *
 * 接收服务端下发的背景图,用 [NativeImage] 解码并经 [DynamicTexture] 登记成可绘制的纹理。
 */
object IdCardBackgroundTexture {

    /** 已解码并登记好的背景图 */
    class Entry(val id: ResourceLocation, val width: Int, val height: Int)

    private var entry: Entry? = null
    private var knownVersion: String = ""
    /**
     * Incremented on every registration attempt so a new image never reuses a released location;
     * only reset sets it back to 0.
     */
    private var nextId = 0

    /** 背景图单边允许的最大像素数 */
    private const val MAX_SIDE = 2048

    /** 内置默认背景(资源包 textures/gui/background/id_card_background.png) */
    val BUILTIN_TEX: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/id_card_background.png")

    /** 内置图尺寸 */
    const val BUILTIN_WIDTH = 1280
    const val BUILTIN_HEIGHT = 940

    /** 当前背景图;没有已登记的背景图时为 null */
    fun get(): Entry? = entry

    /** 向服务端要一次当前背景图版本 */
    fun requestRefresh() = sendToServer(RequestIdCardBackgroundPayload(knownVersion))

    /**
     * 接收服务端下发的背景图载荷:版本未变且载荷为空时保持现状;
     * 否则释放旧纹理,空载荷表示没有背景图,非空则解码并登记纹理
     */
    fun accept(version: String, bytes: ByteArray) {
        // A repeated version with no bytes keeps the current texture; the same version with bytes
        // still reloads.
        if (version == knownVersion && bytes.isEmpty()) return

        // 无论新旧,都先把旧的释放掉
        val old = entry
        if (old != null) runCatching { Minecraft.getInstance().textureManager.release(old.id) }
        entry = null
        // Recorded before decoding, so a failed decode or a rejected size still updates the
        // version while entry stays null.
        knownVersion = version

        if (bytes.isEmpty()) return // 没有背景图

        val image: NativeImage = try {
            NativeImage.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to decode ID card background ({}): {}", version, e.message)
            return
        }

        // Each side must be 1 to 2048 pixels: 2048x1 passes, while 2049x10 is rejected.
        if (image.width <= 0 || image.height <= 0 ||
            image.width > MAX_SIDE || image.height > MAX_SIDE
        ) {
            CobbleMarket.LOGGER.warn(
                "ID card background ({}) has an unreasonable size ({}x{}); ignored",
                version, image.width, image.height
            )
            // Closed here because no texture took ownership of it.
            image.close()
            return
        }

        val loc = ResourceLocation.fromNamespaceAndPath("cobblemarket", "dynamic/id_card_bg_${nextId++}")
        try {
            Minecraft.getInstance().textureManager.register(loc, DynamicTexture(image))
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to register ID card background texture ({}): {}", version, e.message)
            image.close()
            return
        }
        // Set only after registration succeeds.
        entry = Entry(loc, image.width, image.height)
    }

    /** 释放纹理并清空缓存 */
    fun reset() {
        val old = entry
        if (old != null) runCatching { Minecraft.getInstance().textureManager.release(old.id) }
        entry = null
        knownVersion = ""
        nextId = 0
    }
}
