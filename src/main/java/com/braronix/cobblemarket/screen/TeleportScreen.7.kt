package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.network.AddTeleportTabPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.max

class TeleportScreen : Screen(Component.empty()) {

    private var btn = 128
    private var editEntryId: String? = null
    private var ownerEdit = false
    private var adding = false
    private var applying = false
    private var targetTabId: String? = null
    private var targetTabListOpen = false
    private var targetTabScroll = 0
    private val targetTabOptionButtons: MutableList<NineSliceButton> = mutableListOf()
    private var editDraft: EditDraft? = null
    private var nameField: EditBox? = null
    private var iconField: EditBox? = null
    private var commandField: EditBox? = null
    private var cooldownField: EditBox? = null
    private var modeCoordsButton: NineSliceButton? = null
    private var modeCommandButton: NineSliceButton? = null
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null
    private var captureReady = false

    // ===== 添加 Tab 弹窗 =====
    private var tabAddOpen = false
    private var tabNameField: EditBox? = null
    private var pendingTabNameText = ""

    // ===== 编辑 Tab 弹窗 =====
    private var tabEditOpen = false
    private var editingTabId: String? = null
    private var tabEditNameText = ""
    private var tabEditNameField: EditBox? = null
    private var tabDeleteButton: NineSliceButton? = null
    private var pendingTabDelete = false
    /** 本次编辑中被限制的维度集合（dim resource id） */
    private val tabEditDisabledDims = mutableSetOf<String>()
    /** 是否展开「选择限制维度」列表 */
    private var dimEditListOpen = false
    /** 维度选择列表翻页（首个可见行的索引） */
    private var dimEditScroll = 0
    private var dimEditButton: NineSliceButton? = null
    private val dimEditListButtons: MutableList<NineSliceButton> = mutableListOf()

    private var appsOpen = false
    private var appsScroll = 0
    private var reviewOpen = false
    private var pendingNameText = ""
    private var pendingIconText = ""
    private var pendingCommandText = ""
    private var pendingCooldownText = ""
    private var saving = false
    private var saveStartedAt = 0L

