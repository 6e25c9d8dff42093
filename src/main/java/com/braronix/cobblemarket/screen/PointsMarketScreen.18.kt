package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.mark.Marks
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokeball.PokeBalls
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.types.tera.TeraTypes
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TypeTextColors
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
    private var editSpecies: Species? = null
    private lateinit var editMoves: String
    private var editFreePick = false

    private fun buildOptionItems(kind: String): List<OptionItem> {
        val s = editSpecies
        when (kind) {
            "ability" -> {
                // Only the free-pick list is sorted; legal abilities keep the order legalAbilities
                // gives.
                return if (editFreePick) Abilities.all().map { a -> OptionItem(a.name, net.minecraft.network.chat.Component.translatable(a.displayName).string, null, null, null) }.sortedBy { it.label }
                else legalAbilities().map { a -> OptionItem(a.template.name, net.minecraft.network.chat.Component.translatable(a.template.displayName).string, null, null, null) }

            }
            "nature" -> {
                // A missing translation returns its own key, so the nature's displayName is used
                // instead.
                return Natures.all().map { n -> OptionItem(label = run { val key = "cobblemon.nature.${n.name.path}"; net.minecraft.network.chat.Component.translatable(key).string.let { if (it == key) n.displayName else it } }, value = n.name.toString()) }
            }
            "feature" -> {
                val groups = featureGroupsOf(s)
                val modeled = modelAspectsOf(s)
                val fixedAspects = SpeciesText.selectableForms(s).flatMap { it.aspects }.toSet()
                val items = mutableListOf<OptionItem>()
                for (g in groups) {
                    // A null model list means no model filter; aspects owned by a selectable form
                    // are left to the form picker.
                    val selectable = g.aspects.filter { (modeled == null || modeled.contains(it)) && it !in fixedAspects }
                    // Groups with nothing selectable get no header or unset row.
                    if (selectable.isEmpty()) continue
                    items.add(OptionItem("", featureGroupLabel(g.key), null, null, null, g.key, true))
                    items.add(OptionItem("", featureUnsetLabel(g), null, null, null, g.key))
                    for (a in selectable) {
                        items.add(OptionItem(a, featureValueLabel(a), null, null, null, g.key))
                    }
                }
                return items
            }
            "ball" -> {
                return PokeBalls.all().map { b -> OptionItem(
                    b.name.toString(),
                    net.minecraft.network.chat.Component.translatable("item.${b.name.namespace}.${b.name.path}").string,
                    itemStackOf(b.name.toString()),
                    ItemNameText.rarityColoredNameById(b.name.toString()) ?: net.minecraft.network.chat.Component.translatable("item.${b.name.namespace}.${b.name.path}")
                ) }
            }
            "form" -> {
                val forms = SpeciesText.selectableFormAspects(s)
                // The empty value stands for the default form and always comes first.
                val items = mutableListOf(OptionItem("", net.minecraft.network.chat.Component.translatable("cobblemarket.points.store.value.default").string))
                forms.forEach { (aspect, label) -> items.add(OptionItem(aspect, label)) }
                return items
            }
            "item" -> return emptyList()
            "tera" -> {
                return TeraTypes.toList().map { t ->
                    val label = t.displayName.string
                    OptionItem(
                        t.id.toString(),
                        label,
                        null,
                        net.minecraft.network.chat.Component.literal(label).withStyle { it.withColor(TypeTextColors.color(t.id.path)) }
                    )
                }
            }
            "carry" -> return emptyList()
            "marks" -> return Marks.all().map { m -> OptionItem(m.identifier.toString(), m.name.string, null, null, m.texture) }.sortedBy { it.label }
        }
        // The empty-value "none" entry always comes first, ahead of the sorted moves.
        val items = mutableListOf(OptionItem(
            "",
            net.minecraft.network.chat.Component.translatable("cobblemarket.points.store.value.none").string
        ))
        // Any kind not matched above is a move slot, so "skill2" gives slot 2; a kind without a
        // numeric suffix gives null and no slot is exempted.
        val cur = kind.removePrefix("skill").toIntOrNull()
        // Moves held by other slots are hidden so no move is picked twice, but this slot's own
        // move stays listed; empty slots block nothing.
        val taken = MoveText.slotIds(editMoves).filterIndexed { i, mv -> i != cur && mv.isNotEmpty() }.toSet()
        // Free pick offers every registered move with no bucket tags.
        val pool: Map<String, Set<String>> = if (editFreePick) Moves.all().associate { m -> m.name to emptySet<String>() } else {
            val merged = LinkedHashMap<String, MutableSet<String>>()
            // A move found in several buckets becomes one entry carrying every bucket name, in
            // first-seen order.
            pickedMoveBuckets().forEach { (bucket, names) -> names.forEach { merged.getOrPut(it) { LinkedHashSet() }.add(bucket) } }
            merged
        }
        // Names that Moves.getByName cannot resolve are dropped rather than listed.
        val sorted = pool.entries.asSequence().filter { it.key !in taken }.mapNotNull { (name, buckets) -> Moves.getByName(name)?.let { OptionItem(name, it.displayName.string, null, MoveText.name(name), null, null, false, buckets) } }
            .sortedBy { it.label }
        items.addAll(sorted)
        return items
    }

}
