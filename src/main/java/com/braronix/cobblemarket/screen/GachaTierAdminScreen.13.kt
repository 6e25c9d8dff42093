package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaSource
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTierKind
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Admin screen for gacha tiers: a main tier list plus a TIER or TEMPLATE dialog. Mouse input is
 * routed by layer, in this order: the open picker, then the tier colour picker, then the dialog
 * body. Each layer consumes clicks it does not use instead of passing them through.
 */
class GachaTierAdminScreen : Screen(Component.literal("抽卡池 · 管理")) {

    /** 当前打开的对话框。 */
    private enum class Dialog { NONE, TIER, TEMPLATE }
    private var dialog: Dialog = Dialog.NONE

    /** 层级颜色草稿；0 = 未设置（恢复默认）。 */
    private var draftTierColor: Int = 0

    /** 取色盘是否打开。 */
    private var tierColorPickerOpen = false

    /** 取色盘当前要拖动的部分：1=饱和-明度方块，2=色相条，0=无。 */
    private var tierPickerDragMode = 0

    /** 取色盘整体区域。 */
    private lateinit var tierPickerRect: IntArray

    /** 取色盘的饱和-明度方块。 */
    private lateinit var tierPickerSvRect: IntArray

    /** 取色盘的「恢复默认」行（清空自定义色）。 */
    private lateinit var tierPickerResetRect: IntArray

    /** 层级编辑页当前 tab（物品 / 宝可梦）。 */
    private lateinit var editorTab: GachaTierKind

    /** 编辑会话的可抽目标草稿。 */
    private val draftSpecies: MutableList<GachaSpeciesPick> = mutableListOf()

    private val draftItems: MutableList<GachaItemPick> = mutableListOf()

    /** 文字/物品 读条 下当前正在编辑的来源配置行（id）；null = 未选中。 */
    private var selectedSourceId: String? = null

    /** 来源区（读条正文 或 物品 分组入口）的纵向滚动行数。 */
    private var sourceScroll = 0

    /** 读条 tab：「＋ 添加来源」是否展开成标签列表态。 */
    private var labelExpanded = false

    private var labelScroll = 0

    /** 来源区滚动条。 */
    private val sourceScrollBar: ScrollBar = ScrollBar()

    /** 来源配置行命中（整行）：点正文选中该来源。 */
    private val sourceRowHits: MutableList<Pair<GachaSource, IntArray>> = mutableListOf()

    /** 来源配置行 × 删除命中：来源 -> 删除按钮 rect。 */
    private val sourceDeleteHits: MutableList<Pair<GachaSource, IntArray>> = mutableListOf()

    /** 「＋ 添加来源」标签列表的候选命中：label -> rect。 */
    private val labelHits: MutableList<Pair<String, IntArray>> = mutableListOf()

    /** 物品 tab 当前左路由组：-1=建议(labels)/-2=已选/>=0=物品格式 variant。 */
    private var selectedItemGroup = -1

    /** 左路由段命中：索引 0=建议/1=已选/2+=variant -> rect。 */
    private val itemGroupHits: MutableList<Pair<Int, IntArray>> = mutableListOf()

    /** 「清空该组」按钮命中。 */
    private val itemGroupClearHits: MutableList<Pair<Int, IntArray>> = mutableListOf()

    /** 模板的精灵球。 */
    private lateinit var tplBall: String
    private var tplShinyField: EditBox? = null
    private var tplLevelField: EditBox? = null
    private var tplDmaxField: EditBox? = null
    private var tplAlphaField: EditBox? = null
    private var tplItemMinField: EditBox? = null
    private var tplItemMaxField: EditBox? = null
    private var nameField: EditBox? = null
    private var weightField: EditBox? = null

    /** 复用选择器状态。 */
    private enum class Picker { NONE, ASPECT, BALL }

    private var picker: Picker = Picker.NONE
    private var pickerAspectIndex = 0

    /** 选择器内容区的可点击行（命中时调用 applyPicker）。 */
    private val pickerRows: MutableList<PickerRow> = mutableListOf()

    /** 选择器的纵向滚动偏移，单位行。 */
    private var pickerScroll = 0

