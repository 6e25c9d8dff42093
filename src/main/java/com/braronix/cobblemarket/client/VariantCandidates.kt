/*
 * Narrows a caller-supplied list of variant categories to the aspects a rule can target for one
 * species. filteredGroups removes aspects already claimed by the species' selectable forms and,
 * when the species' model variations list any aspects, keeps only those; aspectList flattens the
 * result. Each species' model aspect set is looked up once and memoised in a shared map, including
 * null results.
 */
package com.braronix.cobblemarket.client

import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.util.FeatureCandidates
import com.braronix.cobblemarket.util.SpeciesText

/**
 * 精灵规则里"变种"一格的候选来源：从给定的变种类别里滤掉物种形态
 * （SpeciesText.selectableForms）已声明的 aspect，并在模型资产可用时只保留资产里真有的 aspect。
 */
object VariantCandidates {

    /** 可作规则目标的变种 aspect（拍平 [filteredGroups]）。 */
    fun aspectList(species: Species?, groups: List<FeatureCandidates>): List<String> =
        filteredGroups(species, groups).flatMap { it.aspects }

    /**
     * 按物种收窄变种类别：去掉形态 aspect，且模型资产有该物种的 aspect 集合时只保留其中的；
     * 收窄后为空的类别整个丢弃。未指定物种时只去掉空类别。
     */
    fun filteredGroups(species: Species?, groups: List<FeatureCandidates>): List<FeatureCandidates> {
        if (species == null) return groups.filter { it.aspects.isNotEmpty() }
        val formAspects = SpeciesText.selectableForms(species).flatMap { it.aspects }.toSet()
        val modeled = modelAspectsOf(species)
        // A null model set disables the asset check. For example, category aspects [a, b] with
        // form aspects {a} and modeled {b, c} leave only [b].
        return groups.mapNotNull { g ->
            val visible = g.aspects.filter { a ->
                a !in formAspects && (modeled == null || a in modeled)
            }
            if (visible.isEmpty()) null else g.copy(aspects = visible)
        }
    }

    /**
     * Grows with every distinct species queried and is never cleared; a key stored with null still
     * counts as present, so absent or failed lookups are not retried.
     */
    private val modelCache = LinkedHashMap<String, Set<String>?>()

    /**
     * 模型资产里这物种各变体的 aspect 集合；没有资产、集合为空或读取出错时为 null。
     * 结果（含 null）按物种 id 缓存。
     */
    private fun modelAspectsOf(species: Species): Set<String>? {
        val id = species.resourceIdentifier
        val key = id.toString()
        // containsKey is used rather than a null check on get, so cached null results also return
        // early.
        if (modelCache.containsKey(key)) return modelCache[key]
        val result = runCatching {
            // A species with no registered variations yields null, and getOrNull turns any
            // exception during the lookup into null as well.
            val resolver = VaryingModelRepository.variations[id] ?: return@runCatching null
            resolver.variations.flatMap { it.aspects }.toSet().takeIf { it.isNotEmpty() }
        }.getOrNull()
        modelCache[key] = result
        return result
    }
}
