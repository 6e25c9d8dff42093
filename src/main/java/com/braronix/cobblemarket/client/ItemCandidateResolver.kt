package com.braronix.cobblemarket.client

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items

object ItemCandidateResolver {
    fun resolve(input: String): List<ItemCandidate> {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Input that already holds a namespace is taken as one id with no search, even when no
        // such item exists.
        if (':' in trimmed) return listOf(basic(trimmed))

        // Spaces become underscores so that typed names like "poke ball" match id paths.
        val lower = trimmed.lowercase().replace(" ", "_")
        // Insertion order sets the ranking: exact ids first, then path, name and index matches.
        // Duplicates keep their first, higher-ranked place.
        val out = LinkedHashMap<String, ItemCandidate>()
        // Exact id in the cobblemon and minecraft namespaces
        for (ns in listOf("cobblemon", "minecraft")) {
            ResourceLocation.tryParse("$ns:$lower")?.takeIf { BuiltInRegistries.ITEM.get(it) != Items.AIR }
                ?.let { addCandidate(out, basic(it.toString())) }
        }
        // Matching path, exact display name, then display name containing the input
        for (item: Item in BuiltInRegistries.ITEM) {
            val id = BuiltInRegistries.ITEM.getKey(item)
            if (id.path == lower) addCandidate(out, basic(id.toString()))
        }
        for (item: Item in BuiltInRegistries.ITEM) {
            val id = BuiltInRegistries.ITEM.getKey(item)
            if (item.description.string == trimmed) addCandidate(out, basic(id.toString()))
        }
        for (item: Item in BuiltInRegistries.ITEM) {
            val id = BuiltInRegistries.ITEM.getKey(item)
            // The display name searches use the trimmed input with its case kept, while the id
            // searches are lowercased.
            if (item.description.string.contains(trimmed)) addCandidate(out, basic(id.toString()))
        }
        // Search index: strict id matches and variant candidates
        for (id in ItemSearchIndex.itemIdsMatchingStrict(input)) {
            addCandidate(out, basic(id))
        }
        for (c in ItemSearchIndex.variantCandidates(input)) {
            addCandidate(out, c)
        }
        return out.values.toList()
    }

    /** Candidate for a plain item id without components. */
    private fun basic(itemId: String): ItemCandidate {
        val rl = ResourceLocation.tryParse(itemId) ?: return ItemCandidate(itemId, null, itemId)
        val item = BuiltInRegistries.ITEM.get(rl)
        return if (item == Items.AIR) ItemCandidate(itemId, null, itemId)
        else ItemCandidate(itemId, null, displayNameOf(itemId))
    }

    /**
     * Display name of an item id; falls back to the id itself for unknown items and to the
     * path when the name is not translated.
     */
    fun displayNameOf(itemId: String): String {
        val rl = ResourceLocation.tryParse(itemId) ?: return itemId
        val item = BuiltInRegistries.ITEM.get(rl)
        if (item == Items.AIR) return itemId
        val n = item.description.string
        // When a name has no translation, the string comes back as the raw translation key, so the
        // id path is shown in its place.
        return if (n == item.descriptionId) rl.path else n
    }

    private fun addCandidate(out: LinkedHashMap<String, ItemCandidate>, candidate: ItemCandidate) {
        // The key joins the id and the components spec, so the same item with different components
        // is kept as separate candidates.
        val k = "${candidate.itemId}|${candidate.componentsSpec?.toString() ?: ""}"
        out.putIfAbsent(k, candidate)
    }
}
