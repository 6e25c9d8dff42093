package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.network.UseTeleportPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.teleport.TeleportEntry
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class TeleportScreen : Screen(Component.empty()) {

    private var dialogX = 0
    private var dialogW = 0
    private var btn = 128
    private var btnGap = 16
    private var buttonsX = 0
    private var buttonsY = 0
    private var selectedTabId: String? = null
    private val tabRects: MutableList<Pair<IntArray, String>> = mutableListOf()
    private var tabPage = 0
    private var tabPageCount = 1
    private var tabPagerPrevRect = IntArray(4)
    private var tabPagerNextRect = IntArray(4)
    private var page = 0
    private var pagerPrevRect = IntArray(4)
    private var pagerNextRect = IntArray(4)
    private var editEntryId: String? = null
    private var ownerEdit = false
    private var adding = false
    private var applying = false
    private var targetTabListOpen = false
    private var targetTabScroll = 0
    private var editDraft: EditDraft? = null
    private var nameField: EditBox? = null
    private var iconField: EditBox? = null
    private var commandField: EditBox? = null
    private var cooldownField: EditBox? = null
    private var captureReady = false
    private var chosenIconBytes: ByteArray? = null
    private var tabAddOpen = false
    private var tabNameField: EditBox? = null
    private var addTabRect = IntArray(4)
    private var tabEditOpen = false
    private var tabEditNameField: EditBox? = null
    private var dimEditListOpen = false
    private var dimEditScroll = 0
    private var appsOpen = false
    private var appsTab = "new"
    private val appsTabRects: MutableList<Pair<String, IntArray>> = mutableListOf()
    private var appsScroll = 0
    private val appRowButtons: MutableList<Pair<String, IntArray>> = mutableListOf()
    private var reviewOpen = false
    private var pendingNameText = ""
    private var pendingIconText = ""
    private var pendingCommandText = ""
    private var pendingCooldownText = ""

    companion object {
        /** 翻页器箭头图标。 */
        private val PREV_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png")
        private val NEXT_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png")
    }

    /** 翻页器箭头 22×22，居中于按钮两侧空隙；无翻页时置零隐藏。 */
    private fun drawSidePager(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Zeroed rects keep the click handler from hitting arrows that are not drawn.
        if (pageCount() <= 1) { pagerPrevRect = IntArray(4); pagerNextRect = IntArray(4); return }
        val s = 22
        // The arrows sit vertically centred on the buttons. With btn 128 they sit 53 pixels below
        // buttonsY.
        val cy = buttonsY + (btn - s) / 2
        // Three buttons and two gaps make 128*3 + 16*2 = 416 pixels.
        val btnTotalW = btn * 3 + btnGap * 2
        val leftAvail = buttonsX - dialogX
        val rightAvail = (dialogX + dialogW) - (buttonsX + btnTotalW)
        // Each arrow is centred in the free space beside the buttons. A 40-pixel left gap puts the
        // prev arrow 9 pixels in from dialogX.
        pagerPrevRect = intArrayOf(dialogX + (leftAvail - s) / 2, cy, s, s)
        pagerNextRect = intArrayOf(buttonsX + btnTotalW + (rightAvail - s) / 2, cy, s, s)
        drawPagerArrow(context, pagerPrevRect, PREV_ICON, page > 0, mouseX, mouseY)
        drawPagerArrow(context, pagerNextRect, NEXT_ICON, page < pageCount() - 1, mouseX, mouseY)
    }

    private fun drawPagerArrow(context: GuiGraphics, rect: IntArray, texture: ResourceLocation, enabled: Boolean, mouseX: Int, mouseY: Int) {
        val iconSize = 16
        // Hover highlighting applies only to enabled arrows.
        val hovered = enabled && inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered) 1 else 0, 120)
        drawTextureScaled(
            context,
            texture,
            48,
            rect[0] + (rect[2] - iconSize) / 2,
            rect[1] + (rect[3] - iconSize) / 2,
            iconSize
        )
        // Disabled arrows are dimmed with a translucent black ARGB overlay of alpha 0x66.
        if (!enabled) context.fill(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], 0x66000000)
    }

    /**
     * Vertical scrolling is truncated with toInt(), so a fractional wheel step such as 0.5 moves
     * nothing. Subtracting it makes scrolling up lower the offset.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // The applications list shows 7 rows, so the offset is kept within 0..total-7. With 10
        // applications of the current kind it stays within 0..3. Scrolling is ignored while the
        // review dialog covers the list.
        if (appsOpen && !reviewOpen && inRect(appsListRect(), mouseX, mouseY)) {
            val total = TeleportDataCache.applications.count { it.kind == appsTab }
            if (total > 7) { appsScroll = (appsScroll - verticalAmount.toInt()).coerceIn(0, total - 7); return true }
        }
        if ((applying || adding) && targetTabListOpen) {
            val tabs = TeleportDataCache.tabs
            if (tabs.size > 4 && inRect(targetTabListRect(), mouseX, mouseY)) {
                // The target tab dropdown shows 4 rows, so with 6 tabs the offset stays within
                // 0..2. The list is rebuilt so its rows follow the new offset.
                targetTabScroll = (targetTabScroll - verticalAmount.toInt()).coerceIn(0, tabs.size - 4)
                rebuildTargetTabList()
                return true
            }
        }
        // 维度下拉列表滚轮
        if (tabEditOpen && dimEditListOpen) {
            val visible = visibleDimRows()
            val total = TeleportDataCache.worldIds.size
            if (total > visible) {
                // The offset is capped at total minus the visible row count so the last page of
                // dimensions is never left partly empty.
                dimEditScroll = (dimEditScroll - verticalAmount.toInt()).coerceIn(0, total - visible)
                rebuildDimEditList()
                return true
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * Dialogs are checked from the topmost down: edit, tab add, tab edit, review, then
     * applications. Each branch returns true, so a click never reaches the layer underneath.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (editDialogOpen()) {
            // 目标传送门下拉展开时，左键点在下拉按钮和列表之外则收起下拉。
            if ((applying || adding) && targetTabListOpen && button == 0 &&
                        !(inRect(targetTabButtonRect(), mouseX, mouseY) || inRect(targetTabListRect(), mouseX, mouseY))
            ) {
                targetTabListOpen = false
                targetTabScroll = 0
                rebuildTargetTabList()
                return true
            }
            val nameInput = nameField?.isMouseOver(mouseX, mouseY) ?: false
            val iconInput = iconField?.isMouseOver(mouseX, mouseY) ?: false
            val commandInput = commandField?.isMouseOver(mouseX, mouseY) ?: false
            val cooldownInput = cooldownField?.isMouseOver(mouseX, mouseY) ?: false
            val clickedInput = nameInput || iconInput || commandInput || cooldownInput
            // Every hit test and dropdown state is read before super.mouseClicked, which may move
            // focus or let widgets change these flags.
            val editing = editDraft
            // 目标下拉展开时不处理捕获按钮的点击。
            val tabDropdownAtPress = (applying || adding) && targetTabListOpen
            val clickedModeCaptureButton = editing?.mode == 1 && !tabDropdownAtPress && inRect(captureButtonRect(), mouseX, mouseY)
            val wasIconButton = inRect(iconButtonRect(), mouseX, mouseY)
            // 目标传送门下拉按钮（仅添加/应用模式）
            val clickedTabDropdownButton = (applying || adding) && button == 0 && inRect(targetTabButtonRect(), mouseX, mouseY)
            val clickedTabDropdownOption = (applying || adding) && targetTabListOpen && inRect(targetTabListRect(), mouseX, mouseY)
            super.mouseClicked(mouseX, mouseY, button)
            // 点击命中在 super.mouseClicked 之前记录，下面按明确矩形处理。
            if (clickedTabDropdownOption) {
                // 列表内的点击已由 super.mouseClicked 交给列表控件处理
                return true
            }
            if (clickedTabDropdownButton) {
                playButtonClickSound()
                toggleTargetTabList()
                return true
            }
            if (wasIconButton && button == 0) {
                playButtonClickSound()
                openIconPicker()
                return true
            }
            // Right-clicking the icon button only clears the icon when one has been chosen.
            // Otherwise the click falls through to the focus handling below.
            if (wasIconButton && button == 1 && chosenIconBytes != null) {
                playButtonClickSound()
                clearChosenIcon()
                return true
            }
            // Capturing does not return, so the focus clearing below still runs for this click.
            if (button == 0 && clickedModeCaptureButton) {
                playButtonClickSound()
                captureCurrentPosition()
            }
            // A left click outside the four inputs drops focus from all of them, so typed keys
            // stop going to a field.
            if (button == 0 && !clickedInput) {
                nameField?.setFocused(false)
                iconField?.setFocused(false)
                commandField?.setFocused(false)
                cooldownField?.setFocused(false)
                setFocused(null)
            }
            return true
        }
        if (tabAddOpen) {
            val tabInput = tabNameField?.isMouseOver(mouseX, mouseY) ?: false
            super.mouseClicked(mouseX, mouseY, button)
            if (button == 0 && !tabInput) {
                tabNameField?.setFocused(false)
                setFocused(null)
            }
            return true
        }
        if (tabEditOpen) {
            // 维度下拉展开：点到列表外则收起下拉（不关闭对话框）
            if (dimEditListOpen) {
                if (button == 0 && !inRect(dimEditListRect(), mouseX, mouseY)) {
                    playButtonClickSound()
                    closeDimEditList()
                    return true
                }
                super.mouseClicked(mouseX, mouseY, button)
                return true
            }
            val tabEditInput = tabEditNameField?.isMouseOver(mouseX, mouseY) ?: false
            super.mouseClicked(mouseX, mouseY, button)
            if (button == 0 && !tabEditInput) {
                tabEditNameField?.setFocused(false)
                setFocused(null)
            }
            return true
        }
        if (reviewOpen) {
            // 审核对话框打开时，点击只交给控件处理，不穿透到下层界面。
            super.mouseClicked(mouseX, mouseY, button)
            return true
        }
        if (appsOpen) {
            if (button == 0) {
                if (inRect(appsBackButtonRect(), mouseX, mouseY)) { playButtonClickSound(); closeApplicationsDialog(); return true }
                for ((k, r) in appsTabRects) {
                    if (inRect(r, mouseX, mouseY)) {
                        // Switching the applications tab resets the scroll offset, since the other
                        // kind may have fewer rows.
                        if (appsTab != k) { appsTab = k; appsScroll = 0; playButtonClickSound() }
                        return true
                    }
                }
                for ((id, r) in appRowButtons) {
                    if (inRect(r, mouseX, mouseY)) { playButtonClickSound(); openReviewDialog(id); return true }
                }
                // 滚动条：命中则更新滚动位置。
                ScrollBar.shared.mouseClicked(mouseX, mouseY, appsScroll)?.let { appsScroll = it }
            }
            return true
        }
        // For editors, a right click on a tab opens tab editing and is checked before the entry
        // buttons.
        if (button == 1 && canEdit()) {
            for ((rect, id) in tabRects) {
                if (inRect(rect, mouseX, mouseY)) { playButtonClickSound(); openTabEditDialog(id); return true }
            }
        }
        if (button == 1) {
            val entries = pageEntries()
            for ((rowIndex, entry) in entries.withIndex()) {
                if (entryButtonAt(rowIndex, mouseX, mouseY)) {
                    if (canEdit()) { playButtonClickSound(); openEditDialog(entry) }
                    else if (isOwnEntry(entry)) { playButtonClickSound(); openOwnerEditDialog(entry) }
                    return true
                }
            }
            // Right clicks are always consumed here, even when they hit nothing.
            return true
        }
        if (button != 0) return true
        if (inRect(backButtonRect(), mouseX, mouseY)) {
            playButtonClickSound()
            returnToQuickShowcase()
            return true
        }
        for ((kind, rect) in titleBarButtons()) {
            if (inRect(rect, mouseX, mouseY)) {
                playButtonClickSound()
                when (kind) {
                    "add" -> openAddDialog()
                    "applications" -> openApplicationsDialog()
                    else -> openApplyDialog()
                }
                return true
            }
        }
        // A zero width marks a hidden tab pager arrow.
        if (tabPagerPrevRect[2] > 0 && inRect(tabPagerPrevRect, mouseX, mouseY)) {
            if (tabPage > 0) { playButtonClickSound(); tabPage-- }; return true
        }
        if (tabPagerNextRect[2] > 0 && inRect(tabPagerNextRect, mouseX, mouseY)) {
            if (tabPage < tabPageCount - 1) { playButtonClickSound(); tabPage++ }; return true
        }
        for ((rect, id) in tabRects) {
            if (inRect(rect, mouseX, mouseY)) {
                playButtonClickSound()
                selectedTabId = id
                page = 0
                return true
            }
        }
        if (addTabRect[2] > 0 && inRect(addTabRect, mouseX, mouseY)) {
            playButtonClickSound()
            openTabAddDialog()
            return true
        }
        // The side pager rects are only hit-tested when more than one page exists. drawSidePager
        // zeroes them otherwise.
        if (pageCount() > 1) {
            if (inRect(pagerPrevRect, mouseX, mouseY)) {
                if (page > 0) { playButtonClickSound(); page-- }
                return true
            }
            if (inRect(pagerNextRect, mouseX, mouseY)) {
                if (page < pageCount() - 1) { playButtonClickSound(); page++ }
                return true
            }
        }
        val entries = pageEntries()
        for ((rowIndex, entry) in entries.withIndex()) {
            if (entryButtonAt(rowIndex, mouseX, mouseY)) {
                onEntryPressed(entry)
                return true
            }
        }
        return true
    }

    private fun onEntryPressed(entry: TeleportEntry) {
        if (entry.mode == 0) {
            playFailSound()
            red("cobblemarket.teleport.not_set")
            return
        }
        // Any positive cooldown blocks use. Mode 0 and a blank command fail before any cooldown
        // starts.
        val remaining = TeleportDataCache.remainingSeconds(entry)
        if (remaining > 0) {
            playFailSound()
            red("cobblemarket.teleport.cooldown_wait", remaining)
            return
        }
        when (entry.mode) {
            1 -> {
                playButtonClickSound()
                // The cooldown starts on the client before the request is sent, so a quick second
                // press is refused locally.
                TeleportDataCache.startCooldown(entry.id)
                sendToServer(UseTeleportPayload(entry.id))
                minecraft?.setScreen(null)
            }
            2 -> {
                val command = entry.command.trim()
                if (command.isEmpty()) {
                    playFailSound()
                    red("cobblemarket.teleport.not_set")
                    return
                }
                playButtonClickSound()
                // 启动冷却
                TeleportDataCache.startCooldown(entry.id)
                // Mode 2 runs the trimmed command as the player, then closes the screen.
                minecraft?.player?.connection?.sendCommand(command)
                minecraft?.setScreen(null)
            }
            else -> {
                playFailSound()
                red("cobblemarket.teleport.not_set")
            }
        }
    }

    private fun editDialogRect(): IntArray {
        // The width is capped at 320 and the screen width minus 8, but never below 260. A 300-wide
        // screen gives 292, while a 200-wide screen still gives 260 and overflows.
        val w = minOf(320, width - 8).coerceAtLeast(260)
        // 添加模式的对话框更高
        val baseH = if (adding) 264 else 242
        // A 200-tall screen gives 192. Below 158 the 150 floor wins.
        val h = minOf(baseH, height - 8).coerceAtLeast(150)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    private fun isOwnEntry(entry: TeleportEntry): Boolean {
        val uuid = minecraft?.player?.uuid?.toString() ?: return false
        val owner = entry.ownerUuid
        // An empty owner never matches, and with no player loaded nothing counts as owned.
        return owner.isNotEmpty() && owner == uuid
    }

    // -- 玩家编辑自己的传送门 --

    private fun openOwnerEditDialog(entry: TeleportEntry) {
        adding = false
        applying = false
        ownerEdit = true
        editEntryId = entry.id
        // A blank stored name falls back to the displayed entry name, so the field never opens
        // empty for an unnamed entry.
        pendingNameText = entry.name.ifBlank { entryName(entry).string }
        pendingIconText = entry.iconFile
        pendingCommandText = entry.command
        pendingCooldownText = entry.cooldownSeconds.toString()
        // This drops any icon picked in an earlier dialog before this entry's fields are shown.
        clearChosenIcon()
        targetTabListOpen = false
        targetTabScroll = 0
        // Only an entry already in mode 1 starts with a captured position ready.
        captureReady = entry.mode == 1
        // 草稿带上条目的实际维度与坐标；未设置的模式按 1 处理。
        editDraft = EditDraft(entry.id, Component.translatable("cobblemarket.teleport.apply_edit_title"),
            if (entry.mode == 0) 1 else entry.mode, entry.dimension, entry.x, entry.y, entry.z, entry.yaw, entry.pitch)
        // Focus is cleared after the widgets are rebuilt, so no new field starts out taking key
        // input.
        rebuildEditWidgets()
        setFocused(null)
    }
}