    private fun closeEditDialog() {
        // Widgets are removed and focus is cleared before the references are nulled, so no stale
        // field keeps receiving input.
        clearWidgets()
        setFocused(null)
        editEntryId = null
        adding = false
        applying = false
        ownerEdit = false
        editDraft = null
        nameField = null
        iconField = null
        commandField = null
        cooldownField = null
        modeCoordsButton = null
        modeCommandButton = null
        saveButton = null
        cancelButton = null
        saving = false
        captureReady = false
        pendingNameText = ""
        pendingIconText = ""
        pendingCommandText = ""
        pendingCooldownText = ""
        targetTabId = null
        targetTabListOpen = false
        targetTabScroll = 0
        targetTabOptionButtons.clear()
        clearChosenIcon()
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (appsOpen && !reviewOpen) {
            // The shared scroll bar handles drags only while the apps list is open and no review
            // overlay is on top of it.
            ScrollBar.shared.mouseDragged(mouseY, appsScroll)?.let { appsScroll = it; return true }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (appsOpen && ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun removed() {
        super.removed()
        destroyChosenIconTexture()
        destroyMaskedIcons()
        // The scroll bar is shared, so a drag left in progress is cancelled when this screen
        // closes.
        ScrollBar.shared.cancel()
    }

    /** 添加 Tab 弹窗版式：[x, y, w, h] */
    private fun tabAddDialogRect(): IntArray {
        // The width is capped at 260 and kept to 8 px less than the screen, but never below 220.
        // On a 300-wide screen it is 260, and on a 1000-wide screen it is also 260.
        val dw = minOf(260, width - 8).coerceAtLeast(220)
        val dh = minOf(120, height - 8).coerceAtLeast(110)
        return intArrayOf((width - dw) / 2, (height - dh) / 2, dw, dh)
    }

    private fun openTabAddDialog() {
        tabAddOpen = true
        pendingTabNameText = ""
        rebuildTabAddWidgets()
        setFocused(null)
    }

    private fun rebuildTabAddWidgets() {
        val (x, y, dw, dh) = tabAddDialogRect()
        clearWidgets()
        tabNameField = null
        val nf = EditBox(font, x + 70, y + 36, (dw - 80).coerceAtLeast(80), 16, Component.literal(""))
        nf.setMaxLength(64); nf.value = pendingTabNameText
        nf.setHint(Component.translatable("cobblemarket.teleport.tab_name_hint"))
        // Typed text is mirrored into pendingTabNameText, so a widget rebuild puts it back into
        // the new field.
        nf.setResponder { pendingTabNameText = it }
        tabNameField = nf; addRenderableWidget(nf)
        val saveL = Component.translatable("cobblemarket.teleport.save")
        val cancelL = Component.translatable("cobblemarket.teleport.cancel")
        // Both buttons share one width: the wider label plus 12 px of padding, and at least 60.
        val bw = max(60, max(font.width(saveL), font.width(cancelL)) + 12)
        val bx = x + (dw - (bw * 2 + 4)) / 2
        saveButton = NineSliceButton(bx, y + dh - 30, bw, 20, saveL, { saveTabAdd() })
        cancelButton = NineSliceButton(bx + bw + 4, y + dh - 30, bw, 20, cancelL, { closeTabAddDialog() })
        addRenderableWidget(saveButton!!); addRenderableWidget(cancelButton!!)
    }

    private fun renderTabAddDialog(gui: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (x, y, dw, dh) = tabAddDialogRect()
        drawScreenDimMask(gui, width, height)
        drawNineSlice(gui, DIALOG_BACKGROUND_TEXTURE, x, y, dw, dh, 0, 40)
        gui.drawCenteredString(font, Component.translatable("cobblemarket.teleport.add_tab").withStyle(ChatFormatting.GOLD), x + dw / 2, y + 10, 0xFFFFFF)
        gui.drawString(font, Component.translatable("cobblemarket.teleport.name_label"), x + 10, y + 40, 0xFFFFFF)
        super.render(gui, mouseX, mouseY, 0f)
    }

    private fun saveTabAdd() {
        // While a save is in flight, repeat clicks send nothing. The flag is reset only when the
        // dialog closes.
        if (saving) return
        // The typed text is trimmed, so a name made only of spaces is rejected like an empty one.
        val name = (tabNameField?.value ?: pendingTabNameText).trim()
        if (name.isEmpty()) { playFailSound(); red("cobblemarket.teleport.need_tab_name"); return }
        saving = true; saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false
        sendToServer(AddTeleportTabPayload(name))
    }

    private fun closeTabAddDialog() {
        clearWidgets(); setFocused(null)
        tabAddOpen = false; tabNameField = null
        saveButton = null; cancelButton = null
        saving = false; pendingTabNameText = ""
    }

    /** 编辑 Tab 弹窗版式：[x, y, w, h] */
    private fun tabEditDialogRect(): IntArray {
        val dw = minOf(260, width - 8).coerceAtLeast(220)
        val dh = minOf(150, height - 8).coerceAtLeast(130)
        return intArrayOf((width - dw) / 2, (height - dh) / 2, dw, dh)
    }

    private fun openTabEditDialog(tabId: String) {
        // Users who cannot edit, and tab ids missing from the cache, leave the screen unchanged.
        if (!canEdit()) return
        val tab = TeleportDataCache.tabs.find { it.id == tabId } ?: return
        tabEditOpen = true
        editingTabId = tab.id
        pendingTabDelete = false
        tabEditNameText = tab.name
        // The disabled dimensions are copied into this screen's own set, so toggling rows does not
        // change the cached tab's collection.
        tabEditDisabledDims.clear()
        tabEditDisabledDims.addAll(tab.disabledDimensions)
        dimEditListOpen = false
        dimEditScroll = 0
        rebuildTabEditWidgets()
        setFocused(null)
    }

    private fun rebuildTabEditWidgets() {
        val (x, y, dw, dh) = tabEditDialogRect()
        clearWidgets()
        tabEditNameField = null
        tabDeleteButton = null
        val nf = EditBox(font, x + 70, y + 36, (dw - 80).coerceAtLeast(80), 16, Component.literal(""))
        nf.setMaxLength(64); nf.value = tabEditNameText
        nf.setHint(if (editingTabId == "dimensions") Component.translatable("cobblemarket.teleport.tab.dimensions")
            else Component.translatable("cobblemarket.teleport.tab_name_hint"))
        // The name is mirrored into tabEditNameText so that rebuilds, such as opening the
        // dimension list, keep what was typed.
        nf.setResponder { tabEditNameText = it }
        tabEditNameField = nf; addRenderableWidget(nf)
        // 维度限制按钮，显示「已限制维度」数量（0 则显示「无限制」），点击展开选择列表。
        val db = dimEditButtonRect()
        dimEditButton = NineSliceButton(db[0], db[1], db[2], db[3], dimLimitButtonLabel(), { openDimEditList() })
        addRenderableWidget(dimEditButton!!)
        val deleteL = Component.translatable("cobblemarket.teleport.delete")
        val saveL = Component.translatable("cobblemarket.teleport.save")
        val cancelL = Component.translatable("cobblemarket.teleport.cancel")
        // The "dimensions" tab cannot be deleted, so it gets no delete button and only two buttons
        // are centred. It also shows its own translated name as the hint.
        val showDelete = editingTabId != "dimensions"
        val bw = max(60, max(font.width(deleteL), max(font.width(saveL), font.width(cancelL))) + 12)
        val bcount = if (showDelete) 3 else 2
        val gap = 4
        val by = y + dh - 30
        // Centres the button row. With dw 260, bw 60 and three buttons, (260 - (180 + 8)) / 2 =
        // 36, so the first button starts at x + 36.
        var bx = x + (dw - (bw * bcount + gap * (bcount - 1))) / 2
        if (showDelete) {
            tabDeleteButton = NineSliceButton(bx, by, bw, 20, deleteL, { deleteTabEdit() })
            addRenderableWidget(tabDeleteButton!!); bx += bw + gap
        }
        saveButton = NineSliceButton(bx, by, bw, 20, saveL, { saveTabEdit() })
        addRenderableWidget(saveButton!!); bx += bw + gap
        cancelButton = NineSliceButton(bx, by, bw, 20, cancelL, { closeTabEditDialog() })
        addRenderableWidget(cancelButton!!)
        rebuildDimEditList()
    }

    private fun renderTabEditDialog(gui: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (x, y, dw, dh) = tabEditDialogRect()
        drawScreenDimMask(gui, width, height)
        drawNineSlice(gui, DIALOG_BACKGROUND_TEXTURE, x, y, dw, dh, 0, 40)
        gui.drawCenteredString(font, Component.translatable("cobblemarket.teleport.edit_tab").withStyle(ChatFormatting.GOLD), x + dw / 2, y + 10, 0xFFFFFF)
        gui.drawString(font, Component.translatable("cobblemarket.teleport.name_label"), x + 10, y + 40, 0xFFFFFF)
        gui.drawString(font, Component.translatable("cobblemarket.teleport.dim_limit_label"), x + 10, y + 62, 0xFFFFFF)
        super.render(gui, mouseX, mouseY, 0f)
    }

    // ===== 维度限制选择列表（标签页弹窗内）=====

    /** 「选择限制维度」按钮矩形（标签「选择限制维度:」之后、到弹窗右侧内边距）：[x, y, w, h] */
    private fun dimEditButtonRect(): IntArray {
        val (x, y, dw, _) = tabEditDialogRect()
        val labelW = font.width(Component.translatable("cobblemarket.teleport.dim_limit_label"))
        val bx = x + 10 + labelW + 6
        // The button stretches from after the label to 10 px inside the dialog's right edge, and
        // is never narrower than 80.
        val bw = (x + dw - 10 - bx).coerceAtLeast(80)
        return intArrayOf(bx, y + 58, bw, 16)
    }

    /** 可见行数：总维度数与上限 4 取较小（行高固定 16）。 */
    private fun visibleDimRows(): Int = minOf(TeleportDataCache.worldIds.size, 4)

    /** 维度选择列表区域（紧贴维度限制按钮下方）：[x, y, w, h] */
    private fun dimEditListRect(): IntArray {
        val b = dimEditButtonRect()
        return intArrayOf(b[0], b[1] + b[3] + 2, b[2], visibleDimRows() * 16)
    }

    /** 维度的多语言显示名。 */
    private fun dimensionDisplayName(id: String): Component =
        Component.translatable("dimension.${id.substringBefore(':')}.${id.substringAfter(':')}")

    /** 标签页弹窗中「选择限制维度」按钮显示：无限制 / 已限制 N 个维度。 */
    private fun dimLimitButtonLabel(): Component =
        if (tabEditDisabledDims.isEmpty()) Component.translatable("cobblemarket.teleport.dim_limit_none")
        else Component.translatable("cobblemarket.teleport.dim_limit_count", tabEditDisabledDims.size)

    /** 展开维度选择列表（重置翻页到首页）。 */
    private fun openDimEditList() {
        playButtonClickSound()
        dimEditListOpen = true
        dimEditScroll = 0
        rebuildDimEditList()
    }

    /** 收起维度选择列表（清翻页）。 */
    private fun closeDimEditList() {
        dimEditListOpen = false
        dimEditScroll = 0
        rebuildDimEditList()
    }

    /** 切换某维度的限制勾选，并刷新列表。 */
    private fun toggleDimSelection(dim: String) {
        // A single call toggles the dimension: remove returns false when the dimension was not in
        // the set, and only then is it added.
        if (!tabEditDisabledDims.remove(dim)) tabEditDisabledDims.add(dim)
        playButtonClickSound()
        dimEditButton?.setMessage(dimLimitButtonLabel())
        rebuildDimEditList()
    }

    /** 重建维度选择列表按钮（选中高亮、翻页；仅当前可见的 [visibleDimRows] 行）。展开时隐藏
     *  保存/取消/删除 按钮。 */
    private fun rebuildDimEditList() {
        // The old row buttons are taken off the screen before new ones are added, so rows never
        // stack up on repeated rebuilds.
        dimEditListButtons.forEach { removeWidget(it) }
        dimEditListButtons.clear()
        // The open list starts at y + 76 and can reach y + 140, which covers the bottom buttons at
        // y + dh - 30 (y + 120 when dh is 150). That is why those buttons are hidden while the
        // list is open.
        val covered = dimEditListOpen
        saveButton?.visible = !covered
        cancelButton?.visible = !covered
        tabDeleteButton?.visible = !covered
        if (!dimEditListOpen) return
        val all = TeleportDataCache.worldIds
        if (all.isEmpty()) return
        val r = dimEditListRect()
        val visible = visibleDimRows()
        // Keeps the first visible row inside the list after the world list shrinks. With 6 worlds
        // and 4 visible rows the scroll is held to 0..2, so the last page still shows 4 rows.
        dimEditScroll = dimEditScroll.coerceIn(0, max(0, all.size - visible))
        all.drop(dimEditScroll).take(visible).forEachIndexed { i, dim ->
            // 悬浮提示：完整维度名。
            val b = NineSliceButton(r[0], r[1] + i * 16, r[2], 14,
                Component.literal(TextUtil.truncateString(dimensionDisplayName(dim).string, r[2] - 10)), { toggleDimSelection(dim) },
                tooltip = dimensionDisplayName(dim))
            b.setSelectedVisual(dim in tabEditDisabledDims)
            dimEditListButtons.add(b)
            addRenderableWidget(b)
        }
    }

}
