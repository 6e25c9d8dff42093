package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.teleport.DEFAULT_ENTRY_IDS
import com.braronix.cobblemarket.teleport.TeleportEntry
import com.braronix.cobblemarket.teleport.TeleportTab
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 传送 GUI。
 */
class TeleportScreen : Screen(Component.empty()) {

    private var btn = 128

    private var editEntryId: String? = null
    private var ownerEdit = false // 岛主编辑自己传送点的弹窗
    private var adding = false
    private var applying = false
    private var targetTabId: String? = null // 新增/应用弹窗：所选类别标签
    private var targetTabListOpen = false // 类别下拉是否展开
    private var targetTabScroll = 0 // 类别下拉滚动
    private val targetTabOptionButtons = mutableListOf<NineSliceButton>()

    private var editDraft: EditDraft? = null

    // 重建控件会复位输入框，下列内容单独保存。
    private var pendingNameText: String = ""
    private var pendingIconText: String = ""
    private var pendingCommandText: String = ""
    private var pendingCooldownText: String = ""
    private var captureReady: Boolean = false

    // 从相册选中的图标。
    private var chosenIconBytes: ByteArray? = null
    private var chosenIconTexture: ResourceLocation? = null
    private var chosenIconTexW = 0
    private var chosenIconTexH = 0

    private var nameField: EditBox? = null
    private var commandField: EditBox? = null
    private var iconField: EditBox? = null
    private var cooldownField: EditBox? = null
    private var modeCoordsButton: NineSliceButton? = null
    private var modeCommandButton: NineSliceButton? = null
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null

    private fun openEditDialog(entry: TeleportEntry) {
        adding = false
        applying = false
        ownerEdit = false
        editEntryId = entry.id
        // A blank stored name falls back to the entry's display name.
        val name = if (entry.name.isNotBlank()) entry.name else entryName(entry).string
        pendingNameText = name
        pendingIconText = entry.iconFile
        pendingCommandText = entry.command
        pendingCooldownText = entry.cooldownSeconds.toString()
        clearChosenIcon()
        targetTabListOpen = false
        targetTabScroll = 0
        // Only entries already in coordinate mode count as having a captured position.
        captureReady = entry.mode == 1
        // Mode 0 is opened as coordinate mode (1), so the dialog always starts with one of its two
        // mode buttons selected.
        editDraft = EditDraft(entry.id, entryName(entry), if (entry.mode == 0) 1 else entry.mode,
            entry.dimension, entry.x, entry.y, entry.z, entry.yaw, entry.pitch)
        rebuildEditWidgets()
        setFocused(null)
    }

    private fun openAddDialog() {
        adding = true
        applying = false
        ownerEdit = false
        editEntryId = null
        pendingNameText = ""
        pendingIconText = ""
        pendingCommandText = ""
        pendingCooldownText = "0"
        clearChosenIcon()
        // A new entry goes to the tab being viewed, or to dimensions if there is none.
        targetTabId = currentTab()?.id ?: "dimensions"
        targetTabListOpen = false
        targetTabScroll = 0
        captureReady = false
        val blank = Component.translatable("cobblemarket.teleport.add_title")
        editDraft = EditDraft("", blank, 1, "", 0.0, 0.0, 0.0, 0f, 0f)
        rebuildEditWidgets()
        setFocused(null)
    }

    private fun openApplyDialog() {
        adding = false
        applying = true
        ownerEdit = false
        editEntryId = null
        pendingNameText = ""
        pendingIconText = ""
        pendingCommandText = ""
        clearChosenIcon()
        targetTabId = currentTab()?.id ?: "dimensions"
        targetTabListOpen = false
        targetTabScroll = 0
        captureReady = false
        val blank = Component.translatable("cobblemarket.teleport.apply_title")
        editDraft = EditDraft("", blank, 1, "", 0.0, 0.0, 0.0, 0f, 0f)
        rebuildEditWidgets()
        setFocused(null)
    }

