/*
 * Keeps client-side favorites, photo ids and item snapshots, in memory and mirrors them to one
 * JSON file. load fills the collections once, the queries read them, and each toggle edits them
 * and rewrites the whole file through save. Loading and saving both need a client player, whose
 * level's registry lookup converts item stacks.
 */
package com.braronix.cobblemarket.client

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.braronix.cobblemarket.platform.configDir
import java.io.File
import net.minecraft.client.Minecraft
import net.minecraft.nbt.TagParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/**
 * 客户端本地“照片收藏”，持久化到 config 目录的 json。
 *
 *  - 照片：只记录文件 id（[ResourceLocation]）。
 *  - 物品：缓存 SNBT 快照。
 */
object PhotoFavorites {

    /** 条目上限。 */
    private const val MAX_ENTRIES = 500

    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    // 保持收藏顺序（后加进去的在后面）。LinkedHashSet 兼顾顺序与去重。
    private val files = LinkedHashSet<ResourceLocation>()
    private val items = ArrayList<ItemStack>()
    /**
     * Set before the checks in load, so a call that finds no player or no file still uses up the
     * one load.
     */
    private var loaded = false

    private fun configFile(): File = configDir().resolve("cobblemarket-photo-favorites.json").toFile()

    /** 从磁盘读取持久化收藏；重复调安全（只读一次）。 */
    fun load(client: Minecraft) {
        if (loaded) return
        loaded = true
        val level = client.player?.level() ?: return
        val lookup = level.registryAccess() ?: return
        val file = configFile()
        if (!file.exists()) return
        runCatching {
            // Each list is cut to its first MAX_ENTRIES, and one bad id or snapshot is skipped
            // without stopping the rest.
            val root = gson.fromJson(file.readText(), Map::class.java) as? Map<*, *> ?: return@runCatching
            (root["files"] as? List<*>)?.take(MAX_ENTRIES)?.forEach { raw ->
                val s = raw as? String ?: return@forEach
                runCatching { ResourceLocation.tryParse(s) }.getOrNull()?.let { files.add(it) }
            }
            (root["items"] as? List<*>)?.take(MAX_ENTRIES)?.forEach { raw ->
                val snbt = raw as? String ?: return@forEach
                runCatching {
                    val tag = TagParser.parseTag(snbt)
                    ItemStack.parse(lookup, tag).orElse(null)
                }.getOrNull()?.let { items.add(it) }
            }
        }.onFailure { CobbleMarketClient.LOGGER.warn("Failed to load photo favorites", it) }
    }

    fun fileIds(): List<ResourceLocation> = files.toList()
    fun itemStacks(): List<ItemStack> = items.toList()

    fun isFileFavorite(id: ResourceLocation): Boolean = id in files
    /**
     * Compares item and components but not count, so stacks of 1 and 16 with equal data match.
     */
    fun isItemFavorite(stack: ItemStack): Boolean =
        items.any { ItemStack.isSameItemSameComponents(it, stack) }

    /** 切换某张照片的收藏，返回切换后是否为收藏态。立即落盘。 */
    fun toggleFile(client: Minecraft, id: ResourceLocation): Boolean {
        // Removing first decides the direction: a present id is removed and an absent one is
        // added.
        val nowFav = if (files.remove(id)) {
            false
        } else {
            files.add(id); true
        }
        save(client)
        return nowFav
    }

    /** 切换某件物品的收藏，返回切换后是否为收藏态。立即落盘。 */
    fun toggleItem(client: Minecraft, stack: ItemStack): Boolean {
        val existing = items.firstOrNull { ItemStack.isSameItemSameComponents(it, stack) }
        val nowFav = if (existing != null) {
            items.remove(existing); false
        } else if (items.size < MAX_ENTRIES) {
            // Stored as a copy so later edits to the caller's stack don't change it; a full list
            // returns false instead.
            items.add(stack.copy()); true
        } else false
        save(client)
        return nowFav
    }

    private fun save(client: Minecraft) {
        // With no player nothing is written, though the in-memory toggle stays in effect.
        val level = client.player?.level() ?: return
        val lookup = level.registryAccess() ?: return
        runCatching {
            val file = configFile()
            file.parentFile?.mkdirs()
            // A stack that fails to serialize is left out of the file but kept in memory.
            val root = mapOf(
                "files" to files.map { it.toString() },
                "items" to items.mapNotNull { stack ->
                    runCatching { stack.save(lookup).toString() }.getOrNull()
                },
            )
            file.writeText(gson.toJson(root))
        }.onFailure { CobbleMarketClient.LOGGER.warn("Failed to save photo favorites", it) }
    }
}
