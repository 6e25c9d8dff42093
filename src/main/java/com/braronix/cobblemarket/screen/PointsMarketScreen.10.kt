package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.network.RequestSpeciesMovesPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
    /**
     * -1 means no slot is being edited; hasGatedPickedForm requires a value of 0 or more.
     */
    private var editSlot = -1

    private var editSpecies: Species? = null
    private var editAspects: List<String> = emptyList()

    private fun buyFieldLine(key: String, spec: ShopPokemonSpec): Component {
        val default = Component.translatable("cobblemarket.points.store.value.default")
        val random = Component.translatable("cobblemarket.points.store.value.random")
        val none = Component.translatable("cobblemarket.points.store.value.none")
        return when (key) {
            "size" -> Component.translatable("cobblemarket.points.store.field.size",
                if (fieldValueIcon("size", spec) != null) ""
                else PokemonSizeCategory.entries.getOrNull(sizeIndexOf(spec.scale) - 1)?.name ?: random.string)
            "dmax" -> Component.translatable(
                "cobblemarket.points.store.field.dmax", spec.dmaxLevel.toString()
            )
            "gmax" -> Component.translatable(
                "cobblemarket.points.store.field.gmax", yesNoText(spec.gmaxFactor)
            )
            "friendship" -> {
                // A null friendship shows the default label rather than a number.
                val v = spec.friendship?.toString() ?: default
                Component.translatable("cobblemarket.points.store.field.friendship", v)
            }
            "held_visible" -> Component.translatable(
                "cobblemarket.points.store.field.held_visible", yesNoText(spec.heldItemVisible)
            )
            "alpha" -> Component.translatable(
                "cobblemarket.points.store.field.alpha", yesNoText(spec.alpha)
            )
            "shiny" -> {
                val always = "shiny" in spec.aspects
                // shinyChance is a fraction, so 0.05 is shown as 5. Zero or negative values give
                // no chance text.
                val chance = spec.shinyChance.takeIf { it > 0f }?.let { formatChance(it * 100f) }
                shinyStarText(always, chance)
            }
            "tradeable" -> Component.translatable("cobblemarket.points.store.field.tradeable",
                yesNoText(spec.tradeable))
            "marks" -> {
                val m = effectiveMarksOf(spec.marks, spec.alpha)
                Component.translatable("cobblemarket.points.store.field.marks",
                    if (m.isEmpty()) none else Component.literal(m.size.toString()))
            }
            "min_ivs" -> Component.translatable(
                "cobblemarket.points.store.field.min_ivs",
                if (spec.ivsMin != null || spec.ivs != null || spec.minPerfectIvs <= 0)
                    Component.translatable("cobblemarket.points.store.value.any")
                else Component.literal("${spec.minPerfectIvs}V")
            )
            "level" -> Component.translatable("cobblemarket.points.store.field.level", (spec.level ?: 1).toString())
            "nature" -> fieldOf("nature", spec.nature, "nature", random)
            "feature" -> Component.translatable("cobblemarket.points.store.field.feature",
                featureAspectsOf(spec).takeIf { it.isNotEmpty() }
                    ?.joinToString("/") { buyFieldLineFeature(it) }
                    ?: default.string)
            "form" -> Component.translatable("cobblemarket.points.store.field.form",
                formAspectsOf(spec).takeIf { it.isNotEmpty() }
                    ?.joinToString("/") { buyFieldLineForm(it) }
                    ?: default.string)
            "gender" -> Component.translatable("cobblemarket.points.store.field.gender",
                if (fieldValueIcon("gender", spec) != null) ""
                else when (spec.gender?.uppercase()) {
                    "GENDERLESS" -> Component.translatable("cobblemarket.points.store.value.genderless")
                    "MALE" -> Component.translatable("cobblemarket.aspect.male")
                    "FEMALE" -> Component.translatable("cobblemarket.aspect.female")
                    else -> random
                })
            "ability" -> abilityText(spec.ability)
            "ot" -> spec.originalTrainer?.let { Component.translatable("cobblemarket.points.store.field.ot", it) }
                ?: Component.empty()
            // 球种/持有物的值不以文本给出，只留标签
            "ball" -> Component.translatable("cobblemarket.points.store.field.ball", "")
            "held" -> Component.translatable("cobblemarket.points.store.field.held", "")
            "tera" -> Component.translatable("cobblemarket.points.store.field.tera",
                spec.teraType?.let { teraTextOf(it) } ?: random)
            "shiny_chance" -> Component.empty()
            else -> Component.empty()
        }
    }

    // —— 商品 spec 中属于该物种可选形态的 aspect ——
    private fun formAspectsOf(spec: ShopPokemonSpec): List<String> {
        // tryParse yields null for a malformed id, which leaves the species null.
        val species = ResourceLocation.tryParse(spec.species)?.let(PokemonSpecies::getByIdentifier)
        return formAspectsAmong(species, spec.aspects)
    }

    /**
     * Uses the same filter as formAspectsOf, so the editor and the listing agree on which aspects
     * are forms.
     */
    private fun pickedFormAspects(): List<String> = formAspectsAmong(editSpecies, editAspects)

    /** 正在编辑的宝可梦槽位是否选用了受限 aspect。 */
    private fun hasGatedPickedForm(): Boolean =
        editSlot >= 0 && isPokemonSlot() && SpeciesText.hasGatedAspect(editAspects)

    // —— 特征：spec 中既非 shiny、也不属于该物种任何可选形态的 aspect ——
    private fun featureAspectsOf(spec: ShopPokemonSpec): List<String> {
        val species = ResourceLocation.tryParse(spec.species)?.let(PokemonSpecies::getByIdentifier)
        val knownForms = SpeciesText.selectableForms(species).flatMap { it.aspects }.toSet()
        // Any aspect that is not "shiny" and not in any selectable form counts as a feature, so
        // this is the complement of formAspectsAmong for the same species.
        return spec.aspects.filter { it != "shiny" && it !in knownForms }
    }

    /** 形态候选：非 shiny、且在该物种某个可选形态的 aspect 集内。 */
    private fun formAspectsAmong(species: Species?, aspects: List<String>): List<String> {
        val known = SpeciesText.selectableForms(species)
            .map { it.aspects.toSet() }
        // An aspect qualifies if any one selectable form contains it. Input order and duplicates
        // are kept.
        return aspects.filter { it != "shiny" && known.any { f -> it in f } }
    }

    /** 按所编 aspect 解析出的 FormData。 */
    private fun pickedForm(): FormData? = editSpecies?.getForm(editAspects.toSet())

    /** 选中形态的可学招式分桶：优先取服务端下发的招式表（按形态键，缺省用 base），无表时退回客户端 learnset 分桶。 */
    private fun pickedMoveBuckets(): Map<String, List<String>> {
        val species = editSpecies ?: return emptyMap()
        // A server-sent table takes priority over the client learnset. Its form key is the
        // resolved form's aspects joined with ",", or "" when no form resolves, and an unknown key
        // falls back to the table's base buckets.
        PointMarketCache.speciesMoves[species.resourceIdentifier.toString()]?.let { m ->
            return m.forms[pickedForm()?.aspects?.joinToString(",") ?: ""] ?: m.base
        }
        // Used only while no server table is cached. With no resolvable form the result is empty,
        // so legalMoveIds() is empty too.
        return pickedForm()?.let { f -> SpeciesText.learnsetBuckets(f.moves) } ?: emptyMap()
    }

    /** 所编形态可学招式 id 集。 */
    private fun legalMoveIds(): Set<String> = pickedMoveBuckets().values.flatten().toSet()

    /** 未缓存该物种招式表时向服务端请求一次。 */
    private fun requestSpeciesMoves(species: Species?) {
        val sid = species?.resourceIdentifier?.toString() ?: return
        // Only the presence of a cached table stops a request, so calls made before the reply
        // arrives each send again.
        if (sid in PointMarketCache.speciesMoves) return
        sendToServer(RequestSpeciesMovesPayload(sid))
    }

    /** 该物种的招式表是否已缓存；无物种时恒 true。 */
    private fun moveTableReady(species: Species?): Boolean {
        // With no species there is nothing to wait for, so callers treat the table as ready.
        species ?: return true
        return species.resourceIdentifier.toString() in PointMarketCache.speciesMoves
    }

    /** 所编形态的可选特性。 */
    private fun legalAbilities(): List<PotentialAbility> = pickedForm()?.abilities?.toList() ?: emptyList()

    /** 特性名展示：空 → 随机；已知模板 → 显示名；未知 id → 原文。 */
    private fun abilityText(id: String?): Component {
        if (id.isNullOrEmpty()) return Component.translatable("cobblemarket.points.store.field.ability",
            Component.translatable("cobblemarket.points.store.value.random"))
        // An id with no registered ability is shown as its raw text instead of being hidden.
        val name = Abilities.get(id)?.let { Component.translatable(it.displayName) } ?: Component.literal(id)
        return Component.translatable("cobblemarket.points.store.field.ability", name)
    }

}
