package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.currency.ShopEntry
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

public class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var editSpecBase: ShopEntry? = null
    private var editSpeciesField: EditBox? = null
    private var editLevelField: EditBox? = null
    private var editDmaxField: EditBox? = null
    private var editSpeciesPrev: NineSliceButton? = null
    private var editSpeciesNext: NineSliceButton? = null
    private var editSpeciesClear: NineSliceButton? = null
    private var editSpecies: Species? = null
    private var editShinyText = ""
    private var editShinyField: EditBox? = null
    /**
     * Six entries, one per STAT_LABELS index, kept as raw text until parsed.
     */
    private var editIvText = List(6) { "" }
    private val editIvFields = mutableListOf<EditBox>()
    private var editEvText = List(6) { "" }
    private val editEvFields = mutableListOf<EditBox>()
    private var editFriendshipText = ""
    private var editFriendshipField: EditBox? = null
    private var editOriginalTrainerText = ""
    private var editOriginalTrainerField: EditBox? = null
    /**
     * Buttons keyed by field key, so responders can reach another field's button by name.
     */
    private val editButtons = mutableMapOf<String, NineSliceButton>()

    private var editSpeciesText = ""
    private var editSpeciesSyncing = false
    private var editLevelText = ""
    private var editDmaxText = ""

    /**
     * Edit state must already hold any restored text, because every field's initial value is read
     * from it here.
     */
    private fun buildPokemonFields(x: Int, y: Int) {
        val specW = editSpeciesFieldW()

        editSpeciesField = EditBox(font, x + 10, y + 24, specW, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.points.store.species_hint"))
            // Programmatic value assignment also fires the responder; the flag stops the restore
            // below from re-running species resolution.
            setResponder { text ->
                if (editSpeciesSyncing) return@setResponder
                editSpeciesText = text
                updateEditSpecies(text)
            }
            // Keep the responder quiet while the stored text is restored
            editSpeciesSyncing = true
            val fallbackSpecies = editSpecies?.resourceIdentifier?.toString()
                ?: editSpecBase?.pokemon?.species ?: ""
            // Text the user already typed wins. Otherwise it shows the selected species id, then
            // the base entry's species, else stays blank.
            value = editSpeciesText.ifEmpty { fallbackSpecies }
            editSpeciesSyncing = false
        }
        addWidget(editSpeciesField!!)
        addRenderableWidget(editSpeciesField!!)

        val clearX = editClearX()
        editSpeciesClear = NineSliceButton(
            x = clearX, y = y + 24, width = 18, height = 16,
            label = Component.translatable("cobblemarket.points.store.species_clear"),
            onClickButton = { clearEditSpecies() },
            tooltip = Component.translatable("cobblemarket.gui.species_clear"),
        )
        addRenderableWidget(editSpeciesClear!!)

        val prevX = editArrowX()
        editSpeciesPrev = NineSliceButton(
            x = prevX, y = y + 24, width = 18, height = 16,
            label = Component.literal(""),
            onClickButton = { cycleEditSpecies(-1) },
            icon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png"),
            iconWidth = 48, iconHeight = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.species_prev"),
        )
        val nextX = editArrow2X()
        editSpeciesNext = NineSliceButton(
            x = nextX, y = y + 24, width = 18, height = 16,
            label = Component.literal(""),
            onClickButton = { cycleEditSpecies(1) },
            icon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png"),
            iconWidth = 48, iconHeight = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.species_next"),
        )
        addRenderableWidget(editSpeciesPrev!!)
        addRenderableWidget(editSpeciesNext!!)

        // The lists are cleared before the loop so rebuilding the screen does not append a second
        // set of IV/EV fields.
        editIvFields.clear()
        editEvFields.clear()
        // Creation order follows this list: the configured field order first, then six IV, six EV
        // and four skill keys.
        val numberStrategy = editFieldOrder() +
                (0 until 6).map { "iv$it" } + (0 until 6).map { "ev$it" } +
                (0 until 4).map { "skill$it" }
        for (key in numberStrategy) {
            when {

                key == "shiny_chance" -> {
                    editShinyField = newEditField(key)
                    editShinyField?.apply {
                        // Accepts up to six characters of digits and dots, e.g. "12.5", shown
                        // against a "%" hint.
                        setFilter { s -> s.length <= 6 && s.all { it.isDigit() || it == '.' } }
                        setHint(Component.literal("%"))
                        setResponder { v -> editShinyText = v; refreshEditPreview(); refreshEditLabels() }
                        value = editShinyText
                    }
                }
                key == "level" -> {
                    editLevelField = newEditField(key).apply {
                        setFilter(intInputIn(1..100))
                        setHint(Component.translatable("cobblemarket.points.store.field.level_hint"))
                        setResponder { v -> editLevelText = v }
                        // Stored text wins; otherwise the base entry's level is shown, or blank
                        // when there is none.
                        value = editLevelText.ifEmpty { editSpecBase?.pokemon?.level?.toString() ?: "" }
                    }
                }
                key == "dmax" -> {
                    editDmaxField = newEditField(key).apply {
                        setFilter(intInputIn(0..10))
                        setHint(Component.translatable("cobblemarket.points.store.field.dmax_hint"))
                        setResponder { v -> editDmaxText = v }
                        // Same fallback as level, using the base entry's dmax level.
                        value = editDmaxText.ifEmpty { editSpecBase?.pokemon?.dmaxLevel?.toString() ?: "" }
                    }
                }
                key == "friendship" -> {
                    editFriendshipField = newEditField(key).apply {
                        setFilter(intInputIn(0..255))
                        setHint(Component.translatable("cobblemarket.points.store.field.friendship_hint"))
                        setResponder { v -> editFriendshipText = v }
                        value = editFriendshipText
                    }
                }
                key == "ot" -> {
                    val otPlaceholder = Component.translatable("cobblemarket.points.store.field.ot_hint")
                    editOriginalTrainerField = newEditField(key).apply {
                        // Limited to 16 characters, and the section sign is rejected so Minecraft
                        // formatting codes cannot be entered.
                        setFilter { s -> s.length <= 16 && '§' !in s }
                        // The full hint is used only if it fits the field width; otherwise the
                        // short translation is used.
                        setHint(if (font.width(otPlaceholder) <= editFieldW(key)) otPlaceholder
                                else Component.translatable("cobblemarket.points.store.field.ot_hint_short"))
                        setResponder { v -> editOriginalTrainerText = v }
                        value = editOriginalTrainerText
                    }
                }
                key.startsWith("iv") -> {
                    // The key suffix gives the stat index, e.g. "iv3" maps to 3, which indexes
                    // STAT_LABELS and editIvText.
                    val i = key.removePrefix("iv").toInt()
                    val f = newEditField(key).apply {
                        setFilter(intInputIn(0..31))
                        setHint(Component.translatable("cobblemarket.points.store.iv_hint", STAT_LABELS[i]))
                        setResponder { v ->
                            editIvText = editIvText.toMutableList().also { it[i] = v }
                            // The min_ivs button is dimmed while any IV is typed. The lookup is
                            // null-safe, so nothing happens if that button has not been
                            // registered.
                            editButtons["min_ivs"]?.setDimmed(hasIvInput())
                        }
                        // getOrElse keeps a short text list from throwing and shows an empty field
                        // instead.
                        value = editIvText.getOrElse(i) { "" }
                    }
                    editIvFields += f
                }
                key.startsWith("ev") -> {
                    val i = key.removePrefix("ev").toInt()
                    // Only the other five EV fields are summed, because this field's stored text
                    // is the value being replaced. If they total 500, this field accepts at most
                    // 10 even though the per-stat cap is 252. Unparsable text counts as 0.
                    val f = newEditField(key).apply {
                        // The EV total across all stats stays within 510
                        setFilter(intInputIn(0..252) { v ->
                            editEvText.withIndex().sumOf { (j, t) -> if (j == i) 0 else t.trim().toIntOrNull() ?: 0 } + v <= 510
                        })
                        val evFull = Component.translatable("cobblemarket.points.store.ev_hint", STAT_LABELS[i])
                        setHint(if (font.width(evFull) <= editFieldW(key)) evFull
                                else Component.translatable("cobblemarket.points.store.ev_hint_short", STAT_LABELS[i]))
                        setResponder { v -> editEvText = editEvText.toMutableList().also { it[i] = v } }
                        value = editEvText.getOrElse(i) { "" }
                    }
                    editEvFields += f
                }
                // Held item and ball share the same icon button, sized to one grid column.
                key == "held" || key == "ball" -> {
                    val col = editColOf(key); val row = editRowOf(key)
                    val cx = editColX(col); val ry = editRowY(row); val fieldW = editColW()
                    val button = NineSliceButton(
                        x = cx, y = ry, width = fieldW, height = 16,
                        label = Component.literal(""),
                        onClickButton = { onFieldClick(key) },
                        hasIcon = true
                    )
                    editButtons[key] = button
                    addRenderableWidget(button)
                }
                key == "alpha" -> {
                    val col = editColOf(key); val row = editRowOf(key)
                    val cx = editColX(col); val ry = editRowY(row); val fieldW = editColW()
                    val button = NineSliceButton(
                        x = cx, y = ry, width = fieldW, height = 16,
                        label = Component.literal(""),
                        onClickButton = { onFieldClick(key) },
                        iconWidth = 37, iconHeight = 16, iconScale = 0.5f
                    )
                    editButtons[key] = button
                    addRenderableWidget(button)
                }
                key == "gender" -> {
                    val col = editColOf(key); val row = editRowOf(key)
                    val cx = editColX(col); val ry = editRowY(row); val fieldW = editColW()
                    val button = NineSliceButton(
                        x = cx, y = ry, width = fieldW, height = 16,
                        label = Component.literal(""),
                        onClickButton = { onFieldClick(key) },
                        iconWidth = 6, iconHeight = 8, iconScale = 1.5f
                    )
                    editButtons[key] = button
                    addRenderableWidget(button)
                }
                else -> { editFieldButton(key) { onFieldClick(key) } }
            }
        }
    }

    private companion object {
        val STAT_LABELS = listOf("HP", "ATK", "DEF", "SPA", "SPD", "SPE")
    }
}
