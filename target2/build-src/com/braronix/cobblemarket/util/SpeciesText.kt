package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.feature.AbstractChoiceSpeciesFeatureProvider
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureAssignments
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.util.substitute
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.resources.ResourceLocation

/**
 * 宝可梦名 / 招式来源分组 / 资源 id 解析 —— 跨端共用（纯 common，不碰 client/gui）。
 *
 * 显示名由调用方从 `species.translatedName` 实时取（[translationKey] / [translated]），本对象不持语言。
 */
object SpeciesText {

    /**
     * Same value as the first entry of DYNAMAX_ASPECTS.
     */
    const val GMAX_ASPECT = "gmax"

    /** 极巨化类 aspect：带这些 aspect 的形态与特征值不作为可选项。 */
    private val DYNAMAX_ASPECTS: Set<String> = setOf("gmax", "eternamax")

    /**
     * 需要条件触发的形态 aspect 集合；带任一此类 aspect 的形态视为 gated 形态。
     */
    val GATED_FORM_ASPECTS: Set<String> = setOf(
        "mega", "mega_x", "mega_y", "primal", "crowned", "ultra-fusion",
        // 天气形态
        "sunny-form", "rainy-form", "snowy-form", "sunshine-form",
        "zen-mode", "blade-forme", "ash", "active-mode", "complete-percent", "busted-form",
        "school-form", "gulping-form", "gorging-form",
        "noice_face", "hangry-mode",
        "hero-form",
        "terastal-form",
        "stellar-form",
    )

    /**
     * 不作为可选特征的特征名（比较前 '-' 统一替换为 '_'）。
     */
    private val EXCLUDED_FEATURES: Set<String> = setOf("mega_evolution", "dynamax_form", "region_bias")

    /**
     * 该 [FormData] 是否为 gated 形态：任一 aspect 落在 [GATED_FORM_ASPECTS] 内。
     */
    fun isGatedForm(form: FormData): Boolean =
        form.aspects.any { it in GATED_FORM_ASPECTS }

    /** aspect 任一命中 [GATED_FORM_ASPECTS] 即认定为 gated。 */
    fun hasGatedAspect(aspects: Collection<String>): Boolean =
        aspects.any { it in GATED_FORM_ASPECTS }

    /** 可选形态：[species.forms] 去掉带 gmax/eternamax aspect 的形态。 */
    fun selectableForms(species: Species?): List<FormData> =
        (species?.forms ?: emptyList()).filter { form -> form.aspects.none { it in DYNAMAX_ASPECTS } }

    /**
     * 可选形态值列表，[ (值 = aspects 逗号拼接，显示 = 各 aspect 显示名以 "/" 拼接) ]，按值去重。
     * 无 aspects 的形态不列。
     */
    fun selectableFormAspects(species: Species?): List<Pair<String, String>> {
        if (species == null) return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        // Deduplicating on the joined value keeps only the first form for each aspect combination,
        // in form order.
        val seenAspect = LinkedHashSet<String>()
        for (form in selectableForms(species)) {
            val aspects = form.aspects
            if (aspects.isNotEmpty()) {
                // Aspects are joined with ',' for the value, e.g. ["alolan","shiny"] gives
                // "alolan,shiny" shown as their labels joined by "/".
                val value = aspects.joinToString(",")
                if (seenAspect.add(value)) {
                    out.add(value to aspects.joinToString("/") { aspectLabel(it) })
                }
            }
        }
        return out
    }

    /** aspect 的本地化显示名（`cobblemarket.aspect.<aspect>`，缺省回退 aspect 本身）。 */
    fun aspectLabel(aspect: String): String = aspectText(aspect).string

    fun aspectText(aspect: String): Component {
        val key = "cobblemarket.aspect.$aspect"
        // Minecraft's translatable text returns the key itself when no translation exists, so an
        // equal string means "missing"; the aspect is then shown as-is.
        return if (Component.translatable(key).string == key) {
            Component.literal(aspect)
        } else {
            Component.translatable(key)
        }
    }

    /**
     * 所有已实现种族的资源 id → 其可选特征组 [FeatureCandidates]；没有特征组的种族不列。
     */
    fun allFeatureAspects(): Map<String, List<FeatureCandidates>> {
        val out = LinkedHashMap<String, List<FeatureCandidates>>()
        for (species in PokemonSpecies.getImplemented()) {
            val groups = featureGroupsFor(species)
            // Species are keyed by resource id string in implemented order, and species with no
            // groups are omitted.
            if (groups.isNotEmpty()) out[species.resourceIdentifier.toString()] = groups
        }
        return out
    }

    /** 按招式来源分组的招式名（组内去重并排序）。 */
    fun learnsetBuckets(learnset: Learnset): Map<String, List<String>> = mapOf(
        MoveSources.LEVEL to learnset.levelUpMoves.values.flatten().map { it.name },
        MoveSources.TM to learnset.tmMoves.map { it.name },
        MoveSources.EGG to learnset.eggMoves.map { it.name },
        MoveSources.TUTOR to learnset.tutorMoves.map { it.name },
        MoveSources.EVOLUTION to learnset.evolutionMoves.map { it.name },
        MoveSources.FORM_CHANGE to learnset.formChangeMoves.map { it.name },
    ).mapValues { (_, ids) -> ids.distinct().sorted() }

