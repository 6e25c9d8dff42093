package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.settings.ServerSettings
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.ranges.IntRange

class GachaTierAdminScreen(
    screenTitle: Component
) : Screen(screenTitle) {

    /** 0 = none, otherwise a 1-based index into the size categories. */
    private var tplSize: Int = 0
    private var tplTradeable: Boolean = true
    private var tplMinIvs: String = ""
    /** Shiny chance in percent, shown on the shiny button. */
    private lateinit var draftShiny: String
    /** Alpha chance in percent, shown on the alpha button. */
    private lateinit var draftAlphaPct: String
    private var tplShinyButton: NineSliceButton? = null
    private var tplAlphaButton: NineSliceButton? = null
    private var tplLevelField: EditBox? = null
    private var tplSizeButton: NineSliceButton? = null
    private var tplDmaxField: EditBox? = null
    private var tplTradeableButton: NineSliceButton? = null
    private var tplMinIvsButton: NineSliceButton? = null
    private var tplItemMinField: EditBox? = null

    private fun refreshTemplateSizeButton() {
        val btn = tplSizeButton ?: return
        val fieldLabel = Component.translatable("cobblemarket.points.store.field.size", "").string
        // Measuring the label with an empty argument leaves the width available for the value. The
        // floor of 12 keeps truncation from receiving a zero or negative width.
        val w = (tplColW() - 8 - font.width(fieldLabel)).coerceAtLeast(12)
        btn.message = Component.translatable(
            "cobblemarket.points.store.field.size",
            TextUtil.truncateString(sizeLabel(), w)
        )
    }

    /** Cycles the minimum IV count: any → 1V → … → 6V → any. */
    private fun cycleTemplateMinIvs() {
        // Parses the stored count, treating "" or any non-number as 0, so the cycle runs "" → 1 →
        // … → 6 → "". After 6, (6 + 1) % 7 is 0, which clears the field back to "any".
        val cur = tplMinIvs.toIntOrNull() ?: 0
        tplMinIvs = when ((cur + 1) % 7) {
            0 -> ""
            else -> ((cur + 1) % 7).toString()
        }
        refreshTemplateMinIvsButton()
    }

    private fun refreshTemplateMinIvsButton() {
        val btn = tplMinIvsButton ?: return
        // A blank or non-numeric value shows as "any".
        val iv = tplMinIvs.toIntOrNull() ?: 0
        val value = if (iv <= 0) Component.translatable("cobblemarket.points.store.value.any").string
            else "${iv}V"
        val fieldLabel = Component.translatable("cobblemarket.points.store.field.min_ivs", "").string
        val w = (tplColW() - 8 - font.width(fieldLabel)).coerceAtLeast(12)
        btn.message = Component.translatable(
            "cobblemarket.points.store.field.min_ivs",
            TextUtil.truncateString(value, w)
        )
    }

    private fun toggleTemplateTradeable() {
        tplTradeable = !tplTradeable
        refreshTemplateTradeableButton()
    }

    private fun refreshTemplateTradeableButton() {
        val btn = tplTradeableButton ?: return
        val value = Component.translatable(
            if (tplTradeable) "cobblemarket.points.store.value.yes" else "cobblemarket.points.store.value.no"
        ).string
        val fieldLabel = Component.translatable("cobblemarket.points.store.field.tradeable_short", "").string
        val w = (tplColW() - 8 - font.width(fieldLabel)).coerceAtLeast(12)
        btn.message = Component.translatable(
            "cobblemarket.points.store.field.tradeable_short",
            TextUtil.truncateString(value, w)
        )
        // The tooltip shows the untruncated value, so it stays readable when the button text is
        // cut short.
        btn.tooltip = Tooltip.create(Component.translatable("cobblemarket.points.store.field.tradeable", value))
    }

    /** Target scale at the middle of the selected size category, or null when none is selected. */
    private fun sizeScale(): Float? {
        // When tplSize is 0 the index is -1, and getOrNull returns null. Any index past the last
        // category also returns null, so both mean "no size".
        val size = PokemonSizeCategory.entries.getOrNull(tplSize - 1) ?: return null
        val min = ServerSettings.INSTANCE.pokemonIntrinsicSizeMin
        val max = ServerSettings.INSTANCE.pokemonIntrinsicSizeMax
        // With a hypothetical min of 0.5, max of 1.5 and four categories, the step is 0.25. The
        // second category (ordinal 1) then maps to 0.5 + 0.25 × 1.5 = 0.875, the middle of its
        // band.
        val step = (max - min) / PokemonSizeCategory.entries.size
        return min + step * (size.ordinal + 0.5f)
    }

    /** Size index for a target scale: null → 0 (none); otherwise the 1-based category of the scale. */
    private fun sizeIndexOf(targetScale: Float?): Int =
        targetScale?.let { PokemonSizeCategory.fromScale(it).ordinal + 1 } ?: 0

    /** Shows the alpha chance on the alpha button (hidden at 100% or more) and dims it while the chance is not above 0. */
    private fun refreshTemplateAlphaButton() {
        val btn = tplAlphaButton ?: return
        // draftAlphaPct is lateinit, so it must be assigned before this runs or the read throws.
        val raw = draftAlphaPct.trim()
        val value = raw.toFloatOrNull()
        // A blank or non-numeric entry gives null, so the button is dimmed and shows no text. A
        // value of 100 or more keeps the button bright but drops the text.
        val hide = value != null && value >= 100f
        val isMega = value != null && value > 0f
        btn.dimmed = !isMega
        btn.message = if (isMega && !hide)
            Component.translatable("cobblemarket.points.store.shiny_chance_suffix", "$raw%")
        else
            Component.literal("")
    }

    /** ★ on the shiny button: gold once the shiny chance is above 0, else dark gray; the chance
     *  is appended unless it is 100% or more. */
    private fun refreshTemplateShinyButton() {
        val btn = tplShinyButton ?: return
        val raw = draftShiny.trim()
        val value = raw.toFloatOrNull()
        // A blank or non-numeric entry leaves a gray star with no chance text.
        val hideChance = value != null && value >= 100f
        val isShiny = value != null && value > 0f
        val star = Component.literal("★")
            .withStyle(if (isShiny) ChatFormatting.GOLD else ChatFormatting.DARK_GRAY)
        btn.message = if (isShiny && !hideChance)
            Component.literal("").append(star).append(
                Component.translatable("cobblemarket.points.store.shiny_chance_suffix", "$raw%"))
        else
            star
    }

    /** Whole numbers show without a trailing ".0"; fractions print as-is. */
    private fun formatChance(pct: Float): String =
        if (pct == pct.toInt().toFloat()) pct.toInt().toString() else pct.toString()

    /** Integer-only filter for an EditBox, accepting values in [range]. */
    private fun intInputIn(range: IntRange): (String) -> Boolean = { s ->
        s.isEmpty() || (s.toIntOrNull()?.let { it in range } ?: false)
    }

    private fun renderTemplateDialog(guiGraphics: GuiGraphics) {
        val lblY = tplRowY(0) + 4
        if (tplLevelField != null)
            guiGraphics.drawString(font, Component.translatable("cobblemarket.gui.lv"), tplColX(2), lblY, 0xFFFFFF)
        // Divider above the item-count row.
        val divY = tplRowY(3) + 16 + 7
        val r0 = dialogRect()
        // r0[0] and r0[2] are used as left edge and width, so the line spans the dialog with 10 px
        // margins.
        guiGraphics.fill(r0[0] + 10, divY, r0[0] + r0[2] - 10, divY + 1, 0xFF888888.toInt())
        if (tplItemMinField != null) {
            val g = tplItemRowGeom()
            guiGraphics.drawString(font, Component.translatable("cobblemarket.gacha.admin.tpl_item_count"),
                g[0], tplItemRowY() + 4, 0xFFFFFF)
        }
        val dmaxW = dmaxLabelW()
        if (tplDmaxField != null && dmaxW > 0)
            guiGraphics.drawString(font, Component.translatable("cobblemarket.points.store.field.dmax_label"),
                tplColX(1), tplRowY(2) + 4, 0xFFFFFF)
    }

    private fun dmaxLabelW(): Int {
        val labelW = font.width(Component.translatable("cobblemarket.points.store.field.dmax_label"))
        // Returns 0 unless at least 20 px of the column remain beside the label. A 0 here
        // suppresses drawing the label.
        return if (tplColW() - labelW >= 20) labelW else 0
    }
}
