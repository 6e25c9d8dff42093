/*
 * Converts gacha tiers and bans to and from NBT compound tags. The writers leave out optional
 * fields that hold their default values, and the readers fill those defaults back in. Weights are
 * clamped to 0..MAX_GACHA_WEIGHT, chances to 0..1 and colors to 24 bits. The reader also enforces
 * the list caps and skips malformed elements one at a time, logging a warning for each. Item picks
 * and the Pokémon template reuse the shop entry body codec. When a stored tier has no sources,
 * reading it migrates its picks and labels into the source-based roster.
 */
package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag

/** Hard caps applied when gacha tiers are written and read. */
const val MAX_GACHA_TIERS = 8

/**
 * readGachaTier trims the name, cuts it to this length and then removes every "§". The result can
 * therefore end up shorter than the cap.
 */
const val MAX_GACHA_TIER_NAME_LENGTH = 16

/**
 * This cap is applied again after legacy label expansion, so expanded species beyond it are
 * dropped.
 */
const val MAX_GACHA_SPECIES_PICKS = 4096

const val MAX_GACHA_LABELS = 64

const val MAX_GACHA_ITEMS = 4096

const val MAX_GACHA_BANS = 64

const val MAX_GACHA_ITEM_BANS = 64

const val MAX_GACHA_ASPECTS = 32

const val MAX_GACHA_SOURCES = 32

/** Built-in roster source id covering all species. */
const val GACHA_SOURCE_ALL_ID = "all_species"

const val MAX_GACHA_WEIGHT = 10_0000 // upper bound for tier and entry weights

/**
 * The kind comes from the tier's contents, not from its stored kind. A tier with neither species
 * picks nor items reports POKEMON.
 */
fun GachaTier.effectiveKind(): GachaTierKind = when {
    speciesPicks.isNotEmpty() && items.isNotEmpty() -> GachaTierKind.BOTH
    items.isNotEmpty() -> GachaTierKind.ITEM
    else -> GachaTierKind.POKEMON
}

/** [effectiveKind] in the plain form some callers use. */
@JvmName("effectiveKindOf")
fun effectiveKind(tier: GachaTier): GachaTierKind = tier.effectiveKind()

/** Placeholder species written into stored template entries. */
const val GACHA_TEMPLATE_SPECIES = "__gacha_template__"

/**
 * Weight is always written. Each chance is written only when it is above 0, and the reader maps a
 * missing chance back to 0f, so a negative chance reads back as 0f.
 */
fun writeGachaTier(tier: GachaTier): CompoundTag = CompoundTag().apply {
    putString("id", tier.id)
    putString("name", tier.name)
    putString("kind", tier.kind.id)
    putInt("weight", tier.weight.coerceIn(0, MAX_GACHA_WEIGHT))
    if (tier.shinyChance > 0f) putFloat("shinyChance", tier.shinyChance.coerceIn(0f, 1f))
    if (tier.alphaChance > 0f) putFloat("alphaChance", tier.alphaChance.coerceIn(0f, 1f))
    if (tier.labels.isNotEmpty()) putStringList(this, "labels", tier.labels)
    // A missing "speciesPicks" key reads back as an empty list, so an empty tag is not stored.
    val picksTag = ListTag()
    tier.speciesPicks.forEach { pick ->
        picksTag.add(CompoundTag().apply {
            putString("species", pick.species)
            if (pick.aspects.isNotEmpty()) putStringList(this, "aspects", pick.aspects)
            // A pick weight of null writes no key, and the reader restores it as null rather than
            // a default.
            pick.weight?.let { putInt("weight", it.coerceIn(0, MAX_GACHA_WEIGHT)) }
            pick.shinyChance?.let { putFloat("shinyChance", it.coerceIn(0f, 1f)) }
        })
    }
    if (!picksTag.isEmpty()) put("speciesPicks", picksTag)
    val itemsTag = ListTag()
    // Each item is wrapped in an "item" ShopEntry with 0L so that writeShopEntryBody can serialize
    // it. The pick weight sits beside the entry fields in the same compound.
    tier.items.forEach { ip ->
        itemsTag.add(CompoundTag().apply {
            putInt("weight", ip.weight.coerceIn(0, MAX_GACHA_WEIGHT))
            writeShopEntryBody(
                this,
                ShopEntry(kind = "item", 0L, item = ip.item),
            )
        })
    }
    if (!itemsTag.isEmpty()) put("items", itemsTag)
    tier.template?.let { spec ->
        put("template", CompoundTag().apply {
            // The template is stored with its species replaced by GACHA_TEMPLATE_SPECIES, so the
            // stored template names no real species.
            writeShopEntryBody(
                this,
                ShopEntry(
                    kind = "pokemon",
                    0L,
                    pokemon = spec.copy(
                        species = GACHA_TEMPLATE_SPECIES,
                    ),
                ),
            )
        })
    }
    if (tier.announce) putBoolean("announce", true)
    // Only the low 24 bits are kept, for example 0xFF123456 becomes 0x123456.
    if (tier.color != 0) putInt("color", tier.color and 0xFFFFFF)
    tier.itemTemplate?.let { t ->
        val lo = t.minCount.coerceIn(1, 64)
        val hi = t.maxCount.coerceIn(lo, 64)
        if (lo > 1 || hi > 1) put("itemTemplate", CompoundTag().apply {
            putInt("minCount", lo)
            putInt("maxCount", hi)
        })
    }
    val sourcesTag = ListTag()
    // Sources are capped here as well as when reading.
    tier.sources.take(MAX_GACHA_SOURCES).forEach { s ->
        sourcesTag.add(CompoundTag().apply {
            putString("id", s.id)
            if (s.label.isNotEmpty()) putString("label", s.label)
        })
    }
    if (!sourcesTag.isEmpty()) put("sources", sourcesTag)
}

