package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.heldIconStack
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.TagParser
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
    private var editSpeciesField: EditBox? = null
    private var editSpeciesPrev: NineSliceButton? = null
    private var editSpeciesNext: NineSliceButton? = null
    private var snapshotDialog = false
    private var editCryAt = 0L
    private var editSpecies: Species? = null
    private var editSpeciesCandidates: List<Species> = emptyList()
    private var editSpeciesIndex = 0
    private var editPreview: RenderablePokemon? = null
    private var editAspects: List<String> = emptyList()
    private var editShinyText: String = ""
    private var editShinyField: EditBox? = null
    private var editGender = 0
    private var editAlpha = false
    private var editGmax = false
    private var editTradeable = false
    private var editHeldItem: String? = null
    private var editEvText: List<String> = emptyList()
    private var editHeldVisible = false
    private var editItemId: String = ""
    private var editItemName: String = ""
    private var editItemComponents: CompoundTag? = null
    private var editItemPreviewStack: ItemStack? = null
    private var editItemSearchField: EditBox? = null
    private var editItemSearchText: String = ""
    private var editItemHeldButton: NineSliceButton? = null

    // Set while the search field is filled programmatically, so its responder ignores the change.
    private var editItemSearchSyncing = false
    private var optionListKind: String? = null
    private var optionSearchText: String = ""
    private var optionListMultiSelect = false
    private val editButtons: MutableMap<String, NineSliceButton> = mutableMapOf()

    private fun setEditItem(
        id: String,
        name: String,
        components: CompoundTag?,
    ) {
        editItemId = id
        editItemName = name
        editItemComponents = components
        // An empty id clears the preview stack instead of building one.
        editItemPreviewStack = if (id.isEmpty()) null else rebuildItemStack(ShopItemSpec(id, components))
    }

    /**
     * Starts past the 16-wide held-item button at dialog x + 10, plus a 4 gap. For example, a
     * dialog x of 100 gives 130.
     */
    private fun editItemSearchX(): Int = editDialogX() + 10 + 16 + 4

    private fun editItemSearchW(): Int = editSpeciesFieldRightX() - editItemSearchX()

    private fun buildItemFields(y: Int) {
        val searchY = y + 24
        val field = EditBox(font, editItemSearchX(), searchY, editItemSearchW(), 16, Component.literal(""))
        field.setHint(Component.translatable("cobblemarket.gui.search"))
        field.setMaxLength(48)
        field.setResponder { text ->
            if (editItemSearchSyncing) return@setResponder
            editItemSearchText = text
            updateItemSearch(text)
        }
        editItemSearchSyncing = true
        // An empty search shows the current item's name instead.
        field.value = editItemSearchText.ifEmpty { editItemName }
        editItemSearchSyncing = false
        editItemSearchField = field
        addWidget(field)
        addRenderableWidget(field)
        val held =
            NineSliceButton(
                editDialogX() + 10,
                searchY,
                16,
                16,
                Component.literal(""),
                { pickHeldItemAsShopEntry() },
                iconTexture = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/cursor/hand.png"),
                iconTextureWidth = 48,
                iconTextureHeight = 48,
                iconScale = 0.25f,
                tooltip = Component.translatable("cobblemarket.points.store.pick_held"),
            )
        editItemHeldButton = held
        addRenderableWidget(held)
    }

    private fun updateItemSearch(text: String) {
        val q = text.trim()
        if (q.isEmpty()) {
            // An empty query closes the list only when it is showing items, not another kind.
            if (optionListKind == "item") closeOptionList()
            return
        }
        val wasOpen = optionListKind == "item"
        optionListKind = "item"
        optionListMultiSelect = false
        optionSearchText = q
        applyOptionFilter()
        // The search field is built only when the item list was not already open, so later
        // keystrokes reuse it.
        if (!wasOpen) buildOptionSearchField()
        rebuildOptionList()
    }

    private fun editFieldButton(
        key: String,
        onClick: () -> Unit,
    ) {
        val btn =
            NineSliceButton(
                fieldButtonX(key),
                editRowY(editRowOf(key)),
                fieldButtonW(key),
                16,
                Component.literal(""),
                { onClick() },
            )
        editButtons[key] = btn
        addRenderableWidget(btn)
    }

    private fun levelLabelW(): Int = font.width(Component.translatable("cobblemarket.gui.lv"))

    // Labels are dropped (width 0) when they would leave the field too narrow.
    private fun friendshipLabelW(): Int {
        val w = font.width(Component.translatable("cobblemarket.points.store.field.friendship_label"))
        // For example, a column 80 wide with a 65-wide label leaves 15, under 20, so the label is
        // dropped.
        return if (editColW() - w >= 20) w else 0
    }

    private fun showFriendshipLabel(): Boolean = friendshipLabelW() > 0

    private fun otLabelW(): Int {
        val w = font.width(Component.translatable("cobblemarket.points.store.field.ot_label"))
        // This label needs 24 of field width left, not 20.
        return if (editColW() - w >= 24) w else 0
    }

    private fun dmaxLabelW(): Int {
        val w = font.width(Component.translatable("cobblemarket.points.store.field.dmax_label"))
        return if (editColW() - w >= 20) w else 0
    }

    private fun editFieldInsetX(key: String): Int =
        when (key) {
            "friendship" -> friendshipLabelW()
            "ot" -> otLabelW()
            "dmax" -> dmaxLabelW()
            "level" -> levelLabelW()
            else -> 0
        }

    private fun editFieldW(key: String): Int = editColW() - editFieldInsetX(key)

    private fun intInputIn(
        range: IntRange,
        extraOk: (Int) -> Boolean = { true },
    ): (String) -> Boolean =
        { s -> s.isEmpty() || s.toIntOrNull()?.let { it in range && extraOk(it) } == true }

    /**
     * Blank or non-numeric entries count as 0. For example, ["10", "x", " 20"] except index 0 sums
     * to 20.
     */
    private fun evSumExcept(except: Int): Int =
        editEvText
            .filterIndexed { idx, _ -> idx != except }
            .sumOf { it.trim().toIntOrNull() ?: 0 }

    private fun newEditField(key: String): EditBox {
        val f =
            EditBox(
                font,
                editColX(editColOf(key)) + editFieldInsetX(key),
                editRowY(editRowOf(key)),
                editFieldW(key),
                16,
                Component.literal(""),
            )
        addWidget(f)
        addRenderableWidget(f)
        return f
    }

    private fun onFieldClick(key: String) {
        when (key) {
            "held_visible" -> {
                editHeldVisible = !editHeldVisible
                refreshEditPreview()
                refreshEditLabels()
            }
            "gender" -> cycleGender()
            "ability" -> openOptionList("ability")
            "nature" -> openOptionList("nature")
            "feature" -> openOptionList("feature")
            "ball" -> openOptionList("ball")
            "form" -> openOptionList("form")
            "gmax" -> cycleGmax()
            "held" -> openOptionList("carry")
            "size" -> cycleSize()
            "tera" -> openOptionList("tera")
            "alpha" -> {
                editAlpha = !editAlpha
                refreshEditLabels()
            }
            "marks" -> openOptionList("marks")
            "shiny" -> cycleShiny()
            "tradeable" -> {
                editTradeable = !editTradeable
                refreshEditLabels()
            }
            "min_ivs" -> cycleMinIvs()
            else -> key.removePrefix("skill").toIntOrNull()?.let { openOptionList("skill$it") }
        }
    }

    private fun updateEditSpecies(text: String) {
        editSpeciesCandidates = SpeciesText.candidatesByNameOrId(text)
        editSpeciesIndex = 0
        applyEditSpecies(editSpeciesCandidates.firstOrNull())
        updateEditSpeciesArrows()
    }

    private fun clearEditSpecies() {
        editSpeciesField?.value = ""
    }

    private fun cycleEditSpecies(delta: Int) {
        // With zero or one candidate there is nothing to cycle, and this also avoids a remainder
        // by zero.
        if (editSpeciesCandidates.size <= 1) return
        // Adding the size before taking the remainder keeps a step of -1 from index 0 in range.
        // For example, with 3 candidates, (0 - 1 + 3) % 3 = 2 wraps to the last one.
        editSpeciesIndex = (editSpeciesIndex + delta + editSpeciesCandidates.size) % editSpeciesCandidates.size
        applyEditSpecies(editSpeciesCandidates[editSpeciesIndex])
        updateEditSpeciesArrows()
        // Only cycling sets this time, 400 ms ahead. Picking a species by typing does not set it.
        editCryAt = System.currentTimeMillis() + 400L
    }

    private fun updateEditSpeciesArrows() {
        // The arrows stay hidden while an option list or the snapshot dialog is open.
        val multi = editSpeciesCandidates.size > 1 && optionListKind == null && !snapshotDialog
        editSpeciesPrev?.visible = multi
        editSpeciesNext?.visible = multi
    }

    /**
     * editSpecies is assigned first because the normalizers below read it. Preview and labels come
     * last, so they see the normalized values.
     */
    private fun applyEditSpecies(species: Species?) {
        editSpecies = species
        requestSpeciesMoves(species)
        normalizeGender()
        normalizeGmax()
        normalizeAspects()
        normalizeAbility()
        normalizeMoves()
        refreshEditPreview()
        refreshEditLabels()
    }

    private fun refreshEditPreview() {
        val species =
            editSpecies ?: run {
                editPreview = null
                return
            }
        // A fresh set, so the aspects added below never change editAspects.
        val aspects = editAspects.toMutableSet()
        if (isShinyAlways()) aspects.add("shiny")
        if (editAlpha) aspects.add("alpha")
        // An out-of-range or empty gender adds no gender aspect. A chosen gender removes the
        // opposite one that editAspects may hold.
        when (GENDER_VALUES.getOrNull(editGender) ?: "") {
            "MALE" -> {
                aspects.remove("female")
                aspects.add("male")
            }
            "FEMALE" -> {
                aspects.remove("male")
                aspects.add("female")
            }
        }
        val stack = if (editHeldVisible) stackOfSpec(editHeldItem) else ItemStack.EMPTY
        editPreview = RenderablePokemon(species, aspects, stack)
    }

    private fun stackOfSpec(snbt: String?): ItemStack {
        val raw = snbt?.takeIf { it.isNotEmpty() } ?: return ItemStack.EMPTY
        // Unparsable SNBT gives an empty id instead of throwing.
        val id = runCatching { TagParser.parseTag(raw).getString("id") }.getOrDefault("")
        return heldIconStack(id, raw) ?: ItemStack.EMPTY
    }

    private fun cycleShiny() {
        val cur = editShinyText.trim()
        val idx = SHINY_PRESETS.indexOfFirst { it == cur }
        // A value that is not a preset gives index -1, so the next one is the first preset. mod
        // keeps the index non-negative.
        val next = SHINY_PRESETS[(idx + 1).mod(SHINY_PRESETS.size)]
        editShinyText = next
        editShinyField?.value = next
        refreshEditPreview()
        refreshEditLabels()
    }

    /**
     * Blank or non-numeric text counts as 0. Only 100 or more counts as always shiny.
     */
    private fun isShinyAlways(): Boolean = (editShinyText.trim().toFloatOrNull() ?: 0f) >= 100f

    /**
     * A whole number drops its decimal: 50.0 gives "50", while 12.5 stays "12.5".
     */
    private fun formatChance(percent: Float): String =
        if (percent == percent.toInt().toFloat()) percent.toInt().toString() else percent.toString()

    // An empty gender value (unset) is only offered when the species has more than one gender.
    private fun availableGenderIndices(): List<Int> {
        // With no species chosen, every gender value is offered, including the empty one.
        val possible = editSpecies?.possibleGenders ?: return GENDER_VALUES.indices.toList()
        return GENDER_VALUES.indices.filter { idx ->
            val name = GENDER_VALUES[idx]
            if (name.isEmpty()) possible.size > 1 else possible.any { it.name == name }
        }
    }

    /**
     * With no species chosen, Gmax is allowed.
     */
    private fun speciesCanGmax(): Boolean = editSpecies?.canGmax() ?: true

    private fun normalizeGmax() {
        if (!speciesCanGmax()) editGmax = false
    }

    private fun cycleGmax() {
        if (!speciesCanGmax()) return
        editGmax = !editGmax
        refreshEditLabels()
    }

    private fun normalizeGender() {
        val options = availableGenderIndices()
        // If no gender is possible, editGender is left as it is.
        if (options.isNotEmpty() && editGender !in options) {
            editGender = options.first()
        }
    }
}