    /** 根据当前草稿构建编辑弹窗控件（按模式隐藏输入）。 */
    private fun rebuildEditWidgets() {
        val draft = editDraft ?: return
        // The cached references are nulled along with the widgets so nothing later touches a
        // removed control.
        clearWidgets()
        nameField = null
        commandField = null
        iconField = null
        cooldownField = null
        modeCoordsButton = null
        modeCommandButton = null
        saveButton = null
        cancelButton = null
        val r = editDialogRect()
        val x0 = r[0]
        val y0 = r[1]
        val dialogW = r[2]
        val dialogH = r[3]
        // Fields never get narrower than 80, even in a narrow dialog.
        val fieldW = (dialogW - 80).coerceAtLeast(80)
        // 右上删除按钮（仅编辑已有条目时显示）。
        if (!adding && !applying && !ownerEdit && draft.entryId.isNotBlank()) {
            val del = Component.translatable("cobblemarket.teleport.delete")
            addRenderableWidget(NineSliceButton(x0 + dialogW - 10 - 44, y0 + 10, 44, 16, del,
                { removeEditEntry() }))
        }
        nameField = EditBox(font, x0 + 70, y0 + 30, fieldW, 16, Component.literal("")).apply {
            maxLength = 64
            value = pendingNameText // 重建后不丢输入
            setHint(Component.translatable("cobblemarket.teleport.name_hint"))
            setResponder { pendingNameText = it }
            // 默认点的名字不可改。
            setEditable(adding || applying || ownerEdit || draft.entryId !in DEFAULT_ENTRY_IDS)
        }.also(::addRenderableWidget)
        if (!applying && !ownerEdit) {
            // Starts at x0 + 96 to leave room for the 22-wide icon button at x0 + 70 plus a gap.
            iconField = EditBox(font, x0 + 96, y0 + 52, (fieldW - 26).coerceAtLeast(80), 16, Component.literal("")).apply {
                maxLength = 60
                // Rejects both path separators, so the value can only be a bare file name.
                setFilter { !it.contains('/') && !it.contains('\\') }
                value = pendingIconText
                setHint(TextUtil.fieldHint(this, "cobblemarket.teleport.icon_hint",
                    "cobblemarket.teleport.icon_hint_short"))
                tooltip = Tooltip.create(Component.translatable("cobblemarket.teleport.icon_tip"))
                // Typing a non-blank file name drops the gallery image, so only one icon source is
                // ever pending.
                setResponder { v -> pendingIconText = v; if (v.isNotBlank() && chosenIconBytes != null) clearChosenIcon() }
            }.also(::addRenderableWidget)
        }
        modeCoordsButton = NineSliceButton(x0 + 70, y0 + 74, 72, 20,
            Component.translatable("cobblemarket.teleport.mode_coords"), { draft.mode = 1; applyEditModeUi() }).also { it.selectedVisual = draft.mode == 1 }
        modeCommandButton = NineSliceButton(x0 + 146, y0 + 74, 72, 20,
            Component.translatable("cobblemarket.teleport.mode_command"), { draft.mode = 2; applyEditModeUi() }).also { it.selectedVisual = draft.mode == 2 }
        addRenderableWidget(modeCoordsButton!!)
        addRenderableWidget(modeCommandButton!!)
        commandField = EditBox(font, x0 + 70, y0 + 102, fieldW, 16, Component.literal("")).apply {
            maxLength = 256
            value = pendingCommandText // 重建（如切换模式）后不丢输入
            setHint(Component.translatable("cobblemarket.teleport.command_hint"))
            setResponder { pendingCommandText = it }
        }.also(::addRenderableWidget)
        if (!applying && !ownerEdit) {
            cooldownField = EditBox(font, x0 + 70, y0 + 150, fieldW, 16, Component.literal("")).apply {
                maxLength = 4
                // Digits only and at most 4 chars, so the cooldown is 0 to 9999; an empty box
                // still passes the filter.
                setFilter { input -> input.all(Char::isDigit) }
                value = pendingCooldownText
                setHint(Component.translatable("cobblemarket.teleport.cooldown_hint"))
                setResponder { pendingCooldownText = it }
            }.also(::addRenderableWidget)
        }
        // 保存与取消按钮并排。
        val saveTip = if (applying) Component.translatable("cobblemarket.teleport.apply_hint") else if (ownerEdit) Component.translatable("cobblemarket.teleport.apply_edit_hint") else null
        val saveText = Component.translatable(if (applying) "cobblemarket.teleport.apply_submit" else if (ownerEdit) "cobblemarket.teleport.apply_edit_submit" else "cobblemarket.teleport.save")
        val cancelText = Component.translatable("cobblemarket.teleport.cancel")
        // At least 60 wide; with text widths 40 and 30 the wider plus 12 is 52, so 60 is used.
        val buttonW = maxOf(60, maxOf(font.width(saveText), font.width(cancelText)) + 12)
        val total = buttonW * 2 + 4
        // Centres both buttons and the 4-pixel gap between them inside the dialog.
        val bx = x0 + (dialogW - total) / 2
        saveButton = NineSliceButton(bx, y0 + dialogH - 30, buttonW, 20, saveText,
            { saveEdit() }, tip = saveTip)
        cancelButton = NineSliceButton(bx + buttonW + 4, y0 + dialogH - 30, buttonW, 20, cancelText,
            { closeEditDialog() })
        addRenderableWidget(saveButton!!)
        addRenderableWidget(cancelButton!!)
        applyEditModeUi()
        rebuildTargetTabList()
    }

