/*
 * Loads eight sticker PNGs from the client's resource manager into NativeImage objects, keeping
 * them in list order. Any that are missing, unreadable, or larger than 512 pixels on a side are
 * logged and dropped.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation

/** Built-in preset sticker catalog, packaged as static art assets. */
object PhotoStickers {
    val IDS: List<ResourceLocation> = listOf(
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/heart.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/moon.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/shiny1.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/shiny2.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/skull.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/sun.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/zzz.png"),
        ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/stickers/sparkle.png"),
    )

    /** Reads the packaged PNG files from the resource pack into CPU images. */
    fun load(client: Minecraft): List<LoadedSticker> = IDS.mapNotNull { id ->
        val native = runCatching {
            // getResource yields an Optional, so absence becomes null here. Read exceptions also
            // become null through runCatching, so both cases reach the missing-or-unreadable
            // warning.
            client.resourceManager.getResource(id).orElse(null)
                ?.open()
                ?.use { NativeImage.read(it) }
        }.getOrNull()
        if (native == null) {
            CobbleMarket.LOGGER.warn("Photo sticker missing or unreadable: {}", id)
            null
        } else if (native.width <= 0 || native.height <= 0 || native.width > 512 || native.height > 512) {
            // NativeImage holds native memory, so a rejected image is closed before it is
            // discarded.
            native.close()
            CobbleMarket.LOGGER.warn("Photo sticker has invalid size: {}", id)
            null
        } else {
            // The image is not closed on this path, so the returned LoadedSticker owns it from
            // here on.
            LoadedSticker(id, native)
        }
    }

    private const val MAX_SIDE = 512
}
