package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.GachaTierCache
import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.effectiveKind
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class GachaTierAdminScreen(
    private val shopId: String,
    private val shopName: String,
    private val returnScreen: Screen?
) : Screen(Component.empty()) {

    private var backButton: NineSliceButton? = null
    private var dialog: Dialog = Dialog.NONE

    private fun rebuildMain() {
        // Every widget and row list is cleared so a rebuild never keeps stale buttons or hit
        // areas.
        clearWidgets()
        tierRows.clear()
        dialogButtons.clear()
        backButton = null

        val bg = bgRect()
        val inset = borderInset()

        backButton = NineSliceButton(
            bg.x + bg.w - inset - 50, bg.y + inset + 3, 50, 16, Component.literal(""),
            { if (returnScreen != null) minecraft?.setScreen(returnScreen) else CloseAnimation.start(null) },
            iconPath = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexWidth = 48,
            iconTexHeight = 48,
            iconHeightFraction = 0.25f,
            iconTooltip = Component.translatable("cobblemarket.gui.back")
        ).also { addRenderableWidget(it) }

        // The footer row sits 20px high above the bottom texture border. The lower divider in
        // drawMainRowBackgrounds is drawn 6px above it.
        val footerY = bg.y + bg.h - texPx(75) - 20
        val addW = 100
        val startX = bg.x + bg.w / 2 - (addW / 2)

        addRenderableWidget(
            NineSliceButton(
                startX, footerY, addW, 20,
                Component.translatable("cobblemarket.gacha.admin.add_tier"),
                {
                    // The cap of 8 tiers is checked against the client cache before the dialog
                    // opens.
                    if (GachaTierCache.tiers.size >= 8) {
                        fail("cobblemarket.gacha.admin.too_many_tiers")
                    } else {
                        openTierDialog(null)
                    }
                }
            )
        )
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val bg = bgRect()
        drawBackgroundScaled(context, bg.x, bg.y, bg.w, bg.h)
        when (dialog) {
            Dialog.NONE -> drawMainRowBackgrounds(context, mouseX, mouseY)
            Dialog.TIER -> {
                // 调色器打开期间不高亮底下的 tier/source 行
                val hoverX = if (tierColorPickerOpen) -1 else mouseX
                val hoverY = if (tierColorPickerOpen) -1 else mouseY
                drawTierRowBackgrounds(context, hoverX, hoverY)
                drawSourceAreaBackgrounds(context, hoverX, hoverY)
                // The picker background uses the real mouse position even while rows behind it are
                // unhighlighted.
                if (picker != Picker.NONE) drawPickerBackground(context, mouseX, mouseY)
            }
            Dialog.TEMPLATE -> {
                drawScreenDimMask(context, width, height)
                val (dx, dy, dw, dh) = dialogRect()
                drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dx, dy, dw, dh, 0, 40)
                if (picker != Picker.NONE) drawPickerBackground(context, mouseX, mouseY)
            }
        }
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        IconRegistry.beginFrame(mouseX, mouseY)
        // This must run before super.render so widgets under the panel are already hidden when the
        // widgets are drawn this frame.
        updateColorPickerOccludedWidgets()
        super.render(context, mouseX, mouseY, delta)
        val bg = bgRect()
        when (dialog) {
            Dialog.NONE -> {
                val lineTop = bg.y + borderInset() + 16 + 6
                context.drawCenteredString(
                    font,
                    Component.translatable(
                        "cobblemarket.gacha.admin.title",
                        Component.literal(shopName.ifEmpty { shopId })
                    ).withStyle(ChatFormatting.GOLD),
                    bg.x + bg.w / 2, bg.y + texPx(28), 0xFFFFFF
                )

                drawTierListForeground(context, lineTop + 4)
            }
            else -> {
                renderDialogForeground(context, mouseX, mouseY, delta)
                if (dialog == Dialog.TIER && tierColorPickerOpen) {
                    drawTierColorPicker(context, mouseX, mouseY)
                }
            }
        }
    }

    private fun drawMainRowBackgrounds(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val bg = bgRect()
        val lineLeft = bg.x + texPx(78) - 2
        val lineRight = bg.x + bg.w - texPx(78) + 2
        val lineTop = bg.y + borderInset() + 16 + 6
        val lineBottom = bg.y + bg.h - texPx(75) - 20 - 6
        context.fill(lineLeft, lineTop, lineRight, lineTop + 1, GuiColors.DIVIDER)
        context.fill(lineLeft, lineBottom, lineRight, lineBottom + 1, GuiColors.DIVIDER)

        val tiers = GachaTierCache.tiers
        if (tiers.isEmpty()) return
        val listLeft = bg.x + texPx(78) + 4
        val listW = bg.w - texPx(78) * 2 - 8
        var y = lineTop + 4
        for (t in tiers) {
            // The right edge is inclusive while the vertical range is half-open, so adjacent rows
            // never both read as hovered.
            val hovered = mouseX in listLeft..(listLeft + listW) && mouseY in y until (y + 24)
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, listLeft, y, listW, 24, if (hovered) 1 else 0, 120)
            y += 24
        }
    }

    private fun drawTierListForeground(context: GuiGraphics, startY: Int) {
        tierRows.clear()
        val bg = bgRect()
        val tiers = GachaTierCache.tiers
        val listLeft = bg.x + texPx(78) + 4
        val listW = bg.w - texPx(78) * 2 - 8
        if (tiers.isEmpty()) {
            context.drawCenteredString(
                font, Component.translatable("cobblemarket.gacha.admin.empty"), bg.x + bg.w / 2, startY + 20, 0xAAAAAA
            )
            return
        }

        // Clamping to 1 avoids dividing by zero when every weight is 0. Weights 30 and 10 show as
        // 75.0% and 25.0%.
        val totalWeight = tiers.sumOf { it.weight }.coerceAtLeast(1)
        var y = startY

        for (t in tiers) {
            // Row rectangles are rebuilt on every foreground pass. They use the same left edge,
            // width, start y and 24px height as drawMainRowBackgrounds, so hover and hit areas
            // line up.
            tierRows.add(t.id to intArrayOf(listLeft, y, listW, 24))

            // A weight of zero or less shows 0.0%.
            val prob = if (t.weight > 0) t.weight * 100.0 / totalWeight else 0.0
            val kind = effectiveKind(t)
            // Six columns after the name each step by a seventh of the list width. The name column
            // first moves past the colour cell and then one step more.
            val colStep = listW / 7
            var x = listLeft + 6

            // tier 色方块
            val miniCell = 20
            val miniY = y + (24 - miniCell) / 2
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, miniY, miniCell, miniCell, 0, 40)
            drawDialogInnerTint(context, x, miniY, miniCell, miniCell, t.color)
            x += miniCell + 6
            context.drawString(font, Component.literal(t.name), x, y + 8, 0xFFFFFF)
            x += colStep

            // 类型：宝可梦 / 物品 / 混合
            val typeKey = when (kind) {
                GachaTierKind.POKEMON -> "cobblemarket.shop_admin.type.pokemon"
                GachaTierKind.ITEM -> "cobblemarket.shop_admin.type.item"
                GachaTierKind.BOTH -> "cobblemarket.shop_admin.type.both"
            }
            context.drawString(font, Component.translatable(typeKey), x, y + 8, 0xAAAAAA)
            x += colStep

            // 概率 N%
            context.drawString(font, Component.literal("${"%.1f".format(prob)}%"), x, y + 8, 0xFFD700)
            x += colStep

            // 闪率/Alpha 列按概念分两边：pokemon 才有 shiny/alpha；item-only 行显示 —（无闪率/alpha 概念）；BOTH 行照常显示
            val hasPokemonSide = kind != GachaTierKind.ITEM
            val hasItemSide = kind != GachaTierKind.POKEMON

            // 闪率 N.N%（仅 pokemon 侧，否则 —）
            if (hasPokemonSide) {
                context.drawString(font, Component.translatable("cobblemarket.gacha.admin.shiny_pct", "%.1f".format(t.shinyChance * 100.0)), x, y + 8, 0x55FF55)
            } else
                context.drawString(font, Component.literal("—"), x, y + 8, 0x666666)
            x += colStep

            // Alpha N.N%（仅 pokemon 侧，否则 —）
            if (hasPokemonSide) {
                context.drawString(font, Component.translatable("cobblemarket.gacha.admin.alpha_pct", "%.1f".format(t.alphaChance * 100.0)), x, y + 8, 0xFF9F43)
            } else context.drawString(font, Component.literal("—"), x, y + 8, 0x666666)
            x += colStep

            // 物品 xN~M（仅 item 侧，否则 —）
            if (hasItemSide) {
                // With no item template the range shows as 1~1.
                val mn = t.itemTemplate?.minCount ?: 1
                val mx = t.itemTemplate?.maxCount ?: 1
                context.drawString(font, Component.translatable("cobblemarket.gacha.admin.item_qty", mn, mx), x, y + 8, 0xFFFFFF)
            } else {
                context.drawString(font, Component.literal("—"), x, y + 8, 0x666666)
            }
            x += colStep

            // 内容物
            context.drawString(
                font,
                Component.translatable("cobblemarket.gacha.admin.content_count", t.speciesPicks.size + t.items.size),
                x, y + 8, 0xAAAAAA
            )

            y += 24
        }
    }

    private fun dialogRect(): IntArray {
        // The preferred size is 284x177, shrunk to keep 12px margins but never below 240x110. For
        // example, a width of 260 gives w = 240, so on tiny screens the dialog can exceed the
        // screen.
        val w = minOf(284, width - 24).coerceAtLeast(240)
        val h = minOf(177, height - 24).coerceAtLeast(110)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    // HSV 颜色选择器
    // 选择器外框（[x, y, w, h]）
    private var tierPickerRect = IntArray(4)
    // SV 平面（[x, y, w, h]）
    private var tierPickerSvRect = IntArray(4)
    // hue 滑条（[x, y, w, h]）
    private var tierPickerHueRect = IntArray(4)
    // 底部预览条（[x, y, w, h]）
    private var tierPickerPreviewRect = IntArray(4)
    // 恢复按钮（[x, y, w, h]）
    private var tierPickerResetRect = IntArray(4)

    // TIER 弹窗中正在编辑的颜色
    private var draftTierColor = 0

    // 在 TIER 弹窗里弹出的 HSV 调色面板
    private var tierColorPickerOpen = false

    private var tierPickerHue = 0f
    private var tierPickerSat = 0f
    private var tierPickerVal = 0f

    // 拖拽状态：0 = 无；1 = 拖 SV 平面；2 = 拖 hue 滑条
    private var tierPickerDragMode = 0

    // 调色面板居中于 tier 内容区并限制在屏幕内，再依次排出 SV 平面、hue 滑条、预览条与恢复按钮
    private fun layoutTierColorPicker() {
        val rect = tierContentRect()
        // The panel is 152x146, centred on the tier content area and kept 4px from the screen
        // edges. The upper bound is held at 4 or more so coerceIn never gets an empty range on a
        // screen narrower than 160.
        val x = (rect[0] + (rect[2] - 152) / 2).coerceIn(4, (width - 152 - 4).coerceAtLeast(4))
        val y = (rect[1] + (rect[3] - 146) / 2).coerceAtLeast(4).coerceAtMost((height - 146 - 4).coerceAtLeast(4))
        tierPickerRect = intArrayOf(x, y, 152, 146)
        // Inner layout with 10px padding: SV 110 + gap 10 + hue 12 gives the 132 width of the
        // preview and reset rows, and 10 + 132 + 10 = 152. Vertically, 10 + 84 + 10 + 12 + 6 + 14
        // = 136 leaves 10 at the bottom of 146.
        tierPickerSvRect = intArrayOf(x + 10, y + 10, 110, 84)
        tierPickerHueRect = intArrayOf(x + 10 + 110 + 10, y + 10, 12, 84)
        tierPickerPreviewRect = intArrayOf(x + 10, y + 10 + 84 + 10, 132, 12)
        tierPickerResetRect = intArrayOf(x + 10, y + 10 + 84 + 10 + 12 + 6, 132, 14)
    }

    // 隐藏与调色面板重叠的控件，面板关闭后恢复可见
    private fun updateColorPickerOccludedWidgets() {
        // Widgets hidden last frame are shown again before the overlap is worked out anew, so a
        // widget that no longer overlaps the panel comes back.
        for (w in pickerOccludedWidgets) w.visible = true
        pickerOccludedWidgets.clear()
        if (!tierColorPickerOpen) return
        val r = tierPickerRect
        // Before the first layout the rect is all zeros, so nothing is hidden.
        if (r[2] > 0 && r[3] > 0) {
            children().filterIsInstance<AbstractWidget>().forEach { w ->
                val intersects = w.x < r[0] + r[2] && w.x + w.width > r[0] && w.y < r[1] + r[3] &&
                    w.y + w.height > r[1]
                if (intersects) {
                    w.visible = false
                    pickerOccludedWidgets.add(w)
                }
            }
        }
    }

    private fun openTierColorPicker() {
        if (tierColorPickerOpen) return
        // Any aspect or ball picker is closed first, so only one overlay is open at a time.
        if (picker != Picker.NONE) setPicker(Picker.NONE)
        // A draft colour of 0 seeds the picker from 0x2F2F2F instead.
        val hsv = rgbToHsv(if (draftTierColor != 0) draftTierColor else 0x2F2F2F)
        tierPickerHue = hsv[0]
        tierPickerSat = hsv[1]
        tierPickerVal = hsv[2]
        ensureTierSvTexture()
        updateTierSvTexture()
        tierPickerDragMode = 0
        tierColorPickerOpen = true
        layoutTierColorPicker()
        // Focus is dropped so keys do not go to a widget now covered by the panel.
        setFocused(null)
    }

    private fun closeTierColorPicker() {
        tierColorPickerOpen = false
        tierPickerDragMode = 0
        // The SV texture only lives while the panel is open; opening it creates and fills it
        // again.
        destroyTierSvTexture()
        // picker 关闭后让被隐藏的按钮重新可见&可点
        for (w in pickerOccludedWidgets) w.visible = true
        pickerOccludedWidgets.clear()
    }

    private val dialogButtons = mutableListOf<NineSliceButton>()

    private var picker: Picker = Picker.NONE

    // 每行 tier 的 id 与行区域（[x, y, w, h]）
    private val tierRows = mutableListOf<Pair<String, IntArray>>()

    // 被调色面板遮挡而暂时隐藏的控件
    private val pickerOccludedWidgets = mutableListOf<AbstractWidget>()

    private enum class Dialog { NONE, TIER, TEMPLATE }

    private enum class Picker { NONE, ASPECT, BALL }
}
