/*
 * Supplies the item lists and icon images for photo stickers on the client. tabs rebuilds creative
 * tab contents and then keeps only the categories whose registered tab has items, while stacks
 * reads one tab's display items as they stand after the last rebuild. renderIcon draws a stack
 * into an offscreen framebuffer and downloads the result. If that capture fails or comes back as
 * an opaque black frame, it loads the model's particle texture from resources instead. Any image
 * returned is owned by the caller, who must close it.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.pipeline.TextureTarget
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.ByteBufferBuilder
import com.mojang.blaze3d.vertex.VertexSorting
import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.CreativeModeTabs
import net.minecraft.world.item.ItemStack
import org.joml.Matrix4f
import org.lwjgl.opengl.GL11

/** Item sources and icon rendering for photo stickers. */
object PhotoStickerItems {
    /** Icons are captured at this resolution. */
    const val ICON_SIZE = 512

    /**
     * Upper limit for either side of a texture read by texturePixels; larger files are rejected
     * rather than scaled.
     */
    private const val MAX_TEXTURE_SIDE = 512

    /** A creative item tab. */
    data class Tab(val id: ResourceLocation, val name: Component, val icon: ItemStack)

    /** Every category from [ItemCategories] whose creative tab is a category tab with contents. */
    fun tabs(client: Minecraft): List<Tab> {
        /**
         * Without a player there are no enabled features or registries to build tabs from, so the
         * result is empty.
         */
        val player = client.player ?: return emptyList()
        /**
         * A failed rebuild is only logged, and the filter below still runs on whatever contents
         * the tabs already hold.
         */
        runCatching {
            CreativeModeTabs.tryRebuildTabContents(
                player.connection.enabledFeatures(),
                false,
                player.level().registryAccess()
            )
        }.onFailure { CobbleMarket.LOGGER.warn("Failed to build creative item groups for photo stickers", it) }

        /**
         * Categories keep ItemCategories order. One is dropped if its id is not a registered tab,
         * if the tab is not a CATEGORY tab, or if the tab currently shows no items.
         */
        return ItemCategories.all().mapNotNull { category ->
            val tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(category.id) ?: return@mapNotNull null
            if (tab.type != CreativeModeTab.Type.CATEGORY) return@mapNotNull null
            if (tab.displayItems.isEmpty()) return@mapNotNull null
            // The category's own name and icon are used, not the tab's.
            Tab(category.id, category.name, category.icon)
        }
    }

    /**
     * Returns a new list of the tab's display items, or an empty list for an unknown id; contents
     * reflect the last rebuild, such as the one tabs performs.
     */
    fun stacks(tabId: ResourceLocation): List<ItemStack> {
        val tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(tabId) ?: return emptyList()
        return tab.displayItems.toList()
    }

    /**
     * Renders an item into a [ICON_SIZE]² icon on a transparent background (render thread only).
     * If the captured frame has opaque black corners, it is discarded and the item's texture
     * sprite is used instead; failing that, no icon is returned at all.
     */
    fun renderIcon(client: Minecraft, stack: ItemStack): NativeImage? {
        // GL work is only done on the render thread, so other threads get null instead of a
        // render.
        if (stack.isEmpty || !RenderSystem.isOnRenderThread()) return null
        val rendered = renderIconViaFramebuffer(client, stack)
        // A capture with at least one corner that is not opaque black is returned as it is.
        if (rendered != null && !hasOpaqueBlackBackground(rendered)) return rendered
        if (rendered != null) {
            CobbleMarket.LOGGER.warn(
                "Item sticker icon came back with an opaque black background ({}); corners={} {} {} {} — using texture fallback",
                stack.item,
                Integer.toHexString(rendered.getPixelRGBA(0, 0)),
                Integer.toHexString(rendered.getPixelRGBA(rendered.width - 1, 0)),
                Integer.toHexString(rendered.getPixelRGBA(0, rendered.height - 1)),
                Integer.toHexString(rendered.getPixelRGBA(rendered.width - 1, rendered.height - 1)),
            )
            // The rejected capture's native memory is freed before the texture fallback is tried.
            rendered.close()
        }
        return texturePixels(client, stack)
    }

    /** True when all four corners are fully opaque black — the signature of a failed capture. */
    private fun hasOpaqueBlackBackground(image: NativeImage): Boolean {
        if (image.width < 2 || image.height < 2) return false
        val x1 = image.width - 1
        val y1 = image.height - 1
        // A corner of 0xFF000000 counts as opaque black, while 0x00000000 (the transparent clear
        // colour) or any coloured pixel does not, and one such corner makes the whole check false.
        return listOf(0 to 0, x1 to 0, 0 to y1, x1 to y1).all { (x, y) ->
            val c = image.getPixelRGBA(x, y)
            ((c ushr 24) and 0xFF) == 0xFF && (c and 0x00FFFFFF) == 0
        }
    }

