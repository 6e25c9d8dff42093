package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.GachaTierCache
import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaItemTemplate
import com.braronix.cobblemarket.currency.GachaSource
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.currency.effectiveKind
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class GachaTierAdminScreen : Screen(Component.translatable("cobblemarket.gacha.admin.title")) {

    private enum class Dialog { NONE, TIER, TEMPLATE }

    private var dialog = Dialog.NONE
    private var editTierId: String? = null      // null = new tier
    private lateinit var draftName: String
    private lateinit var draftWeight: String
    private lateinit var draftShiny: String     // 闪光概率（%）
    private var draftAnnounce = false           // 抽到本档播报全服
    private var draftTierColor = 0              // 档位主题色 RGB
    private lateinit var draftAlphaPct: String  // Alpha 概率（%）
    private lateinit var editorTab: GachaTierKind
    private val draftSpecies = mutableListOf<GachaSpeciesPick>()
    private val draftItems = mutableListOf<GachaItemPick>()
    private val draftSources = mutableListOf<GachaSource>()
    private var selectedSourceId: String? = null
    private var sourceScroll = 0
    private var labelExpanded = false
    private var labelScroll = 0
    private val sourceScrollBar = ScrollBar()
    private var selectedItemGroup = 0
    private var tplLevel = ""
    private var tplMinIvs = ""
    private var tplBall = ""
    private var tplSize = 0
    private var tplTradeable = true
    private var tplDmax = ""
    private var tplBackup: ShopPokemonSpec? = null
    private var tplShinyField: EditBox? = null
    private var tplShinyButton: NineSliceButton? = null
    private var tplLevelField: EditBox? = null
    private var tplBallButton: NineSliceButton? = null
    private var tplSizeButton: NineSliceButton? = null
    private var tplDmaxField: EditBox? = null
    private var tplTradeableButton: NineSliceButton? = null
    private var tplMinIvsButton: NineSliceButton? = null
    private var tplAlphaButton: NineSliceButton? = null
    private var tplAlphaField: EditBox? = null
    private var tplShinyBackup = ""
    private var tplAlphaBackup = ""
    private var tplItemMin = ""
    private var tplItemMax = ""
    private var tplItemMinBackup = ""
    private var tplItemMaxBackup = ""
    private var tplItemMinField: EditBox? = null
    private var tplItemMaxField: EditBox? = null
    private var tplSaveButton: NineSliceButton? = null
    private var tplCancelButton: NineSliceButton? = null
    private var tplCloseButton: NineSliceButton? = null
    private var pickerSelQuery = ""
    private var pickerSelScroll = 0
    private var lastSpeciesQuery: String? = null
    private var lastItemQuery: String? = null

    private enum class Picker { NONE, ASPECT, BALL }

    private fun openTierDialog(tierId: String?) {
        editTierId = tierId; setPicker(Picker.NONE); closeTierColorPicker()
        ScrollBar.shared.cancel(); sourceScrollBar.cancel()
        draftSpecies.clear(); draftSources.clear(); draftItems.clear(); pickerSelQuery = ""; pickerSelScroll = 0
        lastSpeciesQuery = null; lastItemQuery = null; sourceScroll = 0; labelExpanded = false; labelScroll = 0; selectedItemGroup = -1
        val t = tierId?.let { id -> GachaTierCache.tiers.firstOrNull { it.id == id } }
        if (t != null) {
            draftName = t.name; draftWeight = t.weight.toString()
            // Chances are stored as fractions and edited as percents, so 0.05 shows as 5. Zero
            // shows as a blank field.
            draftShiny = if (t.shinyChance > 0f) formatChance(t.shinyChance * 100f) else ""
            draftAlphaPct = if (t.alphaChance > 0f) formatChance(t.alphaChance * 100f) else ""
            draftAnnounce = t.announce
            // Keeps only the RGB bits and drops any alpha byte.
            draftTierColor = t.color and 0xFFFFFF
            // Every kind except ITEM opens on the Pokémon tab.
            editorTab = if (t.effectiveKind() == GachaTierKind.ITEM) GachaTierKind.ITEM else GachaTierKind.POKEMON
            draftSpecies.addAll(t.speciesPicks)
            draftSources.addAll(t.sources)
            draftItems.addAll(t.items)
            val tpl = t.itemTemplate
            // A stored 1..1 template loads as blank fields, since it matches the single-item
            // default.
            val explicitItemCount = tpl != null && (tpl.minCount > 1 || tpl.maxCount > 1)
            tplItemMin = if (explicitItemCount) tpl!!.minCount.toString() else ""
            tplItemMax = if (explicitItemCount) tpl!!.maxCount.toString() else ""
        } else {
            draftName = ""; draftWeight = "1"; draftShiny = ""; draftAlphaPct = ""; draftAnnounce = false; draftTierColor = 0; editorTab = GachaTierKind.POKEMON; tplItemMin = ""; tplItemMax = ""
        }
        // There is always at least one source, so selectedSourceId is non-null after this line.
        if (draftSources.isEmpty()) draftSources.add(GachaSource("all_species"))
        selectedSourceId = draftSources.firstOrNull()?.id
        loadTemplateDraft(t?.template)
        dialog = Dialog.TIER
        buildTierDialog()
    }

    private fun loadTemplateDraft(t: ShopPokemonSpec?) {
        tplLevel = t?.level?.toString() ?: ""; tplMinIvs = t?.let { if (it.minPerfectIvs > 0) it.minPerfectIvs.toString() else "" } ?: ""; tplBall = t?.ball ?: ""
        tplSize = sizeIndexOf(t?.scale); tplTradeable = t?.tradeable ?: true; tplDmax = (t?.dmaxLevel ?: 0).toString()
    }

    private fun buildItemTemplateDraft(): GachaItemTemplate? {
        val minRaw = tplItemMin.trim().toIntOrNull()
        val maxRaw = tplItemMax.trim().toIntOrNull()
        // Both fields blank or non-numeric means the tier has no item count template.
        if (minRaw == null && maxRaw == null) return null
        val min = (minRaw ?: 1).coerceIn(1, 64)
        // A blank max takes the min, so min "5" with max blank gives 5..5. Both ends are clamped
        // to 1..64.
        val max = (maxRaw ?: min).coerceIn(1, 64)
        // Passing min and max through coerceAtMost/coerceAtLeast orders the pair, so min 10 and
        // max 3 become 3..10. A 1..1 result means a single item, so it yields null instead of a
        // template.
        return GachaItemTemplate(min.coerceAtMost(max), min.coerceAtLeast(max)).takeIf { it.minCount > 1 || it.maxCount > 1 }
    }

    // 所有字段都是默认值时返回 null（不使用模板）
    private fun buildTemplateDraft(): ShopPokemonSpec? {
        // An unparsable dmax counts as the default here, so that field alone never creates a
        // template.
        if (tplLevel.isBlank() && tplMinIvs.isBlank() && tplBall.isBlank() && tplSize <= 0 && tplTradeable && (tplDmax.toIntOrNull() ?: 0) <= 0) return null
        return ShopPokemonSpec("__gacha_template__", level = tplLevel.toIntOrNull()?.coerceIn(1, 100), ball = tplBall.takeIf { it.isNotBlank() },
            scale = sizeScale(), tradeable = tplTradeable, dmaxLevel = tplDmax.toIntOrNull()?.coerceIn(0, 10) ?: 0, minPerfectIvs = tplMinIvs.toIntOrNull()?.coerceIn(0, 6) ?: 0)
    }

    private fun openTemplateDialog() {
        // Tier fields are synced first, so edits typed in the tier dialog are kept. Everything the
        // template dialog changes is then backed up so Cancel can restore it.
        syncTierFields(); tplBackup = buildTemplateDraft(); tplShinyBackup = draftShiny; tplAlphaBackup = draftAlphaPct
        tplItemMinBackup = tplItemMin; tplItemMaxBackup = tplItemMax
        dialog = Dialog.TEMPLATE; setPicker(Picker.NONE); buildTemplateDialog()
    }

    private fun backToTierDialog(save: Boolean) {
        // Shiny and alpha chances live in the tier drafts but are edited in this dialog, so Cancel
        // must restore them along with the template fields.
        if (!save) { loadTemplateDraft(tplBackup); draftShiny = tplShinyBackup; draftAlphaPct = tplAlphaBackup
            tplItemMin = tplItemMinBackup; tplItemMax = tplItemMaxBackup }
        tplBackup = null; dialog = Dialog.TIER; setPicker(Picker.NONE)
        // Widget references are cleared so saveTemplateDialog cannot read boxes left over from a
        // dialog that is already closed.
        tplShinyField = null; tplShinyButton = null; tplLevelField = null; tplDmaxField = null
        tplBallButton = null; tplSizeButton = null; tplTradeableButton = null; tplMinIvsButton = null; tplAlphaField = null; tplAlphaButton = null; tplItemMinField = null; tplItemMaxField = null; tplSaveButton = null; tplCancelButton = null; tplCloseButton = null
        buildTierDialog()
    }

    private fun saveTemplateDialog() {
        // A field that was never built is null, and the current draft value is kept.
        draftShiny = tplShinyField?.value ?: draftShiny
        draftAlphaPct = tplAlphaField?.value ?: draftAlphaPct
        tplLevel = tplLevelField?.value ?: tplLevel
        tplDmax = tplDmaxField?.value ?: tplDmax
        backToTierDialog(true)
    }

    /**
     * Three columns share the width minus 10px margins and two 9px gaps. A width of 300 gives (300
     * - 38) / 3 = 87.
     */
    private fun tplColW(): Int = (dialogRect()[2] - 20 - 18) / 3
    private fun tplColX(c: Int): Int = dialogRect()[0] + 10 + c * (tplColW() + 9)
    private fun tplRowY(r: Int): Int = dialogRect()[1] + 34 + r * 19
    private fun tplItemRowY(): Int = tplRowY(3) + 30
    // 返回 [行起点 x, 标签宽, 最小值输入框 x, 最大值输入框 x, 输入框宽]
    private fun tplItemRowGeom(): IntArray { val d = dialogRect(); val label = font.width(Component.translatable("cobblemarket.gacha.admin.tpl_item_count")); val spacing = 6; val fw = ((d[2] - 20 - label - spacing * 2) / 2).coerceIn(40, 82); val total = label + spacing * 2 + fw * 2; val s = d[0] + (d[2] - total) / 2; return intArrayOf(s, label, s + label + spacing, s + label + spacing * 2 + fw, fw) }

}
