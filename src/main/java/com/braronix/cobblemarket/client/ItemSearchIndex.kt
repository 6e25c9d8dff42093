package com.braronix.cobblemarket.client

import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/** Item search over the item registry and the variants (stacks with components) the creative tabs show. */
object ItemSearchIndex {
    /** Every registered item id except air, in registry order. */
    fun allItemIds(): List<String> =
        BuiltInRegistries.ITEM.filter { it != Items.AIR }.map { BuiltInRegistries.ITEM.getKey(it).toString() }

    /**
     * Item ids matching [query] strictly: the lowercased query (spaces as underscores) is contained in the
     * full id, or the query is contained in the item's name. A blank query matches nothing.
     */
    fun itemIdsMatchingStrict(query: String): Collection<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val lower = q.lowercase().replace(" ", "_")
        val out = LinkedHashSet<String>()
        for (item in BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue
            val id = BuiltInRegistries.ITEM.getKey(item).toString()
            if (lower in id || item.description.string.contains(q, ignoreCase = true)) out += id
        }
        return out
    }

    /** Creative-tab stacks that carry components (potions, enchanted books…) whose name contains [query]. */
    fun variantCandidates(query: String): List<ItemCandidate> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return variants().filter { it.displayName.contains(q, ignoreCase = true) }
    }

    private var variantCache: List<ItemCandidate>? = null

    /** Built once per session from the category tabs; empty while no level is loaded. */
    private fun variants(): List<ItemCandidate> {
        variantCache?.let { return it }
        val level = Minecraft.getInstance().level ?: return emptyList()
        val params = CreativeModeTab.ItemDisplayParameters(level.enabledFeatures(), false, level.registryAccess())
        val out = LinkedHashMap<String, ItemCandidate>()
        for (tab in BuiltInRegistries.CREATIVE_MODE_TAB) {
            if (tab.type != CreativeModeTab.Type.CATEGORY) continue
            if (runCatching { tab.buildContents(params) }.isFailure) continue
            for (stack in tab.displayItems) {
                if (stack.isEmpty) continue
                val saved = stack.save(level.registryAccess()) as CompoundTag
                val components = saved.getCompound("components").takeIf { !it.isEmpty } ?: continue
                val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
                out.putIfAbsent("$id$components", ItemCandidate(id, components, stack.hoverName.string))
            }
        }
        return out.values.toList().also { variantCache = it }
    }

    /** An item group: a category tab of the creative inventory, with its name, icon and the item ids it shows. */
    class ItemGroup(val name: Component, val icon: ItemStack, val itemIds: List<String>) {
        val itemIdSet: Set<String> = itemIds.toHashSet()
    }

    private var groupCache: List<ItemGroup>? = null

    /** The category tabs as item groups, built once per session; empty while no level is loaded. */
    fun itemGroups(): List<ItemGroup> {
        groupCache?.let { return it }
        val level = Minecraft.getInstance().level ?: return emptyList()
        val params = CreativeModeTab.ItemDisplayParameters(level.enabledFeatures(), false, level.registryAccess())
        return BuiltInRegistries.CREATIVE_MODE_TAB
            .filter { it.type == CreativeModeTab.Type.CATEGORY && runCatching { it.buildContents(params) }.isSuccess }
            .map { tab -> ItemGroup(tab.displayName, tab.iconItem, tab.displayItems.map { BuiltInRegistries.ITEM.getKey(it.item).toString() }.distinct()) }
            .also { groupCache = it }
    }
}