    /** 招式来源分组的 key 及其显示顺序。 */
    object MoveSources {
        const val LEVEL = "level"
        const val TM = "tm"
        const val EGG = "egg"
        const val TUTOR = "tutor"
        const val EVOLUTION = "evolution"
        const val FORM_CHANGE = "form_change"

        /**
         * Display order of the buckets; learnsetBuckets returns a plain map, so callers should
         * iterate this list for a fixed order.
         */
        val ORDER: List<String> = listOf(LEVEL, TM, EGG, TUTOR, EVOLUTION, FORM_CHANGE)
    }

    /** 该种族的可选（AbstractChoice）特征提供者，已排除 [EXCLUDED_FEATURES]。 */
    private fun choiceProvidersFor(species: Species): List<AbstractChoiceSpeciesFeatureProvider<*>> =
        // 对每个特征名先精确查，查不到再以 '-'→'_' 兜底。
        (species.features + SpeciesFeatureAssignments.getFeatures(species)).distinct()
            .filter { it.replace('-', '_') !in EXCLUDED_FEATURES }
            .mapNotNull { f ->
                SpeciesFeatures.getResourceFeature(f) ?: SpeciesFeatures.getResourceFeature(f.replace('-', '_'))
            }
            .filterIsInstance<AbstractChoiceSpeciesFeatureProvider<*>>()

    /** 把选中的特征 aspect 写入宝可梦对应的特征（同名特征先移除）。返回写入的特征数。 */
    fun applyFeatureAspects(pokemon: Pokemon, species: Species, selected: Collection<String>): Int {
        // An empty selection writes nothing and returns 0 without querying any providers.
        if (selected.isEmpty()) return 0
        var applied = 0
        choiceProvidersFor(species).forEach { provider ->
            val choices: List<String> = when (val c: Any = provider.choices) {
                is List<*> -> c.filterIsInstance<String>()
                is Map<*, *> -> c.keys.filterIsInstance<String>()
                else -> emptyList()
            }
            // Each choice is substituted into the provider's aspectFormat and compared with the
            // selected aspects; only the first choice that matches is written, and providers with
            // no match are skipped.
            val hit = choices.firstOrNull { choice ->
                provider.aspectFormat.substitute("choice", choice) in selected
            } ?: return@forEach
            // Features are written under the provider's first key only; a provider with no keys is
            // skipped and not counted.
            val name = provider.keys.firstOrNull() ?: return@forEach
            // Any existing feature with the same name is removed first, so the pokemon never
            // carries two values for one feature.
            pokemon.features.removeIf { it.name == name }
            pokemon.features.add(StringSpeciesFeature(name, hit))
            applied++
        }
        return applied
    }

    /** 特征组标签本地化（`cobblemarket.feature.<key>`）。未知 key 原样返回。 */
    fun featureGroupLabel(key: String): String {
        val k = "cobblemarket.feature.$key"
        val t = Component.translatable(k).string
        return if (t == k) key else t
    }

    /** 特征 aspect 的本地化显示名。优先 Cobblemon 自带表单名 `cobblemon.ui.pokedex.info.form.<aspect>`；
     *  没有 → 取 aspect 最后一个 '-' 之后的部分，在 cobblemon / minecraft 命名空间下查同名物品的显示名；
     *  再不行原样。 */
    fun featureValueText(aspect: String): Component {
        val k = "cobblemon.ui.pokedex.info.form.$aspect"
        if (Component.translatable(k).string != k) return Component.translatable(k)
        // Only the part after the last '-' is used as the item path, e.g. "pattern-red" looks up
        // "cobblemon:red" and then "minecraft:red"; an aspect with no '-' is used whole.
        val s = aspect.substringAfterLast('-')
        // Registry lookup is wrapped in runCatching, so any failure here falls back to the literal
        // aspect instead of propagating.
        val itemName = runCatching {
            listOf("cobblemon", "minecraft").firstNotNullOfOrNull { ns ->
                val loc = ResourceLocation.tryParse("$ns:$s") ?: return@firstNotNullOfOrNull null
                val item = BuiltInRegistries.ITEM.getOptional(loc).orElse(null)
                val c = item?.defaultInstance?.hoverName
                // An item whose hover name is empty counts as no match, so the next namespace or
                // the literal aspect is tried.
                if (c != null && c.string.isNotEmpty()) c else null
            }
        }.getOrNull()
        return itemName ?: Component.literal(aspect)
    }

    /** 特征 aspect 的显示名字符串（见 [featureValueText]）。 */
    fun featureValueLabel(aspect: String): String = featureValueText(aspect).string