    /** 选择器搜索框。 */
    private var pickerSelField: EditBox? = null

    /** 箱子选择器已选框的纵向滚动偏移，单位行。 */
    private var pickerSelScroll = 0

    private var lastItemQuery: String? = null

    /** 箱子选择器已选框里每个 id 行的命中 rect（整行命中）。 */
    private val pickerSelRows: MutableList<Pair<String, IntArray>> = mutableListOf()

    /** 主列表中各层级行的命中 rect：层级 id -> rect。 */
    private val tierRows: MutableList<Pair<String, IntArray>> = mutableListOf()

    private fun applyPicker(value: String) {
        when (picker) {
            Picker.ASPECT -> {
                // An index with no matching draft species is ignored and the picker stays as it
                // is.
                val pick = draftSpecies.getOrNull(pickerAspectIndex) ?: return
                // Toggles a comma-separated group of aspects and skips empty pieces. An empty
                // value clears all aspects. If every piece is already present, they are all
                // removed; otherwise only the missing ones are added, so nothing is duplicated.
                // With [a], "a,b" gives [a,b], and "a,b" again gives [].
                val parts = value.split(",").filter { it.isNotEmpty() }
                val cur = pick.aspects.toMutableList()
                if (parts.isEmpty()) cur.clear()
                else if (parts.all { it in cur }) cur.removeAll(parts.toSet())
                else for (p in parts) if (p !in cur) cur.add(p)
                draftSpecies[pickerAspectIndex] = pick.copy(aspects = cur)
                // 形态可多选：保持选择器打开
                return
            }
            Picker.BALL -> {
                tplBall = value
                refreshTemplateBallButton()
            }
            Picker.NONE -> {}
        }
        // Only the BALL and NONE cases reach this line; ASPECT returned above so the picker stays
        // open.
        setPicker(Picker.NONE)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (dialog == Dialog.NONE) {
            // With no dialog open, only the left button does anything; other buttons are consumed.
            if (button != 0) return true
            for ((id, rect) in tierRows) {
                if (inRect(rect, mouseX, mouseY)) {
                    playButtonClickSound()
                    openTierDialog(id)
                    return true
                }
            }
            return super.mouseClicked(mouseX, mouseY, button)
        }

        if (picker != Picker.NONE) {
            if (button == 1) {
                playButtonClickSound()
                setPicker(Picker.NONE)
                return true
            }
            if (button == 0) {
                for (row in pickerRows) {
                    if (inRect(row.rect, mouseX, mouseY)) {
                        playButtonClickSound()
                        applyPicker(row.value)
                        return true
                    }
                }
                // 滚动条优先于点外关闭（否则点条会把选择器关掉）
                ScrollBar.shared.mouseClicked(mouseX, mouseY, pickerScroll)?.let {
                    pickerScroll = it
                    return true
                }
                setPicker(Picker.NONE)
                return true
            }
            // Buttons other than left and right are swallowed while a picker is open.
            return true
        }

        if (tierColorPickerOpen) {
            if (button == 1) {
                playButtonClickSound()
                closeTierColorPicker()
                return true
            }
            if (button == 0) {
                // Test order matters: the SV square, then the hue bar, then the reset row. Any
                // remaining click inside the panel is swallowed. A left click outside closes the
                // picker and is still consumed.
                when {
                    inRect(tierPickerSvRect, mouseX, mouseY) -> {
                        tierPickerDragMode = 1
                        updateTierPickerFromMouse(mouseX, mouseY)
                        return true
                    }
                    inTierPickerHueHit(mouseX, mouseY) -> {
                        tierPickerDragMode = 2
                        updateTierPickerFromMouse(mouseX, mouseY)
                        return true
                    }
                    inRect(tierPickerResetRect, mouseX, mouseY) -> {
                        playButtonClickSound()
                        // 0 means no custom colour, so the tier falls back to its default.
                        draftTierColor = 0
                        return true
                    }
                    inRect(tierPickerRect, mouseX, mouseY) -> return true
                    else -> closeTierColorPicker()
                }
            }
            return true
        }

        // 可抽目标 页：优先尝试部件命中，否则落到默认文本框聚焦
        if (dialog == Dialog.TIER) {
            // Every tab other than ITEM is treated as the species (Pokémon) mode.
            val speciesMode = editorTab != GachaTierKind.ITEM
            // 右键：对已选中 箱子 切到 形态选择器（仅宝可梦）
            if (button == 1) {
                if (speciesMode) {
                    for ((id, rect) in pickerSelRows) {
                        if (inRect(rect, mouseX, mouseY)) {
                            // Right-clicking a row that is not in the species draft does nothing.
                            if (draftSpecies.any { it.species == id }) {
                                openAspectPickerFor(id)
                                return true
                            }
                        }
                    }
                }
                return true
            }
            if (button != 0) return true

            val boxs = listOf(nameField, weightField, pickerSelField).filterNotNull()
            // Hover is measured before super.mouseClicked, which may move focus.
            val overField = boxs.any { it.isMouseOver(mouseX, mouseY) }
            super.mouseClicked(mouseX, mouseY, button)
            // A widget handled by super may have closed or switched the dialog; the hit lists
            // below would then be stale.
            if (dialog != Dialog.TIER) return true

            if (editorTab == GachaTierKind.ITEM) {
                // 左路由点击处理
                //   - 清空组按钮：清掉选中组内全部条目
                for ((idx, r) in itemGroupClearHits) {
                    if (inRect(r, mouseX, mouseY)) {
                        clearItemGroup(idx)
                        return true
                    }
                }
                //   - 路由段：切到 建议(-1)/已选(-2)/variant(>=0)
                for ((idx, r) in itemGroupHits) {
                    if (inRect(r, mouseX, mouseY)) {
                        // Hit index to group: 0 → -1 (suggestions), 1 → -2 (selected), k≥2 →
                        // variant k-2, so index 4 is variant 2.
                        val ng = when (idx) { 0 -> -1; 1 -> -2; else -> idx - 2 }
                        // Clicking the group already shown is consumed without a rebuild. A real
                        // switch resets the query and the right-column scroll.
                        if (ng != selectedItemGroup) {
                            selectedItemGroup = ng
                            lastItemQuery = null
                            pickerSelScroll = 0
                            playButtonClickSound()
                            rebuildTierDialogKeepDraft()
                        }
                        return true
                    }
                }
                // —— 左栏滚动条 ——
                sourceScrollBar.mouseClicked(
                    mouseX, mouseY, sourceScroll,
                )?.let { sourceScroll = it; return true }
            } else if (editorTab != GachaTierKind.ITEM) {
                // 文字：仅标签来源 读条。× 删除 / 标签添加。
                if (labelExpanded) {
                    for ((label, r) in labelHits) if (inRect(r, mouseX, mouseY)) {
                        addLabelSource(label); return true
                    }
                } else {
                    // Delete hits are tested before row hits. Where a × rect lies inside its row,
                    // the click deletes instead of selecting.
                    for ((src, r) in sourceDeleteHits) if (inRect(r, mouseX, mouseY)) {
                        deleteSource(src); return true
                    }
                    for ((src, r) in sourceRowHits) if (inRect(r, mouseX, mouseY)) {
                        // Clicking the source that is already selected skips the rebuild.
                        if (src.id != selectedSourceId) {
                            selectSource(src.id)
                            rebuildTierDialogKeepDraft()
                        }
                        return true
                    }
                }
                // —— 左栏滚动条 ——
                sourceScrollBar.mouseClicked(
                    mouseX, mouseY, if (labelExpanded) labelScroll else sourceScroll,
                )?.let { if (labelExpanded) labelScroll = it else sourceScroll = it; return true }
            }

            // 右栏 box 行/item 行：点击整行 = 选中 / 取消（宝可梦=toggleSpecies；物品=单击即选/反选）
            for ((id, rect) in pickerSelRows) {
                if (inRect(rect, mouseX, mouseY)) {
                    when {
                        speciesMode -> toggleSpeciesPick(id)
                        id.startsWith("custom#") -> {
                            // 删除自定义条目：直接从草稿移除。
                            val cp = id.removePrefix("custom#").toIntOrNull()
                                ?.let { customDraftItems().getOrNull(it) }
                            if (cp != null) {
                                draftItems.removeAll { it == cp }
                                lastItemQuery = null
                                playButtonClickSound()
                            }
                        }
                        else -> toggleItemPick(id)
                    }
                    return true
                }
            }
            ScrollBar.shared.mouseClicked(
                mouseX, mouseY, pickerSelScroll,
            )?.let { pickerSelScroll = it; return true }
            // 点在文本框外：清除焦点
            if (!overField) {
                for (b in boxs) b.isFocused = false
                setFocused(null)
            }
            return true
        }

        // 模板：维持默认文本框聚焦逻辑
        if (button == 1) return true
        // 失焦补零：Dmax 字段被清空且未点中时回填 0
        tplDmaxField?.let { if (it.value.isEmpty() && !it.isMouseOver(mouseX, mouseY)) it.value = "0" }
        val boxs = listOf(tplShinyField, tplAlphaField, tplLevelField, tplDmaxField, tplItemMinField, tplItemMaxField).filterNotNull()
        val overField = boxs.any { it.isMouseOver(mouseX, mouseY) }
        super.mouseClicked(mouseX, mouseY, button)
        if (button == 0 && !overField) {
            for (b in boxs) b.isFocused = false
            setFocused(null)
        }
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // The colour picker swallows wheel events so nothing behind it scrolls.
        if (tierColorPickerOpen) return true
        if (dialog == Dialog.TIER) {
            if (picker != Picker.NONE) {
                // Wheel-up (positive amount) lowers the offset, which is clamped at 0 only.
                // toInt() truncates, so a 0.5 step scrolls nothing and -1.0 scrolls one row down.
                pickerScroll = maxOf(pickerScroll - verticalAmount.toInt(), 0)
                return true
            }
            // 左栏（来源区）滚轮 → 滚左栏；右栏（box 选择器）滚轮 → 滚右栏。
            if (inSourceArea(mouseX, mouseY)) {
                // The ITEM tab always scrolls sourceScroll, whatever labelExpanded says.
                if (editorTab == GachaTierKind.ITEM) {
                    sourceScroll = maxOf(sourceScroll - verticalAmount.toInt(), 0)
                } else if (labelExpanded) {
                    labelScroll = maxOf(labelScroll - verticalAmount.toInt(), 0)
                } else {
                    sourceScroll = maxOf(sourceScroll - verticalAmount.toInt(), 0)
                }
                return true
            }
            pickerSelScroll = maxOf(pickerSelScroll - verticalAmount.toInt(), 0)
            return true
        }
        if (dialog == Dialog.TEMPLATE && picker != Picker.NONE) {
            pickerScroll = maxOf(pickerScroll - verticalAmount.toInt(), 0)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    // --- 部件拖动（取色盘 + 滚动条）---

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // 取色盘拖动按住的部分（saturation/value 或 hue）优先吞事件
        if (tierColorPickerOpen) {
            // Dragging only updates the colour after a press on the SV square or the hue bar set
            // the drag mode.
            if (tierPickerDragMode != 0) updateTierPickerFromMouse(mouseX, mouseY)
            return true
        }
        // TIER 页：滚动条拖动
        if (dialog == Dialog.TIER) {
            // The drag goes to the first scroll bar that accepts it: picker, then left column,
            // then right column.
            if (picker != Picker.NONE) {
                ScrollBar.shared.mouseDragged(mouseY, pickerScroll)?.let {
                    pickerScroll = it
                    return true
                }
            }
            sourceScrollBar.mouseDragged(
                mouseY, if (labelExpanded) labelScroll else sourceScroll,
            )?.let { if (labelExpanded) labelScroll = it else sourceScroll = it; return true }
            ScrollBar.shared.mouseDragged(mouseY, pickerSelScroll)?.let {
                pickerSelScroll = it
                return true
            }
        } else if (dialog == Dialog.TEMPLATE && picker != Picker.NONE) {
            ScrollBar.shared.mouseDragged(mouseY, pickerScroll)?.let {
                pickerScroll = it
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

}
