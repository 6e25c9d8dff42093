package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.ItemSearchIndex
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.market.ItemRuleComponents
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component

/**
 * 卡池管理界面 (物品卡池与精灵卡池共用一个 UI)
 *
 * - [editorTab] = [GachaTierKind.ITEM] (物品卡池) 或精灵卡池
 * - 两个 tab 各有一份 draft (草稿 list).
 */
class GachaTierAdminScreen(
    private val parent: Screen,
    private var editorTab: GachaTierKind,
) : Screen(titleFor(editorTab)) {

    private enum class Picker { NONE, ASPECT, BALL }

    private val draftSpecies: MutableList<GachaSpeciesPick> = mutableListOf()
    private val draftItems: MutableList<GachaItemPick> = mutableListOf()

    /** 物品 tab: 当前选中的分类组索引; -2 = 自定义虚拟组. */
    private var selectedItemGroup = 0
    private var pickerAspectIndex = 0
    /** 全选模式: true 表示上次"全选"因 4096 上限未选完, 再点一次 = 全不选. */
    private var lastSelectAllCapped = false
    /** 选取列的搜索框文本. */
    private var pickerSelQuery = ""

    private var filteredSpecies: List<Species> = emptyList()

    /** 缓存: (query) → 过滤后的物品 id 列表 (+ 显示名). */
    private var filteredItems: List<Pair<String, Component>> = emptyList()
    private var lastItemQuery: String? = null

    private fun refreshItemFilter() {
        val q = pickerSelQuery.trim()
        // Results are cached per query only, so anything that changes the base list must reset
        // lastItemQuery first.
        if (q == lastItemQuery) return
        lastItemQuery = q
        val base = itemGroupBase()
        filteredItems = if (q.isEmpty()) base else {
            val keep = ItemSearchIndex.itemIdsMatchingStrict(q).toHashSet()
            base.filter { (id, _) -> id in keep }
        }
    }

    /** 当前物品分组的基础列表 (-2 = 自定义虚拟组, 其它负数 = 全部物品); 按 id 的搜索过滤交给 [refreshItemFilter]. */
    private fun itemGroupBase(): List<Pair<String, Component>> {
        if (selectedItemGroup == -2) {
            // 自定义虚拟组: draft list, id = "custom#idx", 按显示名筛选.
            val q = pickerSelQuery.trim()
            return customDraftItems().mapIndexedNotNull { i, pick ->
                val name = specStack(pick.item)?.hoverName ?: Component.literal(pick.item.itemId)
                if (q.isNotEmpty() && !name.string.contains(q, ignoreCase = true)) null
                else "custom#$i" to name
            }
        }
        if (selectedItemGroup < 0) return allItemsList()
        val g = ItemSearchIndex.itemGroups().getOrNull(selectedItemGroup) ?: return allItemsList()
        // id → 展示行的映射; 过滤不在这里（交给 refreshItemFilter 查索引）.
        return g.itemIds.map { it to itemLine(it) }
    }

    private fun toggleSpeciesPick(id: String) {
        if (draftSpecies.any { it.species == id }) {
            draftSpecies.removeAll { it.species == id }
            playButtonClickSound(); return
        }
        if (draftSpecies.size >= 4096) {
            failThrottled(); return
        }
        draftSpecies += GachaSpeciesPick(id)
        playButtonClickSound()
    }

    private fun toggleItemPick(id: String) {
        // Only plain entries (no components) match here, so a held-item entry with the same id is
        // never removed by this toggle; clicking adds a separate plain entry next to it.
        val idx = draftItems.indexOfFirst { it.item.itemId == id && it.item.componentsSpec == null }
        if (idx >= 0) {
            draftItems.removeAt(idx)
            playButtonClickSound(); return
        }
        if (draftItems.size >= 4096) {
            failThrottled(); return
        }
        draftItems += GachaItemPick(ShopItemSpec(id))
        playButtonClickSound()
    }

    /** 物品 tab: 把主手物品的完整 [ShopItemSpec] 加入抽取池. 与现有列表重复不加. */
    private fun pickHeldItemForPool() {
        val player = minecraft?.player ?: return
        val stack = player.mainHandItem
        if (stack.isEmpty) { playFailSound(); return }
        val reg = minecraft?.level?.registryAccess() ?: return
        val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
        val spec = ShopItemSpec(id, ItemRuleComponents.extractFullSpec(stack, reg))
        // A duplicate means the same id and the same components spec; the same item with other
        // components is allowed.
        if (draftItems.any { it.item.itemId == spec.itemId && it.item.componentsSpec == spec.componentsSpec }) {
            playFailSound(); return
        }
        if (draftItems.size >= 4096) { failThrottled(); return }
        draftItems += GachaItemPick(spec)
        // The custom group is built from draftItems, so the cached filter must be rebuilt even
        // though the query text is unchanged.
        lastItemQuery = null  // 失效过滤缓存 (draft-backed 虚拟组)
        playButtonClickSound()
    }

    /** 物品/精灵 tab 共用: 全选/取消; 上次全选触顶时再点为取消. */
    private fun toggleVisibleSelection() {
        val allChecked = isAllVisiblePicked()
        // After a capped select-all the items are not all checked, so the flag turns the next
        // click into a deselect instead of another failing add.
        val removeMode = allChecked || lastSelectAllCapped
        if (editorTab == GachaTierKind.ITEM) {
            if (removeMode) {
                lastSelectAllCapped = false
                // 自定义虚拟组整组取消.
                if (selectedItemGroup == -2) {
                    // Clears every component-bearing entry, not just those matching the current
                    // search, since the custom group is built from exactly those entries.
                    draftItems.removeAll { it.item.componentsSpec != null }
                    return
                }
                val keep = filteredItems.mapTo(HashSet<String>()) { it.first }
                draftItems.removeAll { it.item.itemId in keep && it.item.componentsSpec == null }
                return
            }
            var capped = false
            for ((id, _) in filteredItems) {
                if (id.startsWith("custom#")) continue // 自定义虚拟组不全选
                if (draftItems.any { it.item.itemId == id && it.item.componentsSpec == null }) continue
                // The cap is checked before each add, so a select-all can stop part way; the flag
                // records that for the next click.
                if (draftItems.size >= 4096) { capped = true; failThrottled(); break }
                draftItems += GachaItemPick(ShopItemSpec(id))
            }
            lastSelectAllCapped = capped
        } else {
            if (removeMode) {
                lastSelectAllCapped = false
                val keep = filteredSpecies.mapTo(HashSet<String>()) { it.resourceIdentifier.toString() }
                draftSpecies.removeAll { it.species in keep }
                return
            }
            var capped = false
            for (s in filteredSpecies) {
                val id = s.resourceIdentifier.toString()
                if (draftSpecies.any { it.species == id }) continue
                if (draftSpecies.size >= 4096) { capped = true; failThrottled(); break }
                draftSpecies += GachaSpeciesPick(id)
            }
            lastSelectAllCapped = capped
        }
    }

    /** 当前可见项是否已全部选中 (自定义虚拟组的项视为已选). */
    private fun isAllVisiblePicked(): Boolean {
        if (editorTab == GachaTierKind.ITEM) {
            // An empty visible list is never "all picked", so the toggle takes the add path, which
            // adds nothing.
            if (filteredItems.isEmpty()) return false
            val picked = draftItems.filter { it.item.componentsSpec == null }.mapTo(HashSet<String>()) { it.item.itemId }
            // Custom rows count as picked because select-all skips them and would otherwise never
            // see the group as fully selected.
            return filteredItems.all { it.first.startsWith("custom#") || it.first in picked }
        } else {
            val cand = filteredSpecies
            if (cand.isEmpty()) return false
            val picked = draftSpecies.mapTo(HashSet<String>()) { it.species }
            return cand.all { it.resourceIdentifier.toString() in picked }
        }
    }

    // ===== Aspect picker =====

    private fun openAspectPickerFor(id: String) {
        // Stored as a position in draftSpecies, so it stays valid only while that list is
        // unchanged.
        val idx = draftSpecies.indexOfFirst { it.species == id }
        if (idx < 0) return
        playButtonClickSound()
        pickerAspectIndex = idx
        setPicker(Picker.ASPECT)
    }

    // ===== Helpers =====

    private var lastTooManyAt = 0L
    private fun failThrottled() {
        val now = System.currentTimeMillis()
        // Shows the limit message at most once every 2 seconds while a loop keeps hitting the cap;
        // the first call always shows it because lastTooManyAt starts at 0.
        if (now - lastTooManyAt > 2_000L) {
            lastTooManyAt = now
            fail("cobblemarket.gacha.admin.too_many")
        }
    }

    // ===== Template picker =====

    /** 模板选择弹窗的可见行数 (至少 3 行). */
    private fun templatePickerRows(): Int {
        // Example: a dialog 200 high gives (200 - 20) / 20 = 9 rows; a 60-high dialog gives 2,
        // raised to 3.
        return ((dialogRect()[3] - 10 - 10) / 20).coerceAtLeast(3)
    }

    private fun tplPickerGeom(): IntArray {
        val visRows = templatePickerRows()
        // At least one row, so an empty list still gets a 30-pixel-high popup.
        val n = minOf(pickerCandidates().size, visRows).coerceAtLeast(1)
        val w = tplColW() * 2 + 9
        val h = n * 20 + 10
        // Centers the popup inside the dialog rectangle.
        val d = dialogRect(); val px = d[0] + (d[2] - w) / 2; val py = d[1] + (d[3] - h) / 2
        return intArrayOf(px, py, w, h)
    }

}
