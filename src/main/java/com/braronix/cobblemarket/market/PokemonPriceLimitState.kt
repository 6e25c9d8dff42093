package com.braronix.cobblemarket.market

import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** 叠加两条价格界限：下限与上限分别相加（封顶 Int.MAX_VALUE）；任一方无上限则结果无上限；结果无任何约束时返回 null。 */
fun mergePriceBounds(a: PriceBounds?, b: PriceBounds?): PriceBounds? {
    // Merging with a missing side returns the other bounds unchanged, so a single rule's bounds
    // pass through as-is, e.g. an empty min/max pair is not collapsed to null.
    if (a == null) return b
    if (b == null) return a
    // 下限同样叠加，缺失的下限按 0 计。
    val min = ((a.min ?: 0).toLong() + (b.min ?: 0).toLong())
        .coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    // Example: max 100 and 50 gives 150; max 100 and null gives null, because one unbounded rule
    // leaves the sum unbounded.
    val max = if (a.max != null && b.max != null)
        (a.max.toLong() + b.max.toLong()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    else null
    return if (min == 0 && max == null) null else PriceBounds(min, max)
}

/**
 * Whether [pokemon] falls under a rule for [speciesId] with these conditions, read as RuleReasonText
 * shows them: form aspects `*`/`**` any form, empty the default form, else one of them; variant
 * aspects empty any, else one of them; shiny -1 any, 0 not, 1 only; hyper-training 0 any, 1 some
 * stat trained, 2 none.
 */
fun ruleMatches(pokemon: Pokemon, speciesId: String, aspects: List<String>, variantAspects: List<String>, shinyFilter: Int, htFilter: Int): Boolean {
    if (pokemon.species.resourceIdentifier.toString() != speciesId) return false
    val form = when {
        "*" in aspects || "**" in aspects -> true
        aspects.isEmpty() -> pokemon.form == pokemon.species.standardForm
        else -> aspects.any { it in pokemon.aspects }
    }
    val variant = variantAspects.isEmpty() || variantAspects.any { it in pokemon.aspects }
    val shiny = shinyFilter == -1 || pokemon.shiny == (shinyFilter == 1)
    val ht = htFilter == 0 || pokemon.ivs.hyperTrainedIVs.isNotEmpty() == (htFilter == 1)
    return form && variant && shiny && ht
}

/** A blacklist rule holds [pokemon] when its species and conditions match and each set IV (0..31) is reached. */
fun PokemonBlacklistEntry.matches(pokemon: Pokemon): Boolean =
    ruleMatches(pokemon, speciesId, aspects, variantAspects, shinyFilter, htFilter) && ivsReach(pokemon, ivHp, ivAtk, ivDef, ivSpAtk, ivSpDef, ivSpd)

/** Whether [pokemon]'s IVs reach each minimum that is set (negative: any): HP, Atk, Def, SpAtk, SpDef, Speed. */
fun ivsReach(pokemon: Pokemon, hp: Int, atk: Int, def: Int, spAtk: Int, spDef: Int, spd: Int): Boolean =
    listOf(Stats.HP to hp, Stats.ATTACK to atk, Stats.DEFENCE to def, Stats.SPECIAL_ATTACK to spAtk, Stats.SPECIAL_DEFENCE to spDef, Stats.SPEED to spd)
        .all { (stat, min) -> min < 0 || (pokemon.ivs[stat] ?: 0) >= min }

/**
 * A price limit for a species in one currency. The conditions read as a blacklist rule's; [vCount]
 * (-1: any) is the number of perfect (31) IVs the Pokémon has. A null bound is no bound.
 */
data class PokemonPriceLimitEntry(
    val speciesId: String,
    val aspects: List<String>,
    val variantAspects: List<String>,
    val shinyFilter: Int,
    val htFilter: Int,
    val vCount: Int,
    val minPrice: Int?,
    val maxPrice: Int?,
    val currency: String,
) {
    fun matches(pokemon: Pokemon): Boolean =
        ruleMatches(pokemon, speciesId, aspects, variantAspects, shinyFilter, htFilter) &&
            (vCount < 0 || Stats.PERMANENT.count { pokemon.ivs[it] == 31 } == vCount)
}

/** The Pokémon price limits, as the world's save holds them (no payload adds or removes one). */
class PokemonPriceLimitState : SavedData() {
    private val entries = mutableListOf<PokemonPriceLimitEntry>()

    val all: List<PokemonPriceLimitEntry> get() = entries.toList()

    /** The limits matching [pokemon] in [currency], stacked; null when none binds; the last match names the reason. */
    fun boundsFor(pokemon: Pokemon, currency: String): Pair<PriceBounds, PokemonPriceLimitEntry>? {
        val matched = entries.filter { it.currency == currency && it.matches(pokemon) }
        val bounds = matched.map { PriceBounds(it.minPrice, it.maxPrice) }.fold(null as PriceBounds?, ::mergePriceBounds)
        return bounds?.let { it to matched.last() }
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        nbt.put("entries", ListTag().apply {
            for (e in entries) add(CompoundTag().apply {
                putString("species", e.speciesId)
                put("aspects", ListTag().apply { e.aspects.forEach { add(StringTag.valueOf(it)) } })
                put("variants", ListTag().apply { e.variantAspects.forEach { add(StringTag.valueOf(it)) } })
                putInt("shiny", e.shinyFilter); putInt("ht", e.htFilter); putInt("v", e.vCount)
                e.minPrice?.let { putInt("min", it) }; e.maxPrice?.let { putInt("max", it) }
                putString("currency", e.currency)
            })
        })
        return nbt
    }

    companion object {
        private fun strings(t: CompoundTag, key: String) = t.getList(key, Tag.TAG_STRING.toInt()).map { it.asString }

        private val TYPE = SavedData.Factory({ PokemonPriceLimitState() }, { nbt, _ ->
            PokemonPriceLimitState().apply {
                for (tag in nbt.getList("entries", Tag.TAG_COMPOUND.toInt())) {
                    val t = tag as CompoundTag
                    entries += PokemonPriceLimitEntry(t.getString("species"), strings(t, "aspects"), strings(t, "variants"),
                        t.getInt("shiny"), t.getInt("ht"), t.getInt("v"),
                        if (t.contains("min")) t.getInt("min") else null, if (t.contains("max")) t.getInt("max") else null,
                        t.getString("currency"))
                }
            }
        }, null)

        fun get(server: MinecraftServer): PokemonPriceLimitState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_pokemon_price_limits")
    }
}