    /** 按当前模式刷新模式按钮选中态与指令输入框可见性。 */
    private fun applyEditModeUi() {
        val draft = editDraft ?: return
        modeCoordsButton?.selectedVisual = draft.mode == 1
        modeCommandButton?.selectedVisual = draft.mode == 2
        // The command field is only visible in command mode; its text survives in
        // pendingCommandText.
        commandField?.visible = draft.mode == 2
    }

    private fun captureButtonRect(): IntArray {
        val r = editDialogRect()
        // The add dialog is taller, so the capture button sits 24 pixels lower than in the other
        // dialogs.
        return intArrayOf(r[0] + (r[2] - 22) / 2, r[1] + (if (adding) 198 else 174), 22, 22)
    }

    private fun targetTabButtonRect(): IntArray {
        val r = editDialogRect()
        // Same shift as the capture button: the add dialog places the tab row 22 pixels lower.
        val rowY = r[1] + (if (adding) 172 else 150)
        return intArrayOf(r[0] + 70, rowY, minOf(160, r[2] - 80), 20)
    }

    /** 类别下拉列表区域，最多显示 4 行。 */
    private fun targetTabListRect(): IntArray {
        val btn = targetTabButtonRect()
        // One to four rows; for example 3 tabs give a height of 3 * 16 - 2 = 46.
        val rows = minOf(4, maxOf(1, TeleportDataCache.tabs.size))
        return intArrayOf(btn[0], btn[1] + btn[3], btn[2], rows * 16 - 2)
    }

    /** 所选类别；找不到时退回维度标签，再退回第一个标签。 */
    private fun targetTab(): TeleportTab? {
        val tabs = TeleportDataCache.tabs
        val id = targetTabId ?: "dimensions"
        // Falls back to the dimensions tab, then the first tab, and is null only when there are no
        // tabs.
        return tabs.firstOrNull { it.id == id }
            ?: tabs.firstOrNull { it.id == "dimensions" }
            ?: tabs.firstOrNull()
    }

    private fun toggleTargetTabList() {
        targetTabListOpen = !targetTabListOpen
        // Reopening the list always starts at the top.
        if (targetTabListOpen) targetTabScroll = 0
        rebuildTargetTabList()
    }

