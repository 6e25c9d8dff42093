package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.CobbleMarket
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.packs.resources.ResourceManager

/**
 * A list of tips kept per language in `assets/cobblemarket/tips/<name>/<language>.json` (a JSON array of
 * strings, or an object with a `tips` array). The English file stands in for a missing language.
 */
class JsonTips(private val name: String) {
    private var tips: List<String> = emptyList()
    private var loadedFor: String? = null

    /** Reads the tips for [languageCode] once per language. */
    fun load(rm: ResourceManager, languageCode: String) {
        if (loadedFor == languageCode) return
        loadedFor = languageCode
        tips = read(rm, languageCode) ?: read(rm, "en_us") ?: emptyList()
    }

    fun all(): List<String> = tips

    private fun read(rm: ResourceManager, lang: String): List<String>? {
        val id = ResourceLocation.fromNamespaceAndPath("cobblemarket", "tips/$name/${lang.lowercase()}.json")
        val resource = rm.getResource(id).orElse(null) ?: return null
        return runCatching {
            resource.open().bufferedReader(Charsets.UTF_8).use { r ->
                val root = JsonParser.parseReader(r)
                val array = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("tips")
                array.map { it.asString }.filter { it.isNotBlank() }
            }
        }.onFailure { CobbleMarket.LOGGER.warn("Tips {} unreadable: {}", id, it.message) }.getOrNull()
    }
}
