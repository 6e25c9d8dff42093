/*
 * Keeps the species blacklist rules as world saved data. add appends a rule and remove deletes one
 * by id, and each change marks the state dirty so the next save writes the whole list. Each rule
 * is saved as one compound under entries, with the six IVs packed into one int array and the
 * aspect lists as string lists. The factory reads the same layout back, in the same order.
 */
package com.braronix.cobblemarket.market

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/**
 * One blacklist rule for a species. A negative IV means no constraint on that stat; `shinyFilter`
 * is -1 (any), 0 (not shiny) or 1 (shiny only); `htFilter` is 0, 1 or 2.
 */
data class PokemonBlacklistEntry(
    val id: UUID,
    val speciesId: String,
    val ivHp: Int,
    val ivAtk: Int,
    val ivDef: Int,
    val ivSpAtk: Int,
    val ivSpDef: Int,
    val ivSpd: Int,
    val aspects: List<String>,
    val shinyFilter: Int,
    val htFilter: Int,
    val variantAspects: List<String>,
)

/** The Pokémon blacklist, in the order the rules were added. */
class PokemonBlacklistState : SavedData() {
    private val entries = mutableListOf<PokemonBlacklistEntry>()

    /**
     * Returns a copy of the list, so changes go through add or remove, which set the dirty flag.
     */
    val all: List<PokemonBlacklistEntry> get() = entries.toList()

    fun add(entry: PokemonBlacklistEntry) {
        entries.add(entry)
        setDirty()
    }

    fun remove(id: UUID) {
        // Removes every entry carrying that id, and marks the state dirty only when at least one
        // matched.
        if (entries.removeIf { it.id == id }) setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        for (e in entries) list.add(CompoundTag().apply {
            putUUID("id", e.id); putString("species", e.speciesId)
            // The IVs are packed in HP, Atk, Def, SpAtk, SpDef, Spd order. The loader indexes that
            // same order as iv[0] to iv[5].
            putIntArray("ivs", intArrayOf(e.ivHp, e.ivAtk, e.ivDef, e.ivSpAtk, e.ivSpDef, e.ivSpd))
            put("aspects", ListTag().apply { e.aspects.forEach { add(StringTag.valueOf(it)) } })
            putInt("shiny", e.shinyFilter); putInt("ht", e.htFilter)
            put("variants", ListTag().apply { e.variantAspects.forEach { add(StringTag.valueOf(it)) } })
        })
        nbt.put("entries", list)
        return nbt
    }

    companion object {
        /**
         * Reads a list of string tags under key. A missing key gives an empty list.
         */
        private fun strings(t: CompoundTag, key: String) = t.getList(key, Tag.TAG_STRING.toInt()).map { it.asString }

        private val TYPE = SavedData.Factory({ PokemonBlacklistState() }, { nbt, _ ->
            PokemonBlacklistState().apply {
                for (tag in nbt.getList("entries", Tag.TAG_COMPOUND.toInt())) {
                    val t = tag as CompoundTag
                    // getIntArray gives an empty array for a missing key, and iv[0] would then
                    // throw. A rule written by save always holds six values.
                    val iv = t.getIntArray("ivs")
                    entries += PokemonBlacklistEntry(t.getUUID("id"), t.getString("species"), iv[0], iv[1], iv[2], iv[3], iv[4], iv[5],
                        strings(t, "aspects"), t.getInt("shiny"), t.getInt("ht"), strings(t, "variants"))
                }
            }
        }, null)

        fun get(server: MinecraftServer): PokemonBlacklistState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_pokemon_blacklist")
    }
}
