package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
    private var editSpecies: Species? = null

    /** 已选特征/形态组合。 */
    private var editAspects: List<String> = emptyList()

    /** 性别索引。 */
    private var editGender = 0
    private var editAbility = ""
    private var editSize = 0
    private var editIllegal = false
    private var editFreePick = false
    private var editMinIvs = 0 // 0 = 不限, 1..6 = 保底词条数
    private var editIvText: List<String> = listOf("", "", "", "", "", "") // HP/Atk/Def/SpA/SpD/Spe
    private val editIvFields = mutableListOf<EditBox>()
    private var editItemName = ""
    /** 物品搜索框；值由 [setItemSearchText] 同步。 */
    private var editItemSearchField: EditBox? = null
    private var editItemSearchText = ""
    private var editItemSearchSyncing = false
    private var editMoves = ""

    private var optionListKind: String? = null // 当前打开的选项列表 kind；null = 列表关闭
    private var optionListAll: List<OptionItem> = emptyList()
    private var optionListItems: List<OptionItem> = emptyList()
    private var optionListScroll = 0
    private var optionSearchField: EditBox? = null
    private var optionSearchText = ""
    private var moveSourceFilter: String? = null
    private var optionListMultiSelect = false // 多选
    private val optionListButtons = mutableListOf<NineSliceButton>()
    private fun normalizeAspects() {
        if (editAspects.isEmpty()) return
        // Without this guard the feature groups would look empty, and every chosen aspect would be
        // judged a form and could be wiped.
        if (!PointMarketCache.featureAspectsLoaded) return // 特征数据未到齐时别擦掉形态
        val variant = featureGroupsOf(editSpecies).flatMap { it.aspects }.toSet()
        val variantPick = editAspects.filter { it in variant }
        val formChosen = editAspects.filterNot { it in variant }
        val formOk = formChosen.isEmpty() || SpeciesText.selectableForms(editSpecies).any {
            it.aspects.isNotEmpty() && it.aspects.toSet() == formChosen.toSet()
        }
        // Form aspects survive only if they exactly equal the aspect set of one selectable form.
        // Otherwise all of them are dropped, while feature-variant picks are always kept and
        // placed after the form aspects.
        editAspects = (if (formOk) formChosen else emptyList()) + variantPick
    }

    private fun normalizeAbility() {
        if (editFreePick) return
        if (editAbility.isEmpty()) return
        val allowed = legalAbilities().map { it.template.name }
        if (editAbility !in allowed) editAbility = ""
    }

    private fun normalizeMoves() {
        if (editFreePick) return // 自由选技时不校验
        if (!moveTableReady(editSpecies)) return // 技能表未到齐时不校验
        val slots = MoveText.slotIds(editMoves)
        // All slots empty means there is nothing to check.
        if (slots.all { it.isEmpty() }) return
        val allowed = legalMoveIds()
        // Illegal moves are blanked rather than removed, so the remaining moves keep their slot
        // positions.
        val fixed = slots.map { if (it.isNotEmpty() && it !in allowed) "" else it }
        // Re-encode only when some slot actually changed.
        if (fixed != slots) editMoves = MoveText.encode(fixed)
    }

    /** 自由选技开关：关时重校能力/技能，别把旧选择留一个当前合法池里没有的值。 */
    private fun toggleFreePick() {
        editFreePick = !editFreePick
        if (editFreePick) {
            editIllegal = true // 未确认合法→自动按非法挂牌
        } else {
            editIllegal = false // 回合法→自动取消非法标记
            normalizeAbility()
            normalizeMoves()
        }
        refreshEditLabels()
    }

    /** 非法开关：开→关时若处于自由选技，回退到仅合法（等价于取消自由选技）。 */
    private fun toggleIllegal() {
        // Turning illegal off while free pick is on goes through toggleFreePick, which clears both
        // flags and re-checks ability and moves.
        if (editIllegal && editFreePick) {
            toggleFreePick()
            return
        }
        editIllegal = !editIllegal
        refreshEditLabels()
    }

    /** 性别循环；只有一种可选时不变。 */
    private fun cycleGender() {
        val avail = availableGenderIndices()
        if (avail.size <= 1) return
        val cur = avail.indexOf(editGender)
        // A current gender not in the list restarts at the first entry. With avail [0, 2] and
        // editGender 2, cur is 1, so (1+1) % 2 = 0 and the gender becomes 0.
        editGender = avail[(if (cur < 0) 0 else cur + 1) % avail.size]
        refreshEditPreview()
        refreshEditLabels()
    }

    /** 体型循环；0 = 随机，其余对应各档。 */
    private fun cycleSize() {
        // The +1 reserves 0 for random. With 3 size categories, n is 4 and editSize cycles
        // 0,1,2,3,0.
        val n = PokemonSizeCategory.entries.size + 1
        editSize = (editSize + 1) % n
        refreshEditLabels()
    }

    // IV 输入与「保底词条」互斥：填了指定 IV 不抽档；设了保底词条数则锁住 IV 框
    private fun hasIvInput(): Boolean = editIvText.any { it.isNotBlank() }
    private fun ivInputsLocked(): Boolean = editMinIvs > 0
    private fun applyIvInputLock() {
        val locked = ivInputsLocked()
        editIvFields.forEach { f ->
            f.active = !locked
            // Drop focus from a field that just became locked, so it stops receiving typed input.
            if (locked && focused == f) setFocused(null)
        }
    }

    private fun cycleMinIvs() {
        if (hasIvInput()) return // 已填指定 IV，不允许起保底词条
        // Cycles 0..6 and wraps from 6 back to 0 (no minimum).
        editMinIvs = (editMinIvs + 1) % 7
        refreshEditLabels()
    }
    private fun openOptionList(kind: String) {
        if (kind.startsWith("skill")) {
            // Every opening of a skill list starts with no source filter.
            moveSourceFilter = null
            requestSpeciesMoves(editSpecies) // 请求该物种的技能表
        }
        val items = buildOptionItems(kind)
        // These kinds get a leading random entry with an empty id, so their list is never empty.
        val withRandom = if (kind == "nature" || kind == "ability" || kind == "tera") {
            listOf(OptionItem("", Component.translatable("cobblemarket.points.store.value.random").string)) + items
        } else {
            items
        }
        optionListAll = withRandom
        // Carry and item lists are rebuilt from the search text, so an empty starting list is
        // allowed for them.
        if (optionListAll.isEmpty() && kind != "carry" && kind != "item") {
            playFailSound(); return // 无可选项；carry/item 按搜索动态生成
        }
        optionListKind = kind
        optionListMultiSelect = kind == "marks" || kind == "feature"
        optionSearchText = ""
        applyOptionFilter()
        buildOptionSearchField()
        rebuildOptionList()
    }

    private fun closeOptionList() {
        optionSearchField?.let { removeWidget(it) }
        optionSearchField = null
        optionSearchText = ""
        optionListAll = emptyList()
        optionListItems = emptyList()
        optionListKind = null
        optionListButtons.forEach { removeWidget(it) }
        optionListButtons.clear()
        optionListScroll = 0
        ScrollBar.shared.cancel()
        updateEditControlsVisibility()
        refreshEditLabels()
    }

    // —— 列表弹层：搜索过滤（由 searchField 回调驱动） ——

    private fun applyOptionFilter() {
        if (optionListKind == "carry" || optionListKind == "item") {
            optionListAll = if (optionListKind == "item") buildItemCandidates(optionSearchText) else buildCarryItems(optionSearchText) // 按搜索动态生成
            optionListItems = optionListAll
            optionListScroll = 0; return
        }
        val q = optionSearchText.trim()
        // Items with no sources pass any source filter.
        val srcFiltered = if (showMoveFilterRow() && moveSourceFilter != null) optionListAll.filter { it.sources.isEmpty() || moveSourceFilter in it.sources }
        else optionListAll
        optionListItems = if (q.isEmpty()) srcFiltered
        else srcFiltered.filter { !it.isHeader() && it.label.contains(q, ignoreCase = true) }
        optionListScroll = 0
    }

    /** 仅技能槽位弹层显示来源筛选；"自由选技"开时整排隐藏。 */
    private fun showMoveFilterRow(): Boolean = optionListKind?.startsWith("skill") == true && !editFreePick

    private fun moveSourceLabel(src: String?): String {
        val k = "cobblemarket.points.store.movesrc.${src ?: "all"}"
        val s = Component.translatable(k).string
        // An untranslated key comes back unchanged, so the raw source name, or an empty string for
        // "all", is shown instead.
        return if (s == k) (src ?: "") else s
    }

    /** 流式布局筛选胶囊：按 dX 排列，折断后续行；`null` = 全部来源（未受限）。 */
    private fun moveFilterChips(): List<Pair<String?, TooltipPlacement.Rect>> {
        val out = mutableListOf<Pair<String?, TooltipPlacement.Rect>>()
        val dX = editDialogX() + 10
        val maxX = dX + optionListW() // 列表面板内侧右边界
        var x = dX
        var y = editDialogY() + 46
        val h = 14
        for (src in listOf<String?>(null) + SpeciesText.MoveSources.ORDER) {
            val w = font.width(moveSourceLabel(src)) + 10
            // The first chip on a row is never wrapped, even if it is wider than the panel, so no
            // row stays empty.
            if (x > dX && x + w > maxX) { // 不是首个、且塞不下 → 折到下一行
                x = dX; y += 18
            }
            out.add(src to TooltipPlacement.Rect(x, y, w, h))
            x += w + 4
        }
        return out
    }

    /** 筛选条占用高度（不显示时为 0）。 */
    private fun moveFilterRowHeight(): Int {
        if (!showMoveFilterRow()) return 0
        val chips = moveFilterChips()
        // There is always at least the "all" chip, so maxOf never sees an empty list.
        val bottom = chips.maxOf { it.second.y + it.second.h }
        // Height from the band top to the lowest chip bottom plus 6 padding. One row gives 14 + 6
        // = 20; two rows give 18 + 14 + 6 = 38.
        return bottom - (editDialogY() + 46) + 6
    }

    private fun moveFilterBand(): TooltipPlacement.Rect =
        TooltipPlacement.Rect(editDialogX() + 10, editDialogY() + 46, optionListW(), moveFilterRowHeight())

    private fun clickMoveFilterChip(mouseX: Double, mouseY: Double): Boolean {
        if (!showMoveFilterRow()) return false
        val (src, _) = moveFilterChips().firstOrNull { it.second.contains(mouseX.toInt(), mouseY.toInt()) } ?: return false
        playButtonClickSound()
        moveSourceFilter = src
        applyOptionFilter()
        rebuildOptionList()
        return true
    }

    private fun buildOptionSearchField() {
        if (optionListKind == "item") return // item 列表不建搜索框
        val dX = editDialogX() + 10
        val w = optionListW()
        val f = EditBox(font, dX, editDialogY() + 28, w, 16, Component.literal(""))
        f.setHint(Component.translatable("cobblemarket.gui.search"))
        f.setMaxLength(48)
        f.setResponder { optionSearchText = it; applyOptionFilter(); rebuildOptionList() }
        f.value = optionSearchText
        optionSearchField = f
        addWidget(f)
        addRenderableWidget(f)
    }

    /**
     * 找物品「拾取」：从主手物品取 id、名称和完整组件写入编辑槽。
     * 空手时播放失败音效。
     */
    private fun pickHeldItemAsShopEntry() {
        val mc = minecraft ?: return
        val player = mc.player ?: return
        val stack = player.mainHandItem
        if (stack.isEmpty) {
            playFailSound(); return
        }
        val access = mc.level?.registryAccess() ?: return
        setEditItem(
            BuiltInRegistries.ITEM.getKey(stack.item).toString(),
            stack.hoverName.string,
            ItemRuleComponents.extractFullSpec(stack, access),
        )
        setItemSearchText(editItemName)
        closeOptionList()
    }

    private fun setItemSearchText(text: String) {
        editItemSearchText = text
        val f = editItemSearchField ?: return
        // Writing the same text again is skipped.
        if (f.value == text) return
        // The flag is up only while the field is written from code, so that change can be told
        // apart from user typing.
        editItemSearchSyncing = true
        f.value = text
        editItemSearchSyncing = false
    }
}
