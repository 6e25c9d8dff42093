package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.GachaTierCache
import com.braronix.cobblemarket.client.ItemSearchIndex
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaItemTemplate
import com.braronix.cobblemarket.currency.GachaSource
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTier
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.Locale
import java.util.UUID

class GachaTierAdminScreen : Screen {
    private val shopId: String
    private var editTierId: String? = null

    // ===== 卡池草稿 =====
    private var draftName: String
    private var draftWeight: String
    private var draftShiny: String
    private var draftAnnounce: Boolean = false
    private var draftTierColor: Int
    // alpha 百分比草稿 (0~100).
    private var draftAlphaPct: String
    private var editorTab: GachaTierKind
    private val draftSpecies: MutableList<GachaSpeciesPick>
    private val draftItems: MutableList<GachaItemPick>
    private val draftSources: MutableList<GachaSource>
    private var selectedSourceId: String? = null
    private var labelExpanded: Boolean = false
    private var labelScroll: Int = 0
    private val labelSpeciesIdsCache: HashMap<String, Set<String>>
    private val labelSpeciesListCache: HashMap<String, List<Species>>

    private var nameField: EditBox? = null
    private var weightField: EditBox? = null

    private var pickerSelField: EditBox? = null
    private var pickerSelQuery: String
    private var pickerSelScroll: Int = 0
    private var filteredSpecies: List<Species>
    private var lastSpeciesQuery: String? = null
    private var allItemsCache: List<Pair<String, Component>>? = null
    private var allItemsLang: String? = null
    private var lastItemQuery: String? = null

    // ===================== 弹窗: 池子编辑 =====================

    /**
     * 保存池子. 必名. 池型由奖池内容自动判定 (见函数内说明).
     */

    private fun saveTier() {
        val name = (nameField?.value ?: draftName).trim()
        if (name.isEmpty()) { fail("cobblemarket.gacha.admin.need_name"); return }
        // An empty or non-numeric weight falls back to 1, then is clamped to 0..100000.
        val weight = (weightField?.value ?: draftWeight).trim().toIntOrNull() ?: 1
        // 闪光百分比草稿转 Float (0~100), 下面 clamp 后 /100 转 0~1 概率.
        val shinyPct = draftShiny.trim().toFloatOrNull() ?: 0f
        // alpha 百分比草稿同理, 空或非法 = 0.
        val alphaPctRaw = draftAlphaPct.trim().toFloatOrNull() ?: 0f
        // Editing reuses the tier's id so the save overwrites it; a new tier gets a fresh UUID.
        val id = editTierId ?: UUID.randomUUID().toString()
        // 池型由奖池内容自动判定, 无需手动切换:
        //   - 宝可梦+物品 = BOTH (混合)
        //   - 只有物品 = ITEM (纯物品池)
        //   - 其余 = POKEMON (纯宝可梦池)
        val derivedKind = when {
            draftSpecies.isNotEmpty() && draftItems.isNotEmpty() -> GachaTierKind.BOTH
            draftItems.isNotEmpty() -> GachaTierKind.ITEM
            else -> GachaTierKind.POKEMON
        }
        val tier = GachaTier(
            id, name, derivedKind,
            weight.coerceIn(0, 100_000),
            (shinyPct.coerceIn(0f, 100f) / 100f),
            draftSpecies.toList(), emptyList(), draftItems.toList(),
            buildTemplateDraft(),
            draftSources.toList(),
            alphaPctRaw.coerceIn(0f, 100f) / 100f,
            buildItemTemplateDraft(),
            draftAnnounce,
            // 只保留 RGB 低 24 位, 清掉 alpha 位.
            draftTierColor and 0xFFFFFF,
        )
        // Editing keeps the tier's position by replacing the entry with the same id. A new UUID
        // matches nothing, so the next line appends it at the end.
        val newList = GachaTierCache.tiers.map { if (it.id == tier.id) tier else it }
        val final = if (newList.any { it.id == tier.id }) newList else newList + tier
        GachaTierCache.save(shopId, final, GachaTierCache.bans)
        closeDialog()
    }

    private fun deleteTier() {
        // Does nothing for a tier that was never saved, because it has no id yet.
        val id = editTierId ?: return
        val final = GachaTierCache.tiers.filterNot { it.id == id }
        GachaTierCache.save(shopId, final, GachaTierCache.bans)
        closeDialog()
    }

    // ===== 卡池草稿小工具 =====
    private fun selectedSource(): GachaSource? = selectedSourceId?.let { sid -> draftSources.firstOrNull { it.id == sid } }

    /** 某标签下全部种族 ID (按标签缓存). */
    private fun labelSpeciesIds(label: String): Set<String> =
        labelSpeciesIdsCache.getOrPut(label) { getAllSpeciesSorted().filter { label in it.labels }.map { it.resourceIdentifier.toString() }.toSet() }

    /** 某标签下的种族, 保持 getAllSpeciesSorted 的顺序 (按标签缓存). */
    private fun labelSpeciesSorted(label: String): List<Species> =
        labelSpeciesListCache.getOrPut(label) { getAllSpeciesSorted().filter { label in it.labels } }

    /** 某条目在卡池中的种族数 (标签条目 = 草稿里属于该标签的种族数; "全部种族" 条目 = 草稿种族总数). */
    private fun sourceCount(src: GachaSource): Int {
        if (src.label.isEmpty()) return draftSpecies.size
        val ids = labelSpeciesIds(src.label)
        return draftSpecies.count { it.species in ids }
    }

