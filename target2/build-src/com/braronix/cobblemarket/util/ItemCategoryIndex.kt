package com.braronix.cobblemarket.util

import java.util.concurrent.ConcurrentHashMap

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.level.Level

import org.slf4j.LoggerFactory

/**
 * Maps creative mode category tabs to the item IDs they display, for filtering by category.
 */
object ItemCategoryIndex {
    private val LOGGER = LoggerFactory.getLogger("CobbleMarket/ItemCategory")

    /** Tab ID → set of item IDs shown in that tab */
    private val cache = ConcurrentHashMap<ResourceLocation, Set<String>>()

    /** Feature set the cache was built for; the cache is cleared when it changes */
    @Volatile
    private var cachedFeatures: Any? = null

    /**
     * Gets the item IDs of the given creative category tab. Returns null if the tab doesn't exist
     * or is not a category tab; returns an empty set if its contents could not be built.
     */
    fun itemIds(world: Level, id: ResourceLocation): Set<String>? {
        val features = world.enabledFeatures()
        // Identity check, not equals: a different feature set object drops every cached tab, so
        // stale lists are never served after features change.
        if (features !== cachedFeatures) {
            cache.clear()
            cachedFeatures = features
        }
        // Fast return cached items under these features
        cache[id]?.let { return it }

        val tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id) ?: return null
        // Only category tabs have an item list
        if (tab.type != CreativeModeTab.Type.CATEGORY) return null
        // Any failure while building is logged and cached as an empty set, so a broken tab is not
        // rebuilt on every call and filtering by it matches nothing.
        val ids = try {
            // hasPermissions = false
            val params = net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                features, false, world.registryAccess()
            )
            // The tab's display items are only valid after buildContents with these parameters.
            tab.buildContents(params)

            // Empty stacks and items without a registry key are skipped; duplicates collapse in
            // the set.
            tab.displayItems
                .mapNotNull { stack ->
                    if (stack.isEmpty) null
                    else BuiltInRegistries.ITEM.getKey(stack.item)?.toString()
                }
                .toSet()
        } catch (t: Throwable) {
            LOGGER.warn("无法构建创造分类 '{}' 的物品列表，该分类筛选将不可用", id, t)
            emptySet()
        }
        // Entries are only written here, after the feature check, so each cached set belongs to
        // the current features.
        cache[id] = ids
        return ids
    }
}