    /** 该种族的可选特征组（已排除 [EXCLUDED_FEATURES] 与极巨化 aspect）。 */
    private fun featureGroupsFor(species: Species): List<FeatureCandidates> {
        val candidates = choiceProvidersFor(species)
            .mapNotNull { p ->
                val all = p.getAllAspects()
                // getAllAspects may return a map or a list; only String entries are kept, and any
                // other shape yields no aspects.
                val raw: List<String> = when (all) {
                    is Map<*, *> -> all.keys.filterIsInstance<String>()
                    is List<*> -> all.filterIsInstance<String>()
                    else -> emptyList()
                }
                // Empty aspects and gmax/eternamax are dropped, and a provider left with nothing
                // is not listed as a group.
                val aspects = raw.filter { it.isNotEmpty() && it !in DYNAMAX_ASPECTS }.distinct()
                if (aspects.isEmpty()) return@mapNotNull null
                // A provider with no key or default gets an empty string for that field.
                FeatureCandidates(p.keys.firstOrNull().orEmpty(), p.default.orEmpty(), aspects)
            }
        // 同一 key 只留首个。
        return candidates.distinctBy { it.key }
    }

    /** 规格的显示名；无翻译时回退 species.name。 */
    fun displayName(species: Species): String {
        val key = translationKey(species)
        val t = Component.translatable(key).string
        return if (t == key) species.name else t
    }

    /** 名字/资源 id → 候选列表（多个即歧义）。精确 id/名字或完整翻译名命中即唯一，
     *  否则按翻译名子串（忽略大小写）匹配。 */
    fun candidatesByNameOrId(input: String): List<Species> {
        val q = input.trim()
        if (q.isEmpty()) return emptyList()
        if (q.contains(":")) {
            val id = ResourceLocation.tryParse(q) ?: return emptyList()
            val s = PokemonSpecies.getByIdentifier(id) ?: return emptyList()
            return listOf(s)
        }
        // Spaces become underscores and case is folded with Locale.ROOT, so "Mr Mime" becomes
        // "mr_mime" regardless of the system locale.
        val id = q.lowercase(java.util.Locale.ROOT).replace(" ", "_")
        val all = PokemonSpecies.getImplemented()
        // An exact id or name match wins outright, before any translated-name matching.
        all.firstOrNull { it.showdownId() == id || it.name == id }?.let { return listOf(it) }
        all.firstOrNull { it.translatedName.string == q }?.let { return listOf(it) }
        val out = LinkedHashMap<String, Species>()
        for (s in all) {
            // Substring matches are collected by resource id, so each species appears once and in
            // implemented order.
            if (s.translatedName.string.contains(q, ignoreCase = true)) {
                out.putIfAbsent(s.resourceIdentifier.toString(), s)
            }
        }
        return out.values.toList()
    }

    /** 名字/资源 id → 规格资源 id。含 ':' 的输入原样返回；否则依次按 showdownId/名字、完整翻译名、
     *  翻译名子串（忽略大小写）解析。未命中回 null。 */
    fun resolveByNameOrId(input: String): String? {
        val q = input.trim()
        if (q.isEmpty()) return null
        // Input containing ':' is returned unchecked, even if no such species exists;
        // candidatesByNameOrId instead validates it.
        if (q.contains(":")) return q
        val id = q.lowercase(java.util.Locale.ROOT).replace(" ", "_")
        val all = PokemonSpecies.getImplemented()
        all.firstOrNull { it.showdownId() == id || it.name == id }
            ?.let { return it.resourceIdentifier.toString() }
        all.firstOrNull { it.translatedName.string == q }
            ?.let { return it.resourceIdentifier.toString() }
        // Unlike candidatesByNameOrId, an ambiguous substring returns the first hit rather than
        // every candidate.
        all.firstOrNull { it.translatedName.string.contains(q, ignoreCase = true) }
            ?.let { return it.resourceIdentifier.toString() }
        return null
    }

    // ---- 显示名：由调用方实时取，本对象不持语言 ----

    /** 规格显示名的翻译 key（`<namespace>.species.<showdownId>.name`）。 */
    fun translationKey(species: Species): String {
        val tc = species.translatedName.contents
        // The key carried by translatedName is preferred; the built key is used only when its
        // contents are not translatable.
        return if (tc is TranslatableContents) tc.key
        else "${species.resourceIdentifier.namespace}.species.${species.showdownId()}.name"
    }

    /** 规格的可本地化显示名。 */
    fun translated(species: Species): Component = Component.translatable(translationKey(species))

    /** 由规格资源 id 求其翻译 key；未知规格按 `<namespace>.species.<path>.name` 拼出
     *  （无 namespace 时默认 cobblemon）。 */
    fun translationKeyOf(speciesId: String): String {
        val id = ResourceLocation.tryParse(speciesId)
        val species = id?.let { PokemonSpecies.getByIdentifier(it) }
        if (species != null) return translationKey(species)
        // With no ':' the namespace defaults to cobblemon and the whole string becomes the path,
        // e.g. "pikachu" gives "cobblemon.species.pikachu.name".
        val ns = speciesId.substringBefore(':', "cobblemon")
        return "$ns.species.${speciesId.substringAfterLast(':')}.name"
    }

}
/** 一个特征组：[key] 特征名、[default] 默认值、[values] 全部可选 aspect。 */
data class FeatureCandidates(val key: String, val default: String, val values: List<String>)