/**
 * Returns null when the trimmed id or name is empty. Each list element is parsed in its own try,
 * so one bad element is skipped with a warning instead of dropping the whole tier.
 */
fun readGachaTier(c: CompoundTag): GachaTier? {
    val id = c.getString("id").trim()
    val name = c.getString("name").trim().take(MAX_GACHA_TIER_NAME_LENGTH).replace("§", "")
    if (id.isEmpty() || name.isEmpty()) {
        CobbleMarket.LOGGER.warn("Skipping corrupted gacha tier: empty id/name")
        return null
    }
    val rawPicks = buildList {
        if (c.contains("speciesPicks")) {
            c.getList("speciesPicks", Tag.TAG_COMPOUND.toInt()).forEach { el ->
                try {
                    val pc = el as CompoundTag
                    val rawSpecies = pc.getString("species").trim()
                    // Picks with a blank species are skipped without a warning.
                    if (rawSpecies.isEmpty()) return@forEach
                    add(
                        GachaSpeciesPick(
                            species = rawSpecies,
                            aspects = readStringList(pc, "aspects").take(MAX_GACHA_ASPECTS),
                            weight = if (pc.contains("weight")) pc.getInt("weight").coerceIn(0, MAX_GACHA_WEIGHT) else null,
                            shinyChance = if (pc.contains("shinyChance")) pc.getFloat("shinyChance").coerceIn(0f, 1f) else null,
                        ),
                    )
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping corrupted gacha species pick: {}", e.message)
                }
            }
        }
    }
    val rawItems = buildList {
        if (c.contains("items")) {
            c.getList("items", Tag.TAG_COMPOUND.toInt()).forEach { el ->
                try {
                    val ic = el as CompoundTag
                    // A missing item weight defaults to 1, while a species pick with a missing
                    // weight keeps null.
                    val weight = if (ic.contains("weight")) ic.getInt("weight").coerceIn(0, MAX_GACHA_WEIGHT) else 1
                    // Entries that fail to read, or that carry no item, are dropped silently.
                    val entry = readShopEntryBody(ic) ?: return@forEach
                    val item = entry.item ?: return@forEach
                    add(GachaItemPick(item, weight))
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping corrupted gacha item: {}", e.message)
                }
            }
        }
    }
    val template = if (c.contains("template")) {
        try {
            // Only the Pokémon part of the stored entry is kept. An exception here leaves the tier
            // without a template rather than failing it.
            readShopEntryBody(c.getCompound("template"))?.pokemon
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Skipping corrupted gacha template: {}", e.message)
            null
        }
    } else {
        null
    }
    val itemTemplate = if (c.contains("itemTemplate")) {
        try {
            val tc = c.getCompound("itemTemplate")
            val lo = if (tc.contains("minCount")) tc.getInt("minCount").coerceIn(1, 64) else 1
            // hi defaults to lo and is then raised to at least lo, so min 10 with max 3 reads as
            // 10..10.
            val hi = (if (tc.contains("maxCount")) tc.getInt("maxCount").coerceIn(1, 64) else lo).coerceAtLeast(lo)
            GachaItemTemplate(lo, hi)
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Skipping corrupted gacha item template: {}", e.message)
            null
        }
    } else {
        null
    }
    val roster = buildList {
        if (c.contains("sources")) {
            c.getList("sources", Tag.TAG_COMPOUND.toInt()).forEach { el ->
                try {
                    val sc = el as CompoundTag
                    val sid = sc.getString("id").trim()
                    if (sid.isEmpty()) return@forEach
                    // The label is trimmed and cut to 64 characters. A missing label becomes "".
                    add(GachaSource(sid, if (sc.contains("label")) sc.getString("label").trim().take(64) else ""))
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping corrupted gacha source: {}", e.message)
                }
            }
        }
    }
    var sources = roster
    // Labels and picks are capped before the migration below, and picks are capped again after it.
    var labels = readStringList(c, "labels").take(MAX_GACHA_LABELS)
    var speciesPicks = rawPicks.take(MAX_GACHA_SPECIES_PICKS)

    // Legacy tiers without sources keep their roster in picks/labels: add the all-species
    // source plus one source per label, expand each label into its species picks, and
    // clear the labels.
    if (sources.isEmpty() && (speciesPicks.isNotEmpty() || labels.isNotEmpty())) {
        val migrated = mutableListOf<GachaSource>()
        val appended = mutableListOf<GachaSpeciesPick>()
        // The all-species source always comes first in a migrated roster.
        migrated.add(GachaSource(GACHA_SOURCE_ALL_ID))
        labels.forEach { label ->
            migrated.add(GachaSource("label_$label", label))
            try {
                // Expansion uses whatever species the PokemonSpecies registry holds at read time,
                // so the picks produced depend on when the tier is loaded.
                PokemonSpecies.species.filter { it.labels.contains(label) }.forEach { species ->
                    appended.add(GachaSpeciesPick(species.resourceIdentifier.toString()))
                }
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("Failed expanding legacy gacha label {}: {}", label, e.message)
            }
        }
        // Duplicates are keyed on species plus joined aspects, and distinctBy keeps the first
        // occurrence. A stored pick "x" with no aspects therefore wins over an expanded "x", and
        // its weight and shiny chance are kept.
        speciesPicks = (speciesPicks + appended)
            .distinctBy { it.species + "|" + it.aspects.joinToString(",") }
            .take(MAX_GACHA_SPECIES_PICKS)
        labels = emptyList()
        sources = migrated
    }

    // The stored kind is passed to GachaTierKind.fromId, or null when absent. effectiveKind may
    // still report a different kind from the contents.
    return GachaTier(
        id = id,
        name = name,
        kind = GachaTierKind.fromId(if (c.contains("kind")) c.getString("kind") else null),
        weight = if (c.contains("weight")) c.getInt("weight").coerceIn(0, MAX_GACHA_WEIGHT) else 1,
        shinyChance = if (c.contains("shinyChance")) c.getFloat("shinyChance").coerceIn(0f, 1f) else 0f,
        speciesPicks = speciesPicks,
        labels = labels,
        items = rawItems.take(MAX_GACHA_ITEMS),
        template = template,
        sources = sources.take(MAX_GACHA_SOURCES),
        alphaChance = if (c.contains("alphaChance")) c.getFloat("alphaChance").coerceIn(0f, 1f) else 0f,
        itemTemplate = itemTemplate,
        announce = c.contains("announce") && c.getBoolean("announce"),
        // Masked to 0xRRGGBB.
        color = if (c.contains("color")) c.getInt("color") and 0xFFFFFF else 0,
    )
}

/**
 * Aspects are written only when non-empty, and readGachaBan treats a missing list as empty.
 */
fun writeGachaBan(ban: GachaBan): CompoundTag = CompoundTag().apply {
    putString("species", ban.species)
    if (ban.aspects.isNotEmpty()) putStringList(this, "aspects", ban.aspects)
}

/**
 * A ban with a blank species is rejected as null. Aspects are capped at MAX_GACHA_ASPECTS on read.
 */
fun readGachaBan(c: CompoundTag): GachaBan? {
    val species = c.getString("species").trim()
    if (species.isEmpty()) return null
    return GachaBan(species, readStringList(c, "aspects").take(MAX_GACHA_ASPECTS))
}
