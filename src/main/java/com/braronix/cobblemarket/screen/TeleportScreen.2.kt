package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.icon.IconRegistry
import com.braronix.cobblemarket.teleport.TeleportTab
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import kotlin.math.max

class TeleportScreen : Screen(Component.empty()) {
    private var dialogX = 0
    private var dialogY = 0
    private var dialogW = 0
    private var dialogH = 0

    private var btn = 128
    private var btnGap = 16

    private var buttonsX = 0
    private var buttonsY = 0

    private var tabRowY = 0
    private var selectedTabId: String? = null
    private val tabRects = mutableListOf<Pair<IntArray, String>>()

    private fun canEdit(): Boolean = ClientPermissionCache.has("cobblemarket.admin.teleport")

    /**
     * 50x16, right-aligned 14 pixels from the dialog edge.
     */
    private fun backButtonRect(): IntArray = intArrayOf(dialogX + dialogW - 14 - 50, dialogY + 8, 50, 16)

    private var tabPage = 0
    private var tabPageCount = 1
    private var lastAutoJumpTabId: String? = null
    private var tabPagerPrevRect = IntArray(4)
    private var tabPagerNextRect = IntArray(4)

    // 标题栏按钮：添加(OP) + 申请列表(OP) + 申请
    private fun titleTextButtonWidth(key: String): Int = max(46, font.width(Component.translatable(key)) + 12)

    /**
     * Editors get add (20x20), then the application list, then apply, with 4-pixel gaps. Others
     * see apply at the left edge.
     */
    private fun titleBarButtons(): List<Pair<String, IntArray>> {
        val buttons = mutableListOf<Pair<String, IntArray>>()
        var x = dialogX + 14
        val y = dialogY + 6
        if (canEdit()) {
            buttons.add("add" to intArrayOf(x, y, 20, 20))
            x += 20 + 4
            val listW = titleTextButtonWidth("cobblemarket.teleport.apply_list")
            buttons.add("applications" to intArrayOf(x, y, listW, 20))
            x += listW + 4
        }
        val applyW = titleTextButtonWidth("cobblemarket.teleport.apply")
        buttons.add("apply" to intArrayOf(x, y, applyW, 20))
        return buttons
    }

    private fun titleBarLabel(kind: String): Component = when (kind) {
        "add" -> Component.translatable("cobblemarket.teleport.add")
        "applications" -> Component.translatable("cobblemarket.teleport.apply_list")
        else -> Component.translatable("cobblemarket.teleport.apply")
    }

