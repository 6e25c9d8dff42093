package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.types.tera.TeraTypes
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.TypeTextColors
import java.util.function.UnaryOperator
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 积分超市屏幕。
 */
class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    // draft state
    private var editHintMsg: Component? = null
    private var editHintUntil = 0L
    private var editSpeciesField: EditBox? = null
    private lateinit var editCooldownText: String
    private var editSpecies: Species? = null
    private lateinit var editSpeciesCandidates: List<Species>
    private var editSpeciesIndex = 0
    private var editPreview: RenderablePokemon? = null

    private lateinit var editAspects: List<String>
    private lateinit var editShinyText: String
    private var editGender = 0
    private lateinit var editNature: String
    private lateinit var editAbility: String
    private lateinit var editBall: String
    private var editSize = 0
    private var editAlpha = false
    private lateinit var editTera: String
    private var editGmax = false
    private var editTradeable = false
    private var editIllegal = false
    private var editFreePick = false
    // 持有物品：null=无；非 null=物品 SNBT 串
    private var editHeldItem: String? = null
    private lateinit var editHeldItemName: String
    // 最低完美个体数
    private var editMinIvs = 0
    private lateinit var editIvText: List<String>
    private lateinit var editEvText: List<String>
    private lateinit var editFriendshipText: String
    private var editHeldVisible = true
    private lateinit var editMarks: List<String>
    private lateinit var editOriginalTrainerText: String
    private lateinit var editItemSearchText: String
    private lateinit var editMoves: String
    // 精灵 draft
    private lateinit var editSpeciesText: String
    private lateinit var editLevelText: String
    private lateinit var editDmaxText: String
    private lateinit var editPriceText: String
    private lateinit var editStockText: String

    /**
     * 字段标题：value 为空时以 fallback 作为参数，否则以该选项的显示名作为参数。
     */
    private fun fieldOf(key: String, value: String?, kind: String, fallback: Component): Component {
        if (value.isNullOrEmpty()) return Component.translatable("cobblemarket.points.store.field.$key", fallback)
        return Component.translatable(
            "cobblemarket.points.store.field.$key",
            Component.literal(optionLabelOf(kind, value)),
        )
    }

    private fun yesNoText(value: Boolean): Component =
        Component.translatable(if (value) "cobblemarket.points.store.value.yes" else "cobblemarket.points.store.value.no")

    // 个体值摘要行：有下限时显示 "≥下限"，否则显示固定值；负数表示未指定
    private fun ivLine(spec: ShopPokemonSpec, index: Int): Component {
        val min = spec.ivsMin?.getOrNull(index)
        if (min != null) {
            // Per-stat minimums take precedence over fixed IVs; getOrNull allows lists shorter
            // than six entries.
            return Component.literal("${STAT_ABBR[index]}: ${if (min < 0) "-" else "\u2265$min"}")
        }
        val value = spec.ivs?.getOrNull(index) ?: -1
        return Component.literal("${STAT_ABBR[index]}: ${if (value < 0) "-" else value.toString()}")
    }

    private fun evLine(spec: ShopPokemonSpec, index: Int): Component {
        val value = spec.evs?.getOrNull(index) ?: 0
        return Component.translatable("cobblemarket.points.store.value.ev", value.toString())
    }

    private fun skillLine(slots: List<String>, index: Int): Component {
        val id = slots.getOrNull(index) ?: ""
        return Component.translatable(
            "cobblemarket.points.store.field.skill",
            (index + 1).toString(),
            if (id.isEmpty()) Component.translatable("cobblemarket.points.store.value.empty") else MoveText.name(id),
        )
    }

    /**
     * An id that fails to parse or is not registered shows as the raw id.
     */
    private fun itemDisplayName(itemId: String): String = ResourceLocation.tryParse(itemId)?.let { rl ->
        BuiltInRegistries.ITEM.getOptional(rl).map { it.description.string }.orElse(itemId)
    } ?: itemId

    private fun teraTextOf(teraId: String): Component {
        val type = TeraTypes.toList().firstOrNull { it.id.toString() == teraId }
        val name = type?.displayName?.string ?: teraId
        return Component.literal(name)
            .withStyle(UnaryOperator { style -> style.withColor(TypeTextColors.color(teraId.substringAfter(':'))) })
    }

    private fun resetDraft() {
        editAspects = emptyList()
        editShinyText = ""
        editGender = 0
        editNature = ""
        editAbility = ""
        editBall = "cobblemon:poke_ball"
        editSize = 0
        editAlpha = false
        editTera = ""
        editGmax = false
        // New entries default to tradeable, a Poké Ball, level 1 and friendship 50.
        editTradeable = true
        editIllegal = false
        editFreePick = false
        editHeldItem = null
        editHeldItemName = ""
        editMinIvs = 0
        editMoves = ""
        setEditItem("", "", null)
        editItemSearchText = ""
        editIvText = List(6) { "" }
        editEvText = List(6) { "" }
        editFriendshipText = "50"
        editOriginalTrainerText = ""
        editHeldVisible = true
        editMarks = emptyList()
        editSpeciesText = ""
        editLevelText = "1"
        editDmaxText = "0"
        editPriceText = ""
        editStockText = ""
        editCooldownText = ""
        editSpecies = null
        editSpeciesCandidates = emptyList()
        editSpeciesIndex = 0
        editPreview = null
    }

    private fun fillDraft(entry: ShopEntry) {
        entry.item?.let { item ->
            setEditItem(
                item.itemId,
                BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(item.itemId))
                    .map { it.description.string }
                    .orElse(item.itemId),
                item.componentsSpec,
            )
            // An item entry leaves every Pokémon draft field as it was, so the caller resets the
            // draft first.
            return
        }
        val spec = entry.pokemon ?: return
        editAspects = spec.aspects.filter { it != "shiny" }
        // A fixed "shiny" aspect shows as 100; otherwise the chance is scaled to a percentage, so
        // 0.05 becomes 5, and zero leaves the field blank.
        editShinyText = if (spec.aspects.contains("shiny")) "100"
        else if (spec.shinyChance > 0f) formatChance(spec.shinyChance * 100f) else ""
        // An unknown or missing gender gives indexOf -1, which is clamped to slot 0, the
        // unspecified entry.
        editGender = GENDER_VALUES.indexOf(spec.gender ?: "").coerceAtLeast(0)
        editNature = spec.nature ?: ""
        editAbility = spec.ability ?: ""
        editBall = spec.ball?.takeIf { it.isNotEmpty() } ?: "cobblemon:poke_ball"
        editSize = sizeIndexOf(spec.scale)
        editAlpha = spec.alpha
        editTera = spec.teraType ?: ""
        editGmax = spec.gmaxFactor
        editTradeable = spec.tradeable
        editIllegal = spec.illegal
        editHeldItem = spec.heldItemSpec
        editHeldItemName = spec.heldItemSpec?.let { heldItemLabel(it) } ?: ""
        // The perfect-IV count is only kept when no per-stat IVs exist, so the two ways of setting
        // IVs never show together.
        editMinIvs = if (spec.ivsMin == null && spec.ivs == null) spec.minPerfectIvs else 0
        editMoves = spec.moves
        // Per-stat minimums win over fixed IVs when both exist; negative values mean unspecified
        // and show as blank.
        editIvText = (spec.ivsMin ?: spec.ivs)?.map { if (it < 0) "" else it.toString() } ?: List(6) { "" }
        editEvText = spec.evs?.map { if (it <= 0) "" else it.toString() } ?: List(6) { "" }
        editFriendshipText = spec.friendship?.toString() ?: ""
        editOriginalTrainerText = spec.originalTrainer ?: ""
        editLevelText = spec.level?.toString() ?: ""
        editDmaxText = spec.dmaxLevel.toString()
        editHeldVisible = spec.heldItemVisible
        editMarks = spec.marks
        val species = ResourceLocation.tryParse(spec.species)?.let { PokemonSpecies.getByIdentifier(it) }
        editSpecies = species
        editSpeciesCandidates = listOfNotNull(species)
        editSpeciesIndex = 0
        requestSpeciesMoves(species)
        // 特性或任一招式不在该物种的合法池内时，视为自由选择
        run {
            val poolAbilities = legalAbilities().map { it.template.name }
            // The move pool is only checked once the species move table has loaded; before that,
            // only the ability can mark the draft as free pick.
            val poolMoves = if (moveTableReady(species)) legalMoveIds() else null
            editFreePick = if (!spec.ability.isNullOrEmpty() && spec.ability !in poolAbilities) true
            else poolMoves != null && MoveText.slotIds(spec.moves).any { it.isNotEmpty() && it !in poolMoves }
        }
        // These run after free pick is set, so they can take it into account, and before the
        // preview is rebuilt from the corrected draft.
        normalizeGender()
        normalizeGmax()
        normalizeAspects()
        normalizeAbility()
        normalizeMoves()
        // An unknown species keeps the raw text in the field, so the entry can still be seen and
        // edited.
        editSpeciesField?.value = species?.resourceIdentifier?.toString() ?: spec.species
        refreshEditPreview()
    }

    private fun failSubmit(key: String) {
        playFailSound()
        val msg = Component.translatable("cobblemarket.points.store.hint.$key")
        editHintMsg = msg
        // The hint stays on screen for 5000 ms and is also sent to chat; the copy keeps the red
        // style off the stored hint.
        editHintUntil = System.currentTimeMillis() + 5000L
        minecraft?.player?.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), false)
    }

    companion object {
        private val STAT_ABBR = listOf("HP", "ATK", "DEF", "SPA", "SPD", "SPE")
        /**
         * Index 0 means no gender is set; editGender stores an index into this list.
         */
        private val GENDER_VALUES = listOf("", "male", "female", "genderless")
    }
}
