package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.util.FeatureCandidates
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    // 管理界面：编辑对话框（点缀状态）
    private var editSpeciesField: EditBox? = null
    private var editPriceField: EditBox? = null
    private var editStockField: EditBox? = null
    private var editCooldownField: EditBox? = null
    private var editSpeciesClear: NineSliceButton? = null
    private var editSnapshotButton: NineSliceButton? = null
    private var editGatedInfoButton: NineSliceButton? = null
    private var editIllegalButton: NineSliceButton? = null
    private var editFreePickButton: NineSliceButton? = null
    // 快照子对话框是否打开（打开时父编辑控件隐藏）
    private var snapshotDialog: Boolean = false
    private var snapshotNameField: EditBox? = null
    private val snapshotButtons = mutableListOf<NineSliceButton>()
    private var editConfirmButton: NineSliceButton? = null
    private var editCancelButton: NineSliceButton? = null
    private var editRemoveButton: NineSliceButton? = null

    // 管理界面：点缀外观编辑
    private var editSpecies: com.cobblemon.mod.common.pokemon.Species? = null
    private var editAspects: List<String> = emptyList()          // 所选外观 key 列表（形态/特征）
    private var editAlpha: Boolean = false                       // 头目/首领（alpha）开关
    private var editMarks: List<String> = emptyList()            // 印记列表
    // 物品搜索框与持有物按钮
    private var editItemSearchField: EditBox? = null
    private var editItemHeldButton: NineSliceButton? = null
    // 选项列表（子对话框）
    private var optionListKind: String? = null   // "feature"（外观组+形态） | "mark" | null
    private var optionSearchField: EditBox? = null
    private var optionListMultiSelect: Boolean = true
    private val optionListButtons = mutableListOf<NineSliceButton>()

    private var optionClearButton: NineSliceButton? = null
    private var editWidgetBase: Int = 0  // 编辑控件在 children() 的起始索引
    private val editButtons: MutableMap<String, NineSliceButton> = HashMap()  // 编辑卡按钮，按行 key 索引
    private val modelAspectCache: MutableMap<String, Set<String>?> = HashMap()

    private fun editDialogCovered(): Boolean = optionListKind != null || snapshotDialog
    private fun updateEditControlsVisibility() {
        // 覆盖层（列表/快照）打开时，编辑区提供的 EditBox/按钮整体隐藏
        val covered = editDialogCovered()
        editSpeciesField?.visible = !covered
        editPriceField?.visible = !covered
        editStockField?.visible = !covered
        editCooldownField?.visible = !covered
        for ((field, key) in scrollableFields()) {
            field?.visible = !covered && editRowVisible(editRowOf(key))
        }
        editConfirmButton?.visible = !covered
        editCancelButton?.visible = !covered
        editRemoveButton?.visible = !covered
        editSnapshotButton?.visible = !covered
        editGatedInfoButton?.visible = !covered
        editIllegalButton?.visible = !covered
        editFreePickButton?.visible = !covered
        editSpeciesClear?.visible = !covered
        for ((key, btn) in editButtons) btn.visible = !covered && editRowVisible(editRowOf(key))
        optionSearchField?.visible = optionListKind != null
        // These two stay visible even while covered, and are also listed in `own` so the sweep
        // below leaves them alone.
        editItemSearchField?.visible = true; editItemHeldButton?.visible = true
        updateEditSpeciesArrows()
        if (covered) {
            // 隐藏编辑控件中除覆盖层自身控件以外的全部控件
            val own = buildSet {
                optionSearchField?.let { add(it) }; editItemSearchField?.let { add(it) }
                editItemHeldButton?.let { add(it) }
                addAll(optionListButtons); snapshotNameField?.let { add(it) }
                addAll(snapshotButtons)
            }
            // Hides every widget from editWidgetBase onward except the overlay's own, so
            // editWidgetBase must mark where the edit widgets begin in children(). Widgets added
            // later stay visible only if they are in `own`.
            for (w in children().drop(editWidgetBase)
                .filterIsInstance<AbstractWidget>()
                .filter { it !in own }) w.visible = false
        }
    }

    // 选项列表子对话框底部按钮：多选时为清空/返回，否则仅返回
    private fun rebuildOptionList() {
        // Old buttons are removed first, so repeated rebuilds never stack duplicate widgets.
        optionListButtons.forEach { removeWidget(it) }
        optionListButtons.clear(); optionClearButton = null
        val listOpen = optionListKind != null
        // Runs before the early return so that closing the list shows the edit controls again.
        updateEditControlsVisibility()
        if (!listOpen) return
        // The bottom button row is 18 high and sits 10px above the dialog's lower edge.
        val cy = editDialogY() + editDialogHeight() - 18 - 10
        val w = 80
        if (optionListMultiSelect) {
            // 168 = two 80-wide buttons plus an 8px gap, centred in the dialog.
            val total = 168; val l = editDialogX() + (editDialogW() - total) / 2
            val clear = NineSliceButton(l, cy, w, 18,
                Component.translatable("cobblemarket.points.store.clear"),
                { clearOptionSelection() }).also { optionClearButton = it }
            // Must come after `also` has set optionClearButton.
            refreshOptionClearButton()
            optionListButtons += clear; addRenderableWidget(clear)
            val back = NineSliceButton(l + w + 8, cy, w, 18,
                Component.translatable("cobblemarket.gui.back"), { closeOptionList() })
            optionListButtons += back; addRenderableWidget(back)
        } else {
            val l = editDialogX() + (editDialogW() - w) / 2
            val back = NineSliceButton(l, cy, w, 18,
                Component.translatable("cobblemarket.gui.back"), { closeOptionList() })
            optionListButtons += back; addRenderableWidget(back)
        }
    }

    private fun clearOptionSelection() {
        if (optionListKind == "feature") {
            // Only aspects that belong to this species' feature groups are dropped; any other
            // selected aspects are kept.
            val formAspects = featureGroupsOf(editSpecies).flatMap { g -> g.aspects }.toSet()
            editAspects = editAspects.filterNot { it in formAspects }
            refreshEditPreview()
            refreshEditLabels()
        } else {
            editMarks = emptyList()
            refreshEditLabels()
        }
        refreshOptionClearButton()
    }

    // 列表区域几何（弹出层内）：宽度 = editPreviewX − editDialogX − 两侧边距，限制在 [0, 对话框内宽]
    private fun optionListTop() = 48 + moveFilterRowHeight()
    /**
     * Rows are 20px apart with a floor of 1. For example, height 200 and top 60 gives (200 − 60 −
     * 36) / 20 = 5 rows.
     */
    private fun optionListRows() = ((editDialogHeight() - optionListTop() - 36) / 20).coerceAtLeast(1)
    private fun optionListW(): Int {
        // 上限 = 避开右侧预览列（editPreviewX）
        val full = editDialogW() - 20
        // Clamped so the width is never negative and never wider than the dialog interior.
        return (editPreviewX() - editDialogX() - 20).coerceIn(0, full)
    }
    /**
     * Each row is 18 high on a 20 pitch, which leaves a 2px gap.
     */
    private fun optionRowRect(i: Int) =
        TooltipPlacement.Rect(editDialogX() + 10, editDialogY() + optionListTop() + i * 20, optionListW(), 18)

    private fun isOptionSelected(item: OptionItem): Boolean = when (optionListKind) {
        "feature" -> if (item.value.isEmpty()) {
            val keys = featureGroupsOf(editSpecies).firstOrNull { it.key == item.groupKey }?.aspects ?: emptyList()
            keys.isEmpty() || keys.none { it in editAspects }   // 默认项 = 该组外观均未选中
        } else item.value in editAspects
        else -> if (optionListMultiSelect) {
            // The alpha mark is stored in the editAlpha flag, not in editMarks.
            if (item.value == "cobblemon:mark_alpha") editAlpha else item.value in editMarks
        } else item.value == currentOptionValue()
    }

    private fun featureGroupsOf(species: com.cobblemon.mod.common.pokemon.Species?): List<FeatureCandidates> =
        PointMarketCache.featureAspects[species?.resourceIdentifier?.toString()] ?: emptyList()

    private fun modelAspectsOf(species: com.cobblemon.mod.common.pokemon.Species?): Set<String>? {
        val id = species?.resourceIdentifier ?: return null
        val key = id.toString()
        // Null results are cached too, so a key check is needed to tell a cached null from a
        // missing entry.
        if (key in modelAspectCache) return modelAspectCache[key]
        // Any failure while reading model variations, and an empty aspect set, both become null.
        val aspects = runCatching {
            val resolver = VaryingModelRepository.variations[id]
            resolver?.variations?.flatMap { it.aspects }?.toSet()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        modelAspectCache[key] = aspects
        return aspects
    }

    private fun featureButtonLabel(): String {
        val formKeys = SpeciesText.selectableForms(editSpecies).flatMap { it.aspects }.toSet()
        // Form aspects are left out of the label.
        val groupKeys = featureGroupsOf(editSpecies).flatMap { g -> g.aspects.filter { it in editAspects && it !in formKeys } }
        return groupKeys.joinToString("/") { k ->
            val names = PointMarketCache.featureAspects.values.flatMap { it }
                .firstOrNull { k in it.aspects }?.names
            // Uses the first name of whichever group holds the key, across all species, and falls
            // back to the raw key.
            names?.values?.firstOrNull() ?: k
        }.ifEmpty { Component.translatable("cobblemarket.points.store.value.default").string }
    }

}
