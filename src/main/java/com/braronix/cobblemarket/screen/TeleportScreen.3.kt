package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.client.PhotoTextureIds
import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.TeleportIconTextures
import com.braronix.cobblemarket.teleport.DEFAULT_ENTRY_IDS
import com.braronix.cobblemarket.teleport.TeleportEntry
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

class TeleportScreen : Screen(Component.empty()) {
    private companion object {
        val GENERIC_ICON: ResourceLocation =
            ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/location.png")

        val DEFAULT_ICON_TEX: Map<String, ResourceLocation> = mapOf(
            "spawn" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/default/spawn.png"),
            "main_city" to ResourceLocation.fromNamespaceAndPath(
                "cobblemarket", "textures/gui/teleport/default/main_city.png"
            ),
            "my_claim" to ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/teleport/default/home.png"),
        )

        val DEFAULT_ICON_TEX_BY_DIMENSION: Map<String, ResourceLocation> = mapOf(
            "minecraft:overworld" to ResourceLocation.fromNamespaceAndPath(
                "cobblemarket", "textures/gui/teleport/default/dim_overworld.png"
            ),
            "minecraft:the_nether" to ResourceLocation.fromNamespaceAndPath(
                "cobblemarket", "textures/gui/teleport/default/dim_nether.png"
            ),
            "minecraft:the_end" to ResourceLocation.fromNamespaceAndPath(
                "cobblemarket", "textures/gui/teleport/default/dim_end.png"
            ),
        )

        val DEFAULT_ICON_ITEM: Map<String, Item> = mapOf(
            "spawn" to Items.COMPASS,
            "main_city" to Items.FILLED_MAP,
            "my_claim" to Items.OAK_DOOR,
            "minecraft:overworld" to Items.GRASS_BLOCK,
            "minecraft:the_nether" to Items.NETHERRACK,
            "minecraft:the_end" to Items.END_STONE,
        )
    }

    private var dialogX = 0
    private var dialogW = 0

    /** 按钮显示边长。 */
    private var btn = 128
    private var buttonsY = 0
    private var hintY = 0

    /** 遮罩后的图标纹理缓存，键为 (图标标识, 按钮边长)。 */
    private class MaskedIcon(val id: ResourceLocation, val texture: DynamicTexture)

    private val maskedIcons = HashMap<Pair<String, Int>, MaskedIcon>()

    /** 40×40 内部遮罩（不透明=图标区）；读取失败则降级为直接绘制。 */
    private var interiorMask: BooleanArray? = null
    private var interiorMaskFailed = false

    private var loadStartedAt = 0L
    private val defaultTexExists = mutableMapOf<String, Boolean>()
    private val defaultStacks = mutableMapOf<String, ItemStack>()
    private val warnedIconFallback = mutableSetOf<String>()

    private fun drawContent(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val entries = pageEntries()
        if (entries.isEmpty()) {
            val tab = currentTab()
            val message = when {
                // Data still not loaded after 5 seconds is reported as unsupported instead of
                // loading.
                !TeleportDataCache.loaded && System.currentTimeMillis() - loadStartedAt > 5000L ->
                    Component.translatable("cobblemarket.teleport.server_unsupported")
                !TeleportDataCache.loaded -> Component.translatable("cobblemarket.teleport.loading")
                // When data is loaded but the page is empty, explains that the tab is disabled in
                // this dimension before falling back to the generic empty message.
                tab != null && tabDisabledHere(tab) ->
                    Component.translatable("cobblemarket.teleport.tab_disabled_dimension")
                else -> Component.translatable("cobblemarket.teleport.empty")
            }
            context.drawCenteredString(
                font,
                message,
                dialogX + dialogW / 2,
                buttonsY + btn / 2 - 4,
                0xAAAAAA,
            )
            return
        }
        entries.forEachIndexed { index, entry ->
            drawEntryButton(context, entry, index, mouseX, mouseY)
        }
        drawSidePager(context, mouseX, mouseY)
    }