    private var tabAddOpen = false
    private var addTabRect = IntArray(4)
    private var tabEditOpen = false
    private var appsOpen = false
    private var reviewOpen = false

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        IconRegistry.beginFrame(mouseX, mouseY)
        // Dialogs are checked in a fixed priority and only the first open one is drawn; the early
        // return skips the main view and its tooltips.
        if (editDialogOpen()) {
            renderEditDialog(context, mouseX, mouseY)
            return
        }
        if (tabAddOpen) {
            renderTabAddDialog(context, mouseX, mouseY)
            return
        }
        if (tabEditOpen) {
            renderTabEditDialog(context, mouseX, mouseY)
            return
        }
        if (reviewOpen) {
            // Passing an off-screen cursor keeps the applications list behind the review dialog
            // from showing any hover state.
            renderApplicationsDialog(context, -100, -100) // 背景不悬停
            renderReviewDialog(context, mouseX, mouseY)
            return
        }
        if (appsOpen) {
            renderApplicationsDialog(context, mouseX, mouseY)
            return
        }

        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)

        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.title").withStyle(ChatFormatting.GOLD),
            dialogX + dialogW / 2,
            dialogY + 8,
            0xFFFFFF
        )
        context.fill(dialogX + 14, dialogY + 32, dialogX + dialogW - 14, dialogY + 32 + 1, 0xFF888888.toInt())

        drawTitleButtons(context, mouseX, mouseY)
        drawTabs(context, mouseX, mouseY)
        drawContent(context, mouseX, mouseY)
        drawFooter(context, mouseX, mouseY)

        // 悬停提示
        for (b in titleBarButtons()) {
            // Only the icon-only add button needs a tooltip; the others already show their text.
            if (b.first == "add" && inRect(b.second, mouseX.toDouble(), mouseY.toDouble())) {
                drawTip(context, titleBarLabel(b.first), mouseX, mouseY)
            }
        }
        if (addTabRect[2] > 0 && inRect(addTabRect, mouseX.toDouble(), mouseY.toDouble())) {
            drawTip(context, Component.translatable("cobblemarket.teleport.add_tab"), mouseX, mouseY)
        }
        if (canEdit()) {
            for ((r, _) in tabRects) {
                if (inRect(r, mouseX.toDouble(), mouseY.toDouble())) {
                    drawTip(context, Component.translatable("cobblemarket.teleport.right_click_edit_tab"), mouseX, mouseY)
                    break
                }
            }
        }
        if (inRect(backButtonRect(), mouseX.toDouble(), mouseY.toDouble())) {
            drawTip(context, Component.translatable("cobblemarket.gui.back"), mouseX, mouseY)
        }

        // 条目悬停提示
        val hovered = pageEntries().withIndex().firstOrNull { (i, _) -> entryButtonAt(i, mouseX.toDouble(), mouseY.toDouble()) }?.value
        if (hovered != null) drawEntryTooltip(context, hovered, mouseX, mouseY)
    }

    private fun drawTitleButtons(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        for ((kind, rect) in titleBarButtons()) {
            if (kind == "add") {
                drawTextureScaled(context, QUICK_ADD_ICON, 48, rect[0], rect[1], rect[2]) // 添加按钮
            } else {
                drawTextButton(context, rect, titleBarLabel(kind), inRect(rect, mouseX.toDouble(), mouseY.toDouble()), selected = false)
            }
        }
        drawBackButton(context, mouseX, mouseY)
    }

    private fun drawTextureScaled(context: GuiGraphics, tex: ResourceLocation, texSize: Int, x: Int, y: Int, size: Int) {
        if (texSize <= 0 || size <= 0) return
        // Scales the whole texture to size pixels, e.g. 20 / 48 ≈ 0.417.
        val s = size.toFloat() / texSize.toFloat()
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(s, s, 1f)
        context.blit(tex, 0, 0, 0f, 0f, texSize, texSize, texSize, texSize)
        context.pose().popPose()
    }

    private fun drawTextButton(context: GuiGraphics, rect: IntArray, label: Component, hovered: Boolean, selected: Boolean) {
        // Selected wins over hovered.
        val state = when {
            selected -> 2
            hovered -> 1
            else -> 0
        }
        val baseV = 120
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, baseV)
        // Centres an 8-pixel text row, e.g. an offset of 6 for a height of 20.
        context.drawCenteredString(font, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2, 0xFFFFFF)
    }

    private fun drawBackButton(context: GuiGraphics, mouseX: Int, mouseY: Int, rect: IntArray = backButtonRect()) {
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        val state = if (hovered) 1 else 0
        val baseV = 120
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, baseV)

        val iconSize = 12
        // 12 / 48 = 0.25 shrinks the 48-pixel icon to 12 pixels.
        val s = iconSize.toFloat() / 48f
        context.pose().pushPose()
        context.pose().translate((rect[0] + (rect[2] - iconSize) / 2).toDouble(), (rect[1] + (rect[3] - iconSize) / 2).toDouble(), 0.0)
        context.pose().scale(s, s, 1f)
        context.blit(BACK_ICON, 0, 0, 0f, 0f, 48, 48, 48, 48)
        context.pose().popPose()
    }

    private fun currentTab(): TeleportTab? {
        val tabs = TeleportDataCache.tabs
        // With no match, the first tab becomes the selection and its id is stored as a side
        // effect.
        return tabs.firstOrNull { it.id == selectedTabId } ?: tabs.firstOrNull()?.also { selectedTabId = it.id }
    }

    private fun tabLabel(tab: TeleportTab): Component {
        // A blank name falls back to a translation key built from the tab id.
        return if (tab.name.isNotBlank()) Component.literal(tab.name) else Component.translatable("cobblemarket.teleport.tab.${tab.id}")
    }

    private fun drawTabs(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Rects are rebuilt every frame so clicks never hit stale positions. A zero width marks a
        // hidden control, which the tooltip check on addTabRect relies on.
        tabRects.clear()
        addTabRect = intArrayOf(0, 0, 0, 0)
        tabPagerPrevRect = intArrayOf(0, 0, 0, 0)
        tabPagerNextRect = intArrayOf(0, 0, 0, 0)
        val tabs = TeleportDataCache.tabs
        if (tabs.isEmpty()) return
        val current = currentTab()
        val selected = current?.id
        val labels = tabs.map { tabLabel(it) }
        // The add-tab button is only offered to editors while there are fewer than 8 tabs.
        val showAddTab = canEdit() && tabs.size < 8
        val fullAvailable = dialogW - 28
        val pagerBtnW = 20
        val pagerReserve = 48 // 两端各预留箭头宽 + 间距

        // 单个页签的最大宽度
        val maxItemW = (fullAvailable - pagerReserve).coerceAtLeast(24)

        // 标签宽度自适应，过长则截断
        val items = labels.map { (font.width(it) + 16).coerceIn(60, maxItemW) } + (if (showAddTab) listOf(20) else emptyList())
        // The first pass packs at full width. If that needs more than one page, the tabs are
        // packed again with room reserved for the arrows, so the final page split can differ from
        // the first pass.
        var pages = drawTabsPack(items, fullAvailable)
        val paginated = pages.size > 1
        // 只有需要翻页时才预留两侧箭头空间
        val pack = if (paginated) (fullAvailable - pagerReserve).coerceAtLeast(20) else fullAvailable
        if (paginated) pages = drawTabsPack(items, pack)

        tabPageCount = pages.size
        // The page is clamped each frame because the tab count or dialog width may have shrunk
        // since the last frame.
        tabPage = tabPage.coerceIn(0, tabPageCount - 1)

        // 仅在“切换到新页签”时自动跳页，避免与翻页箭头冲突
        val index = tabs.indexOfFirst { it.id == selected }
        // Auto-jump only fires when the selected id differs from the last jumped one, so paging
        // with the arrows is not undone on the next frame.
        if (selected != null && index >= 0 && selected != lastAutoJumpTabId) {
            // If the selected index lies on no page, the current page is kept.
            pages.indexOfFirst { index in it }.takeIf { it >= 0 }?.let { tabPage = it }
            lastAutoJumpTabId = selected
        }

        // 上一页/下一页箭头：固定两端
        if (paginated) {
            val pagerY = tabRowY
            val prevX = dialogX + 14
            val nextX = dialogX + dialogW - 14 - pagerBtnW
            tabPagerPrevRect = intArrayOf(prevX, pagerY, pagerBtnW, 20)
            tabPagerNextRect = intArrayOf(nextX, pagerY, pagerBtnW, 20)
            drawPagerArrow(context, tabPagerPrevRect, PREV_ICON, tabPage > 0, mouseX, mouseY)
            drawPagerArrow(context, tabPagerNextRect, NEXT_ICON, tabPage < tabPageCount - 1, mouseX, mouseY)
        }

        val pageItems = pages[tabPage]
        // Item widths plus a 4-pixel gap between neighbours, e.g. 60, 80 and 20 give 160 + 2*4 =
        // 168.
        val totalW = pageItems.sumOf { items[it] } + 4 * (pageItems.size - 1).coerceAtLeast(0)
        // 左侧箭头宽(20) + 间距(4)
        val reserve = if (paginated) 24 else 0
        // The page is centred inside the packing width and shifted by 24 (arrow 20 + gap 4) when
        // arrows are shown.
        val startX = dialogX + 14 + reserve + ((pack - totalW) / 2).coerceAtLeast(0)

        var x = startX
        for (i in pageItems) {
            // Indices at or past tabs.size can only be the add-tab item appended to items, so it
            // always packs last.
            if (i < tabs.size) {
                val tab = tabs[i]
                val w = items[i]
                val rect = intArrayOf(x, tabRowY, w, 20)
                tabRects.add(rect to tab.id)
                val h = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
                val active = tab.id == selected
                val state = if (active) 2 else if (h) 1 else 0
                drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], state, 120)
                val txt = labels[i].string
                // Leaves 12 pixels of padding inside the tab, 6 per side.
                val shown = TextUtil.truncateString(txt, w - 12)
                context.drawCenteredString(
                    font,
                    Component.literal(shown),
                    rect[0] + rect[2] / 2,
                    rect[1] + 6,
                    if (active) 0xFFD700 else 0xFFFFFF
                )
            } else {
                addTabRect = intArrayOf(x, tabRowY, 20, 20)
                drawTextureScaled(context, QUICK_ADD_ICON, 48, x, tabRowY, 20) // 页签加号按钮
            }
            x += items[i] + 4
        }
    }


    private fun entryButtonOrigin(index: Int): Pair<Int, Int> {
        // With btn 128 and btnGap 16, each entry sits 144 pixels right of the previous one.
        val x = buttonsX + index * (btn + btnGap)
        val y = buttonsY
        return x to y
    }

    private fun entryButtonAt(index: Int, mouseX: Double, mouseY: Double): Boolean {
        val (x, y) = entryButtonOrigin(index)
        // The hit area reaches 10 pixels above the button's top edge.
        return mouseX >= x && mouseX < x + btn && mouseY >= y - 10 && mouseY < y + btn
    }

    companion object {
        private val BACK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png")
        private val PREV_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png")
        private val NEXT_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png")
        private val QUICK_ADD_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/quick_command_add.png")
    }

}