    /** 确保有一条 "全部种族" 条目 (label 空) 并选中它; 已有则沿用. 物品池直接返回. */
    private fun ensureAllSpeciesSource() {
        if (editorTab == GachaTierKind.ITEM) return
        val all = draftSources.firstOrNull { it.label.isEmpty() } ?: GachaSource("all_species").also { draftSources.add(it) }
        selectSource(all.id)
        labelExpanded = false
        rebuildTierDialogKeepDraft()
    }

    /** 开/收标签展开层; 展开时请求标签并重置滚动. 物品池不响应. */
    private fun toggleLabelExpanded() {
        if (editorTab == GachaTierKind.ITEM) return
        labelExpanded = !labelExpanded
        if (labelExpanded) { GachaTierCache.requestLabels(); labelScroll = 0 }
        rebuildTierDialogKeepDraft()
    }

    /** 切换选中条目并清空筛选. id 已选中则不动. */
    private fun selectSource(id: String) {
        if (selectedSourceId == id) return
        com.braronix.cobblemarket.client.playButtonClickSound()
        selectedSourceId = id
        pickerSelQuery = ""; pickerSelScroll = 0
        // Nulling the last queries forces the next filter refresh even when the new query is again
        // "", since the scope has changed.
        lastSpeciesQuery = null; lastItemQuery = null
        pickerSelField?.value = ""
    }

    /** 展开层点某标签: 加为条目 (已有则沿用) + 选中 + 清筛选. 物品池早退; 条目上限 32. */
    private fun addLabelSource(label: String) {
        if (editorTab == GachaTierKind.ITEM) return
        // The id comes from the label, so clicking the same label again reuses its entry.
        val id = "label_$label"
        var src = draftSources.firstOrNull { it.id == id }
        if (src == null) {
            // The 32-entry limit applies only when adding a new entry; reselecting an existing one
            // always works.
            if (draftSources.size >= 32) { failThrottled(); return }
            src = GachaSource(id, label).also { draftSources.add(it) }
        }
        com.braronix.cobblemarket.client.playButtonClickSound()
        selectedSourceId = src.id
        labelExpanded = false
        pickerSelQuery = ""; pickerSelScroll = 0
        lastSpeciesQuery = null; lastItemQuery = null
        pickerSelField?.value = ""
        rebuildTierDialogKeepDraft()
    }

    /** 删除条目: "全部种族" (label 空) 清空草稿种族; 标签条目只删该标签下的种族. 删的是当前条目时改选第一条. */
    private fun deleteSource(src: GachaSource) {
        com.braronix.cobblemarket.client.playButtonClickSound()
        if (src.label.isEmpty()) {
            // The "全部种族" entry owns every draft species, so deleting it also empties species that
            // label entries counted.
            draftSpecies.clear()
        } else {
            val ids = labelSpeciesIds(src.label)
            draftSpecies.removeAll { it.species in ids }
        }
        draftSources.removeAll { it.id == src.id }
        // Also resets the cached queries, because the filter scope follows the selected entry.
        if (selectedSourceId == src.id) { selectedSourceId = draftSources.firstOrNull()?.id; lastSpeciesQuery = null; lastItemQuery = null }
        rebuildTierDialogKeepDraft()
    }

    /** 宝可梦池种族筛选: 宝可梦名 / ndex (可带 `#`, 前缀匹配); 作用域 = 当前条目的种族集. */
    private fun refreshSpeciesFilter() {
        val raw = pickerSelQuery.trim()
        // Skips recomputing when the query is unchanged. Anything that changes the scope (selected
        // entry) must reset lastSpeciesQuery to null, or the old result stays.
        if (raw == lastSpeciesQuery) return
        lastSpeciesQuery = raw
        val src = selectedSource()
        val scope: List<Species> = when {
            // With no selected entry the list is empty, not the full species list.
            src == null -> emptyList()
            src.label.isEmpty() -> getAllSpeciesSorted() // "全部种族" 条目 = 全部种族
            else -> labelSpeciesSorted(src.label)
        }
        if (raw.isEmpty()) { filteredSpecies = scope; return }
        // 名字 / 资源路径 / 译名子串匹配, 或图鉴号前缀匹配.
        val q = raw.lowercase(Locale.ROOT)
        // "#25" gives ndexQ "25", which matches 25 and 250–259 by prefix. The "#" stays in q, so
        // name matching rarely hits.
        val ndexQ = raw.removePrefix("#").trim()
        filteredSpecies = scope.filter { sp ->
            sp.name.lowercase(Locale.ROOT).contains(q) ||
            sp.resourceIdentifier.path.contains(q) ||
            sp.translatedName.string.lowercase(Locale.ROOT).contains(q) ||
            (sp.nationalPokedexNumber > 0 && ndexQ.isNotEmpty() && sp.nationalPokedexNumber.toString().startsWith(ndexQ))
        }
    }

    /** 物品池: 全物品列表 (每个物品一条). 按 languageCode 缓存, 换语言自动重建. */
    private fun allItemsList(): List<Pair<String, Component>> {
        val lang = net.minecraft.client.Minecraft.getInstance().options.languageCode
        // Rebuilt only when the client language changes, so item names stay in the current
        // language.
        allItemsCache?.let { if (allItemsLang == lang) return it }
        allItemsLang = lang
        val list = ItemSearchIndex.allItemIds().map { id -> id to itemLine(id) }
        allItemsCache = list
        return list
    }

}