    // ------------------------------------------------------------------
    // 单个传送点按钮：九宫格背景 + 图标；悬停时整体上移。
    // ------------------------------------------------------------------

    private fun drawEntryButton(
        context: GuiGraphics,
        entry: TeleportEntry,
        index: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val (x, baseY) = entryButtonOrigin(index)
        val hovered = entryButtonAt(index, mouseX.toDouble(), mouseY.toDouble())
        val y = if (hovered) baseY - 10 else baseY
        // The hover check uses the resting position, so the lift of 10 pixels does not change
        // which button counts as hovered.
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, btn, btn, 0, 40)
        val masked = maskedIconFor(entry, btn)
        // A masked icon is drawn at the full button size because the mask already clears the frame
        // area.
        if (masked != null) {
            // 已按内部遮罩处理透明区
            context.blit(masked, x, y, 0f, 0f, btn, btn, btn, btn)
        } else {
            // This inset matches the 6-pixel border that maskCoord keeps unstretched, so an
            // unmasked icon stays inside the frame.
            val inset = 6
            drawEntryIcon(context, entry, x + inset, y + inset, btn - inset * 2)
        }
    }


    /**
     * A blank name falls back to a translation key built from the entry id.
     */
    private fun entryName(entry: TeleportEntry): Component =
        if (entry.name.isNotBlank()) Component.literal(entry.name) else Component.translatable(
            "cobblemarket.teleport.entry.${entry.id}",
        )

    /** 图标：①iconFile 贴图；②各 id / 维度默认贴图；③通用 location 贴图；④物品图标兜底。 */
    private fun drawEntryIcon(
        context: GuiGraphics,
        entry: TeleportEntry,
        areaX: Int,
        areaY: Int,
        area: Int,
    ) {
        if (entry.iconFile.isNotBlank()) {
            TeleportIconTextures.get(entry.iconFile)?.let { tex ->
                drawTextureFit(context, tex.id, tex.width, tex.height, areaX, areaY, area)
                return
            }
        }
        val defaultTex = DEFAULT_ICON_TEX[entry.id]
            ?: if (entry.mode == 1) DEFAULT_ICON_TEX_BY_DIMENSION[entry.dimension] else null
        if (defaultTex != null && defaultTextureExists(defaultTex)) {
            // The default textures are drawn as if they were 256×256.
            drawTextureFit(context, defaultTex, 256, 256, areaX, areaY, area)
            return
        }
        // 非内置默认 id 再试通用 location.png 贴图
        if (entry.id !in DEFAULT_ENTRY_IDS) {
            if (defaultTextureExists(GENERIC_ICON)) {
                drawTextureFit(context, GENERIC_ICON, 48, 48, areaX, areaY, area)
                return
            }
        }
        // add returns true only the first time, so the warning is logged once per entry id.
        if (warnedIconFallback.add(entry.id)) {
            CobbleMarket.LOGGER.warn(
                "Teleport icon fallback to item for entry id={} name={} mode={} dim={} iconFile={} (defaultTexExists dims={})",
                entry.id,
                entry.name,
                entry.mode,
                entry.dimension,
                entry.iconFile,
                DEFAULT_ICON_TEX_BY_DIMENSION.keys.joinToString { dim ->
                    "$dim=${defaultTextureExists(DEFAULT_ICON_TEX_BY_DIMENSION.getValue(dim))}"
                },
            )
        }
        // Ids without a mapped item fall back to a compass.
        val stack = defaultStacks.getOrPut(entry.id) { ItemStack(DEFAULT_ICON_ITEM[entry.id] ?: Items.COMPASS) }
        // Items render at 16×16, so this scales them to fill the area. For example, btn = 128
        // minus two insets of 6 gives 116 / 16 = 7.25.
        val scale = area / 16.0f
        context.pose().pushPose()
        context.pose().translate(areaX.toDouble(), areaY.toDouble(), 0.0)
        context.pose().scale(scale, scale, 1.0f)
        context.renderItem(stack, 0, 0)
        context.pose().popPose()
    }

    /** 加载 40×40 内部遮罩；结果缓存，失败后降级为直接绘制。 */
    private fun loadInteriorMask(): BooleanArray? {
        interiorMask?.let { return it }
        if (interiorMaskFailed) return null
        val mc = minecraft ?: return null
        val img = runCatching {
            mc.resourceManager.getResource(DIALOG_BACKGROUND_INNER_MASK).orElseThrow().open().use {
                NativeImage.read(it)
            }
        }.getOrNull()
        if (img == null) {
            // The failure is remembered so the resource is not read again on every frame; callers
            // fall back to plain drawing.
            interiorMaskFailed = true
            return null
        }
        val arr = BooleanArray(40 * 40)
        try {
            for (y in 0 until 40) for (x in 0 until 40) {
                // Any alpha above zero marks a pixel as icon area.
                arr[y * 40 + x] = (img.getPixelRGBA(x, y) ushr 24 and 0xFF) > 0
            }
        } finally {
            img.close()
        }
        interiorMask = arr
        return arr
    }

    /** 按钮坐标 d∈[0,n) 映射到遮罩坐标 0..39：边框保持原样，内部中段拉伸。 */
    private fun maskCoord(d: Int, n: Int): Int {
        val b = 6 // 硬边框厚度
        return when {
            d < b -> d
            d >= n - b -> 40 - (n - d)
            else -> (b + (d - b) * (40 - 2 * b) / (n - 2 * b)).coerceIn(b, 40 - b - 1)
        }
    }

    /**
     * 把图标按 40×40 遮罩裁切后的 RGBA 贴图（与按钮同尺寸可直接叠放）。
     * 结果缓存；遮罩或图标缺失时返回 null，降级为直接缩放绘制。
     */
    private fun maskedIconFor(entry: TeleportEntry, n: Int): ResourceLocation? {
        // Chooses the icon source in the same order as drawEntryIcon, so the masked and unmasked
        // paths show the same image.
        var key: String?
        var open: (() -> Pair<NativeImage, Boolean>?)?
        run {
            if (entry.iconFile.isNotBlank()) {
                val tex = TeleportIconTextures.get(entry.iconFile)
                if (tex != null) {
                    key = tex.id.toString()
                    // The image belongs to TeleportIconTextures, so owned is false and this method
                    // never closes it.
                    open = { tex.image to false }
                    return@run
                }
            }
            val defaultTex = DEFAULT_ICON_TEX[entry.id]
                ?: if (entry.mode == 1) {
                    DEFAULT_ICON_TEX_BY_DIMENSION[entry.dimension]
                } else {
                    null
                }
            if (defaultTex != null && defaultTextureExists(defaultTex)) {
                key = defaultTex.toString()
                // Images read from resources here are owned and must be closed once sampled.
                open = { loadIconResourceImage(defaultTex)?.let { it to true } }
                return@run
            }
            // 与 drawEntryIcon 一致：非内置默认可用 location.png 兜底
            if (entry.id !in DEFAULT_ENTRY_IDS && defaultTextureExists(GENERIC_ICON)) {
                key = GENERIC_ICON.toString()
                open = { loadIconResourceImage(GENERIC_ICON)?.let { it to true } }
                return@run
            }
            key = null
            open = null
        }
        val k = key ?: return null
        // The key includes the button size, so a different size builds and registers a separate
        // texture.
        val cacheKey = k to n
        maskedIcons[cacheKey]?.let { return it.id }
        val mask = loadInteriorMask() ?: return null
        val mc = minecraft ?: return null

        // The cache is checked before any image is opened, so a hit reads no resources.
        val pair = open?.invoke() ?: return null
        val (src, owned) = pair
        val tw = src.width
        val th = src.height
        // An empty image is closed only if this method opened it.
        if (tw <= 0 || th <= 0) {
            if (owned) {
                src.close()
            }
            return null
        }
        // The new image is zero-filled, so every pixel left unset stays fully transparent.
        val img = NativeImage(n, n, true)
        try {
            // The icon is fitted inside n×n and centred. For example, a 48×48 icon with n = 128
            // gets scale 128 / 48 ≈ 2.67; a 256×256 one gets 0.5. Both fill the square with offset
            // 0.
            val scale = minOf(n / tw.toFloat(), n / th.toFloat())
            val dw = tw * scale
            val dh = th * scale
            val ox = (n - dw) / 2f
            val oy = (n - dh) / 2f
            for (dy in 0 until n) {
                val my = maskCoord(dy, n)
                for (dx in 0 until n) {
                    // Pixels outside the button interior mask are skipped, which clips the icon to
                    // the frame.
                    if (!mask[my * 40 + maskCoord(dx, n)]) continue
                    val u = dx - ox
                    val v = dy - oy
                    if (u < 0 || v < 0 || u >= dw || v >= dh) continue
                    val sx = (u / scale).toInt().coerceIn(0, tw - 1)
                    val sy = (v / scale).toInt().coerceIn(0, th - 1)
                    val c = src.getPixelRGBA(sx, sy)
                    // Fully transparent source pixels are not copied, so the button background
                    // shows through.
                    if ((c ushr 24) and 0xFF != 0) {
                        img.setPixelRGBA(dx, dy, c)
                    }
                }
            }
        } finally {
            if (owned) {
                src.close()
            }
        }
        val id = PhotoTextureIds.next("teleport_icon_mask")
        val dyn = DynamicTexture(img)
        return try {
            mc.textureManager.register(id, dyn)
            maskedIcons[cacheKey] = MaskedIcon(id, dyn)
            id
        } catch (e: Exception) {
            runCatching { dyn.close() }
            CobbleMarket.LOGGER.warn("Failed to register masked teleport icon: {}", e.message)
            null
        }
    }

    private fun loadIconResourceImage(tex: ResourceLocation): NativeImage? = runCatching {
        minecraft?.resourceManager?.getResource(tex)?.orElse(null)?.open()?.use { NativeImage.read(it) }
    }.getOrNull()

    private fun destroyMaskedIcons() {
        if (maskedIcons.isEmpty()) return
        val tm = minecraft?.textureManager
        for (entry in maskedIcons.values) {
            // Release errors are ignored so the map is always cleared.
            runCatching { tm?.release(entry.id) }
        }
        maskedIcons.clear()
    }

    // 只缓存存在的结果，缺失的贴图每次重新查询
    private fun defaultTextureExists(tex: ResourceLocation): Boolean {
        // Only positive results are cached, so a missing texture is looked up again each time and
        // is found once it appears.
        if (defaultTexExists[tex.toString()] == true) return true
        val exists =
            runCatching { minecraft?.resourceManager?.getResource(tex)?.isPresent ?: false }.getOrDefault(false)
        if (exists) {
            defaultTexExists[tex.toString()] = true
        }
        return exists
    }

    private fun drawTextureFit(
        context: GuiGraphics,
        tex: ResourceLocation,
        texW: Int,
        texH: Int,
        areaX: Int,
        areaY: Int,
        area: Int,
    ) {
        if (texW <= 0 || texH <= 0) return
        // 先提交已排队的绘制，再绘制图标
        context.flush()
        val scale = minOf(area / texW.toFloat(), area / texH.toFloat())
        val drawW = texW * scale
        val drawH = texH * scale
        val tx = areaX + (area - drawW) / 2f
        val ty = areaY + (area - drawH) / 2f
        context.pose().pushPose()
        context.pose().translate(tx.toDouble(), ty.toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        context.blit(tex, 0, 0, 0f, 0f, texW, texH, texW, texH)
        context.pose().popPose()
    }

    // ------------------------------------------------------------------
    // 底部提示
    // ------------------------------------------------------------------

    private fun drawFooter(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val hint = Component.translatable(
            if (canEdit()) "cobblemarket.teleport.hint_admin" else "cobblemarket.teleport.hint",
        )
        context.drawCenteredString(font, hint, dialogX + dialogW / 2, hintY, 0xAAAAAA)
    }
}
