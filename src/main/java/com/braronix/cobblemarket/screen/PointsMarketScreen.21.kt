package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.types.tera.TeraTypes
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.TextUtil
import com.braronix.cobblemarket.util.TypeTextColors
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

// This section of PointsMarketScreen holds the option list and row drawing,
// the edit-form labels and button states, and the text helpers that produce them.
// Members used here but declared in other parts of the class:
//   private fun hoveredOptionRow(mouseX: Double, mouseY: Double): Int
//   private fun editDialogX(): Int
//   private fun editColW(): Int
//   private fun pickedFormAspects(): List<String>
//   private fun yesNoText(value: Boolean): Component
//   private fun stackOfSpec(snbt: String?): ItemStack
//   private fun availableGenderIndices(): List<Int>
//   private fun speciesCanGmax(): Boolean
//   private fun hasIvInput(): Boolean
//   private fun applyIvInputLock()
//   private fun showMoveFilterRow(): Boolean
//   private fun moveSourceLabel(source: String): String
//   private fun moveFilterChips(): List<Pair<String, TooltipPlacement.Rect>>
//   private fun optionListTop(): Int
//   private fun optionListRows(): Int
//   private fun optionListW(): Int
//   private fun optionRowRect(i: Int): TooltipPlacement.Rect
//   private fun isOptionSelected(item: OptionItem): Boolean
//   private fun featureGroupsOf(species: Species?): List<FeatureCandidates>
//   private fun featureButtonLabel(): String
//   private fun buildOptionItems(kind: String): List<OptionItem>
//   private fun itemStackOf(itemId: String): ItemStack
//   private fun sizeLabel(): String
//   private fun minIvsLabel(): String
//   private fun marksLabel(): String
//   private fun label(key: String, value: String, i: Int = ...): Component
//   private fun shortField(key: String, value: String)
//   private fun longValueButton(key: String, selected: Boolean, value: String)
//   private fun formLabelLambda(it: String): CharSequence
//   class OptionItem, with isHeader, label, stack, iconTexture, labelText and value
//   companion constants GENDER_ICON_MALE, GENDER_ICON_FEMALE, ALPHA_BADGE_ICON,
//   FREE_PICK_LOCK_ICON, FREE_PICK_UNLOCK_ICON and GENDER_VALUES
class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var editIllegalButton: NineSliceButton? = null

    private var editFreePickButton: NineSliceButton? = null

    private var editSpecies: Species? = null

    private var editAspects: List<String> = emptyList()

    private var editShinyText: String = ""

    private var editGender: Int = 0

    private var editNature: String = ""

    private var editAbility: String = ""

    private var editBall: String = ""

    private var editAlpha: Boolean = false

    private var editTera: String = ""

    private var editGmax: Boolean = false

    private var editTradeable: Boolean = false

    private var editIllegal: Boolean = false

    private var editFreePick: Boolean = false

    private var editHeldItem: String? = null

    private var editHeldVisible: Boolean = false

    private var editMarks: List<String> = emptyList()

    private var editMoves: String = ""

    private var optionListKind: String? = null

    private var optionListItems: List<OptionItem> = emptyList()

    private var optionListScroll: Int = 0

    private var moveSourceFilter: String? = null

    private var optionClearButton: NineSliceButton? = null

    private val editButtons: MutableMap<String, NineSliceButton> = mutableMapOf()

    private fun renderMoveFilterRow(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!showMoveFilterRow()) return
        moveFilterChips().forEach { (source, r) ->
            // 0 = normal, 1 = hovered, 2 = selected
            val state = if (source == moveSourceFilter) 2 else if (r.contains(mouseX, mouseY)) 1 else 0
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r.x, r.y, r.w, r.h, state, 120)
            context.drawCenteredString(
                font,
                Component.literal(moveSourceLabel(source)),
                r.x + r.w / 2,
                r.y + (r.h - 8) / 2,
                0xFFFFFF,
            )
        }
    }

    private fun renderOptionRows(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rows = optionListRows()
        // With nothing to list, a hint goes in the first row's place. Any kind starting with
        // "skill" gets the no-match text.
        if (optionListItems.isEmpty()) {
            val r = optionRowRect(0)
            val key = if (optionListKind?.startsWith("skill") == true) {
                "cobblemarket.points.store.no_move_match"
            } else {
                "cobblemarket.points.store.search_item_hint"
            }
            context.drawCenteredString(
                font,
                Component.translatable(key).withStyle(ChatFormatting.GRAY),
                r.x + r.w / 2,
                r.y + 5,
                0xFFFFFF,
            )
            return
        }
        val hovered = hoveredOptionRow(mouseX.toDouble(), mouseY.toDouble())
        // The index i counts visible rows, not list positions, so it matches the row rects and the
        // hovered row. A scroll past the end yields no rows.
        optionListItems.drop(optionListScroll).take(rows).forEachIndexed { i, opt ->
            val r = optionRowRect(i)
            if (opt.isHeader) {
                context.drawString(
                    font,
                    Component.literal(opt.label).withStyle(ChatFormatting.YELLOW),
                    r.x + 4,
                    r.y + 5,
                    0xFFFFFF,
                )
                return@forEachIndexed
            }
            // The selected state overrides hover. Header rows returned above get neither state.
            val state = if (isOptionSelected(opt)) 2 else if (i == hovered) 1 else 0
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, r.x, r.y, r.w, r.h, state, 120)
            val iconY = r.y + 1
            val stack = opt.stack
            if (stack != null) {
                drawItemWithBar(context, stack, r.x + 1, iconY)
            } else {
                opt.iconTexture?.let { tex ->
                    // 32x32 texture drawn at half scale
                    context.pose().pushPose()
                    context.pose().translate((r.x + 1).toDouble(), iconY.toDouble(), 0.0)
                    val s = 0.5f
                    context.pose().scale(s, s, 1.0f)
                    // The whole 32x32 texture is drawn under the half scale, so it fills the same
                    // 16x16 spot as an item icon at r.x + 1.
                    context.blit(tex, 0, 0, 0.0f, 0.0f, 32, 32, 32, 32)
                    context.pose().popPose()
                }
            }
            // The selection dot is added before measuring, so truncation and centring include it.
            var text: Component = if (state == 2) {
                Component.literal("\u25cf ").append(opt.labelText)
            } else {
                opt.labelText
            }
            // This leaves 4 pixels of padding on each side. The row is centred using the width
            // after truncation.
            val maxW = r.w - 8
            if (font.width(text) > maxW) {
                text = TextUtil.truncateStyled(text, maxW)
            }
            val drawX = r.x + (r.w - font.width(text)) / 2
            context.drawString(font, text, drawX, r.y + 5, 0xFFFFFF)
        }
    }

    private fun renderOptionListDecor(context: GuiGraphics, x: Int, y: Int) {
        val rows = optionListRows()
        // The track spans rows * 20 pixels, so 6 rows give 120. It sits 3 pixels right of the
        // list's right edge.
        ScrollBar.shared.draw(
            context,
            editDialogX() + 10 + optionListW() + 3,
            y + optionListTop(),
            rows * 20,
            optionListItems.size,
            rows,
            optionListScroll,
        )
    }

    private fun optionListShortKey(kind: String): String {
        // Every kind starting with "skill" shares one short key.
        return if (kind.startsWith("skill")) {
            "cobblemarket.points.store.short.skill"
        } else {
            "cobblemarket.points.store.short.$kind"
        }
    }

    private fun valueText(key: String): String {
        return Component.translatable("cobblemarket.points.store.value.$key").string
    }

    private fun optionLabelOf(kind: String, value: String): String {
        // An empty value stands for a random pick.
        if (value.isEmpty()) return valueText("random")
        // The full option list is rebuilt on every call. A value with no matching item is shown as
        // it stands.
        val item = buildOptionItems(kind).firstOrNull { it.value == value }
        return item?.label ?: value
    }

    private fun refreshEditLabels() {
        refreshShinyButton()
        longValueButton("form", pickedFormAspects().isNotEmpty(), formLabel())
        refreshGenderButton()
        editButtons["nature"]?.message = label("nature", natureLabel())
        longValueButton("ability", editAbility.isNotEmpty(), abilityLabel())
        editButtons["ball"]?.message = label("ball", ballLabel())
        editButtons["size"]?.message = label("size", sizeLabel())
        refreshAlphaButton()
        editButtons["tera"]?.let { btn ->
            // Leave room for the field caption, then fit the type name into what remains
            val head = Component.translatable("cobblemarket.points.store.field.tera", "").string
            // Formatting the caption with an empty argument measures the caption alone. With a
            // column width of 100 and a caption 40 wide, 52 pixels remain for the type name, and
            // never fewer than 12.
            val room = (editColW() - 8 - font.width(head)).coerceAtLeast(12)
            btn.message = Component.translatable(
                "cobblemarket.points.store.field.tera",
                TextUtil.truncateStyled(teraText(), room),
            )
        }
        editButtons["gmax"]?.message = label("gmax", yesNoLabel(editGmax))
        editButtons["gmax"]?.dimmed = !speciesCanGmax()
        shortField("tradeable", yesNoLabel(editTradeable))
        editIllegalButton?.selectedVisual = editIllegal
        // The unlocked icon shows while free pick is on.
        editFreePickButton?.iconLeft = if (editFreePick) FREE_PICK_UNLOCK_ICON else FREE_PICK_LOCK_ICON
        shortField("held", "")
        editButtons["held"]?.let { button ->
            val stack = stackOfSpec(editHeldItem)
            button.iconStack = stack.takeIf { !it.isEmpty }
        }
        // This runs after the earlier ball label and replaces it, so the ball button ends up with
        // an empty value beside the ball's item icon.
        editButtons["ball"]?.message = label("ball", "")
        editButtons["ball"]?.iconStack = itemStackOf(editBall)
        editButtons["min_ivs"]?.message = label("min_ivs", minIvsLabel())
        // Min IVs is dimmed while an IV value is entered, and the input lock is applied right
        // after.
        editButtons["min_ivs"]?.dimmed = hasIvInput()
        applyIvInputLock()
        shortField("held_visible", yesNoLabel(editHeldVisible))
        editButtons["marks"]?.message = label("marks", marksLabel())
        editButtons["feature"]?.message = label("feature", featureButtonLabel())
        // Dimmed when the species offers no feature options.
        editButtons["feature"]?.dimmed = buildOptionItems("feature").isEmpty()
        val skillIds = MoveText.slotIds(editMoves)
        // There are always four slot buttons. A slot with no move id shows the "empty" text.
        for (slot in 0 until 4) {
            val id = skillIds.getOrNull(slot) ?: ""
            editButtons["skill$slot"]?.message = Component.translatable(
                "cobblemarket.points.store.field.skill",
                (slot + 1).toString(),
                if (id.isEmpty()) Component.literal(valueText("empty")) else MoveText.name(id),
            )
        }
        refreshOptionClearButton()
    }

    private fun refreshOptionClearButton() {
        // In the feature list the button is active while any aspect of the species' feature groups
        // is picked. For every other kind it is active while any mark other than the alpha mark is
        // set.
        optionClearButton?.active = if (optionListKind == "feature") {
            featureGroupsOf(editSpecies).any { g -> g.aspects.any { editAspects.contains(it) } }
        } else {
            editMarks.any { it != "cobblemon:mark_alpha" }
        }
    }

    private fun yesNoLabel(value: Boolean): String {
        return valueText(if (value) "yes" else "no")
    }

    private fun refreshAlphaButton() {
        val btn = editButtons["alpha"] ?: return
        btn.message = Component.translatable("cobblemarket.points.store.field.alpha", yesNoText(editAlpha))
        btn.iconLeft = ALPHA_BADGE_ICON
        // The alpha state shows only through the yes/no text, never as a selected look.
        btn.selectedVisual = false
    }

    private fun shinyStarText(always: Boolean, chancePercent: String?): Component {
        val hasShiny = always || chancePercent != null
        val star = Component.literal("\u2605")
            .withStyle(if (hasShiny) ChatFormatting.GOLD else ChatFormatting.DARK_GRAY)
        if (hasShiny && !always) {
            return Component.literal("").append(star)
                .append(Component.translatable("cobblemarket.points.store.shiny_chance_suffix", "$chancePercent%"))
        }
        return star
    }

    private fun refreshShinyButton() {
        val btn = editButtons["shiny"] ?: return
        val raw = editShinyText.trim()
        val percent = raw.toFloatOrNull()
        // A trimmed value of 100 or more means always shiny. A value above 0 shows the typed text
        // as a chance, so "12.5" gives a gold star plus "12.5%". Blank, non-numeric, zero or
        // negative input gives a grey star.
        val always = percent != null && percent >= 100.0f
        val hasShiny = percent != null && percent > 0.0f
        btn.message = shinyStarText(always, if (hasShiny && !always) raw else null)
    }

    private fun formLabel(): String {
        val picked = pickedFormAspects()
        return if (picked.isEmpty()) {
            valueText("default")
        } else {
            // Several picked forms are joined with "/".
            picked.joinToString("/") { formLabelLambda(it) }
        }
    }

    private fun refreshGenderButton() {
        val btn = editButtons["gender"] ?: return
        // The button is dimmed when the species allows one gender choice or none.
        btn.dimmed = availableGenderIndices().size <= 1
        // An index outside GENDER_VALUES, or any value not matched below, falls through to the
        // random display.
        when (GENDER_VALUES.getOrNull(editGender) ?: "") {
            "GENDERLESS" -> {
                btn.iconLeft = null
                btn.iconLeft2 = null
                btn.message = Component.translatable("cobblemarket.points.store.value.genderless")
                return
            }
            "MALE" -> {
                btn.iconLeft = GENDER_ICON_MALE
                btn.iconLeft2 = null
                btn.message = Component.literal("")
                return
            }
            "FEMALE" -> {
                btn.iconLeft = GENDER_ICON_FEMALE
                btn.iconLeft2 = null
                btn.message = Component.literal("")
                return
            }
        }
        // Random gender: show both icons
        btn.iconLeft = GENDER_ICON_MALE
        btn.iconLeft2 = GENDER_ICON_FEMALE
        btn.message = Component.literal("")
    }

    private fun natureLabel(): String = optionLabelOf("nature", editNature)

    private fun abilityLabel(): String = optionLabelOf("ability", editAbility)

    private fun ballLabel(): String = optionLabelOf("ball", editBall)

    private fun teraText(): Component {
        if (editTera.isEmpty()) {
            return Component.translatable("cobblemarket.points.store.value.random")
        }
        // The type is looked up by its full id and falls back to the raw id. The colour uses only
        // the part after ':', or the whole string if there is no colon.
        val type = TeraTypes.toList().firstOrNull { it.id.toString() == editTera }
        val name = type?.displayName?.string ?: editTera
        return Component.literal(name)
            .withStyle { s -> s.withColor(TypeTextColors.color(editTera.substringAfter(':'))) }
    }
}
