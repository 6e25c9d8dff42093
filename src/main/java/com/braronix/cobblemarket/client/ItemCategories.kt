package com.braronix.cobblemarket.client

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack

object ItemCategories {
    data class Category(val id: ResourceLocation, val name: Component, val icon: ItemStack)

    /**
     * Creative-mode category tabs, built once and cached.
     * Falls back to an empty list if the tab registry cannot be read.
     */
    fun all(): List<Category> {
        /**
         * The cache is filled once; a failure or an empty registry is cached too and never
         * retried.
         */
        if (initialized) return cache
        /**
         * The flag is set before building, so a second call made while building returns the
         * still-empty cache.
         */
        initialized = true
        cache = runCatching {
            BuiltInRegistries.CREATIVE_MODE_TAB
                .filter { it.type == CreativeModeTab.Type.CATEGORY }                      // category tabs only
                .mapNotNull { tab ->
                    val id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) ?: return@mapNotNull null
                    // Tabs whose key is not found are skipped, so no category ever has a null id.
                    Category(id, tab.displayName, tab.iconItem)
                }
        }.getOrDefault(emptyList())
        return cache
    }

    private var cache: List<Category> = emptyList()
    private var initialized = false
}
