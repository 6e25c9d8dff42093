package com.braronix.cobblemarket.util

import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer

/**
 * The detail text of a trade-history record: `key=value` pairs joined by ", " (as the claim records'
 * `count=N`), read back from the saved Pokémon or item.
 */
object RecordDetail {
    /** Species, level, shininess, nature and IVs of the saved Pokémon, then [extraData] by key. */
    fun pokemon(nbt: CompoundTag, server: MinecraftServer, extraData: Map<String, String>, level: Int, shiny: Boolean): String {
        val pokemon = PokemonLoader.fromNbt(server.registryAccess(), nbt)
        val parts = mutableListOf(
            "species=${pokemon.species.resourceIdentifier}",
            "level=$level",
            "shiny=$shiny",
            "nature=${pokemon.nature.name}",
            "ivs=" + pokemon.ivs.joinToString("/") { it.value.toString() },
        )
        extraData.toSortedMap().forEach { (k, v) -> parts += "$k=$v" }
        return parts.joinToString(", ")
    }

    /** Item id and count of the saved stack. */
    fun item(nbt: CompoundTag, count: Int, registries: HolderLookup.Provider): String =
        "item=${nbt.getString("id")}, count=$count"

    /** Enchantment id and level pairs of a saved stack (its enchantments, then stored ones); empty when none. */
    fun enchantmentLevels(nbt: CompoundTag?): List<Pair<String, Int>> {
        val comps = nbt?.getCompound("components") ?: return emptyList()
        return listOf("minecraft:enchantments", "minecraft:stored_enchantments").flatMap { key ->
            val c = comps.getCompound(key)
            val levels = if (c.contains("levels")) c.getCompound("levels") else c
            levels.allKeys.map { it to levels.getInt(it) }
        }
    }
}