    private fun renderIconViaFramebuffer(client: Minecraft, stack: ItemStack): NativeImage? {
        // 512x512 target with a depth buffer; if creating it throws, no icon is produced.
        val target = runCatching { TextureTarget(ICON_SIZE, ICON_SIZE, true, false) }
            .getOrNull() ?: return null
        val modelView = RenderSystem.getModelViewStack()
        var image: NativeImage? = null
        try {
            // Projection and model-view are saved here and restored in finally, so the caller's
            // matrices survive both success and failure.
            RenderSystem.backupProjectionMatrix()
            modelView.pushMatrix()

            // Each state is set through raw GL and again through RenderSystem, so RenderSystem's
            // cached state matches what GL actually holds.
            target.bindWrite(true)
            GL11.glColorMask(true, true, true, true)
            GL11.glDepthMask(true)
            GL11.glDisable(GL11.GL_SCISSOR_TEST)
            // Clear to fully transparent so pixels the item doesn't cover keep alpha 0.
            GL11.glClearColor(0f, 0f, 0f, 0f)
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
            RenderSystem.colorMask(true, true, true, true)
            RenderSystem.depthMask(true)
            RenderSystem.disableScissor()
            RenderSystem.clearColor(0f, 0f, 0f, 0f)
            RenderSystem.enableDepthTest()
            RenderSystem.enableBlend()
            RenderSystem.defaultBlendFunc()
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)

            // Maps a 16x16 GUI area onto the whole target, so a 16-unit item drawn at 0,0 fills
            // the icon at 32 pixels per unit.
            RenderSystem.setProjectionMatrix(
                Matrix4f().setOrtho(0f, 16f, 16f, 0f, 1000f, 21000f),
                VertexSorting.ORTHOGRAPHIC_Z
            )
            // Shifts geometry to z = -11000 so the item's depth lies between the 1000 and 21000
            // clip planes.
            modelView.identity().translation(0f, 0f, -11000f)
            RenderSystem.applyModelViewMatrix()

            // The buffer is closed in the inner finally even if drawing throws.
            val allocator = ByteBufferBuilder(256)
            try {
                val context = GuiGraphics(client, MultiBufferSource.immediate(allocator))
                context.renderItem(stack, 0, 0)
                // Draws the buffered geometry now, before the target is unbound and read back.
                context.flush()
            } finally {
                allocator.close()
            }

            target.unbindWrite()
            // Reads mip level 0 of the bound colour texture, then flips the rows because GL stores
            // them bottom-up.
            val captured = NativeImage(ICON_SIZE, ICON_SIZE, false)
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.colorTextureId)
            captured.downloadTexture(0, false)
            captured.flipY()
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0)
            RenderSystem.bindTexture(0)
            image = captured
        } catch (e: Exception) {
            // Closes any image already captured, so a failure returns null without leaking native
            // memory.
            image?.runCatching { close() }
            image = null
            CobbleMarket.LOGGER.warn("Failed to render item sticker icon: {}", stack.item, e)
        } finally {
            // Frees the framebuffer on every path and rebinds the main target, so later rendering
            // goes back to the screen.
            target.runCatching { destroyBuffers() }
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
            modelView.popMatrix()
            RenderSystem.applyModelViewMatrix()
            RenderSystem.restoreProjectionMatrix()
            client.mainRenderTarget.bindWrite(true)
            RenderSystem.enableDepthTest()
            RenderSystem.colorMask(true, true, true, true)
        }
        return image
    }

    /** Reads the item's particle texture — last-resort icon source, pixels are alpha-correct
     * because they come straight from the resource pack. */
    private fun texturePixels(client: Minecraft, stack: ItemStack): NativeImage? {
        val model = runCatching {
            client.itemRenderer.getModel(stack, client.level, client.player, 0)
        }.getOrNull() ?: return null
        // A sprite name such as ns:item/apple becomes ns:textures/item/apple.png.
        val contentsName = runCatching { model.particleIcon.contents().name() }.getOrNull() ?: return null
        val textureId = ResourceLocation.fromNamespaceAndPath(
            contentsName.namespace,
            "textures/${contentsName.path}.png"
        )
        // A missing resource or a PNG that cannot be read gives null.
        val image = runCatching {
            client.resourceManager.getResource(textureId).orElse(null)?.open()
                ?.use { NativeImage.read(it) }
        }.getOrNull() ?: return null
        if (image.width <= 0 || image.height <= 0 ||
            image.width > MAX_TEXTURE_SIDE || image.height > MAX_TEXTURE_SIDE
        ) {
            image.close()
            return null
        }
        // Square images are returned unchanged.
        if (image.height == image.width) return image
        // Animated textures stack square frames vertically; anything else is rejected.
        if (image.height % image.width != 0) {
            image.close()
            return null
        }
        // Use the first frame only.
        val frame = NativeImage(image.width, image.width, false)
        // Copies only the top width x width square, so a 16x64 strip keeps rows 0 to 15.
        for (y in 0 until image.width) {
            for (x in 0 until image.width) {
                frame.setPixelRGBA(x, y, image.getPixelRGBA(x, y))
            }
        }
        // The full strip is freed, and only the copied frame goes back to the caller.
        image.close()
        return frame
    }
}