    private fun selectTargetTab(tab: TeleportTab) {
        targetTabId = tab.id
        targetTabListOpen = false
        targetTabScroll = 0
        rebuildTargetTabList()
    }

    /** 重建类别下拉选项；展开时隐藏保存与取消按钮。 */
    private fun rebuildTargetTabList() {
        // Old options are removed first so repeated rebuilds do not stack duplicate buttons.
        targetTabOptionButtons.forEach { removeWidget(it) }
        targetTabOptionButtons.clear()
        // The list is only shown in the add and apply dialogs, whatever the open flag says.
        val open = (applying || adding) && targetTabListOpen
        // Save and cancel stay hidden until a rebuild with the list closed restores them.
        saveButton?.visible = !open
        cancelButton?.visible = !open
        if (!open) return
        val tabs = TeleportDataCache.tabs
        if (tabs.isEmpty()) return
        // Keeps a full page of 4 when possible: with 6 tabs the scroll is clamped to 0..2.
        targetTabScroll = targetTabScroll.coerceIn(0, maxOf(0, tabs.size - 4))
        val btn = targetTabButtonRect()
        val y0 = btn[1] + btn[3]
        val selected = targetTabId ?: "dimensions"
        tabs.drop(targetTabScroll).take(4).forEachIndexed { i, tab ->
            val label = Component.literal(TextUtil.truncateString(tabLabel(tab).string, btn[2] - 8))
            val option = NineSliceButton(btn[0], y0 + i * 16, btn[2], 14, label,
                { selectTargetTab(tab) })
            option.selectedVisual = tab.id == selected
            targetTabOptionButtons.add(option)
            addRenderableWidget(option)
        }
    }

    private fun drawTargetTabButton(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rect = targetTabButtonRect()
        val label: Component = targetTab()?.let { tabLabel(it) }
            ?: Component.translatable("cobblemarket.teleport.tab.dimensions")
        // Leaves 8 pixels of padding so the label fits inside the button.
        val text = Component.literal(TextUtil.truncateString(label.string, rect[2] - 8))
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawTextButton(context, rect, text, hovered, targetTabListOpen)
        if (targetTabListOpen) {
            val list = targetTabListRect()
            context.fill(list[0], list[1], list[0] + list[2], list[1] + list[3], 0xF0101010.toInt())
        }
    }

    private fun iconButtonRect(): IntArray {
        val r = editDialogRect()
        return intArrayOf(r[0] + 70, r[1] + 49, 22, 22)
    }

    /** 图标按钮：已选图片时显示该图片，否则显示相册图标。 */
    private fun drawIconRow(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rect = iconButtonRect()
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3], if (hovered) 1 else 0, 120)
        val inner = rect[2] - 4
        val tex = chosenIconTexture
        if (tex != null) {
            drawTextureFit(context, tex, chosenIconTexW, chosenIconTexH, rect[0] + 2, rect[1] + 2, inner)
        } else {
            drawTextureScaled(context, GALLERY_ICON, 48, rect[0] + 2, rect[1] + 2, inner)
        }
        if (hovered) {
            val tip = Component.translatable(if (chosenIconBytes != null)
                "cobblemarket.teleport.icon_pick_tip_selected" else "cobblemarket.teleport.icon_choose")
            drawTip(context, tip, mouseX, mouseY)
        }
    }

    private fun openIconPicker() {
        // Without a client instance the picker is not opened.
        val minecraft = this.minecraft ?: return
        minecraft.setScreen(PhotoGalleryScreen(true, this) { bytes ->
            chosenIconBytes = bytes
            // Picking from the gallery clears the typed file name, the other half of the same
            // rule.
            pendingIconText = ""
        })
    }

    companion object {
        private val GALLERY_ICON: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket",
            "textures/gui/icon/photos.png")
    }

}
