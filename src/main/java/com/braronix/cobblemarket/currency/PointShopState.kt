/*
 * Keeps a world-saved shop whose entries are grouped by kind and then by slot index. Every change
 * made through the ShopStore methods marks the data dirty so the game writes it out. Saving
 * flattens all kinds into one "entries" list of compounds, each carrying its index. Loading
 * rebuilds the nested map keyed by each entry's own kind and drops entries the reader rejects. The
 * top-level helpers write and read one entry, leaving out default values on write and restoring
 * the same defaults on read, so the two must be changed together.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/**
 * The main ("main") points shop: its slots by kind and index, kept with the world.
 */
class PointShopState private constructor() : SavedData(), ShopStore {
    /**
     * Kind to (slot index to entry); a kind has no inner map until its first put.
     */
    private val slots = mutableMapOf<String, MutableMap<Int, ShopEntry>>()

    override fun find(kind: String, index: Int): ShopEntry? = slots[kind]?.get(index)
    /**
     * For a known kind this returns the stored inner map itself, so later puts show through it; an
     * unknown kind gives an empty map.
     */
    override fun all(kind: String): Map<Int, ShopEntry> = slots[kind] ?: emptyMap()
    override fun put(kind: String, index: Int, entry: ShopEntry) {
        slots.getOrPut(kind) { mutableMapOf() }[index] = entry
        setDirty()
    }
    /**
     * Marks dirty only when an entry was actually removed; an emptied inner map is kept.
     */
    override fun remove(kind: String, index: Int): Boolean =
        (slots[kind]?.remove(index) != null).also { if (it) setDirty() }

    /** Unlimited stock (-1) is never used up; a finite stock must hold [amount]. */
    override fun consume(kind: String, index: Int, amount: Int): Boolean {
        // A missing entry fails before the amount is checked.
        val e = find(kind, index) ?: return false
        // A zero or negative amount fails even for unlimited stock.
        if (amount <= 0) return false
        if (e.stock == -1) return true
        if (e.stock < amount) return false
        // Writing through put also marks the data dirty; for example, stock 5 with amount 3 stores
        // 2, while amount 6 fails at the line above.
        put(kind, index, e.copy(stock = e.stock - amount))
        return true
    }

    /**
     * Takes the amount unchecked, so -1 makes the slot unlimited; it never creates a missing slot.
     */
    override fun setStock(kind: String, index: Int, amount: Int): Boolean {
        val e = find(kind, index) ?: return false
        put(kind, index, e.copy(stock = amount))
        return true
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        // The outer kind key is not saved; on load each entry is regrouped by its own kind field.
        for (entries in slots.values) for ((index, entry) in entries) {
            val c = CompoundTag()
            c.putInt("index", index)
            writeShopEntryBody(c, entry)
            list.add(c)
        }
        nbt.put("entries", list)
        return nbt
    }

    companion object {
        /**
         * Arguments are the constructor for a new, empty state, the loader, and a null data-fixer
         * type.
         */
        private val TYPE = SavedData.Factory(
            ::PointShopState,
            { nbt: CompoundTag, _ ->
                PointShopState().apply {
                    val list = nbt.getList("entries", Tag.TAG_COMPOUND.toInt())
                    for (i in 0 until list.size) {
                        val c = list.getCompound(i)
                        // Entries the reader rejects are skipped; a repeated kind and index keeps
                        // the last one read.
                        val entry = readShopEntryBody(c) ?: continue
                        slots.getOrPut(entry.kind) { mutableMapOf() }[c.getInt("index")] = entry
                    }
                }
            },
            null,
        )

        /**
         * Stored on the overworld under one fixed key, so every caller on a server shares one
         * instance.
         */
        fun get(server: MinecraftServer): PointShopState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_point_shop")
    }
}

/**
 * NBT read/write helpers for shop entries.
 */
fun writeShopEntryBody(c: CompoundTag, entry: ShopEntry) {
    c.putString("kind", entry.kind)
    c.putLong("price", entry.price)
    c.putInt("stock", entry.stock)
    // Empty strings, zero or false values, and nulls are left out; readShopEntryBody maps a
    // missing key back to the same default.
    if (entry.entryId.isNotEmpty()) c.putString("entryId", entry.entryId)
    if (entry.creatorUuid.isNotEmpty()) c.putString("creatorUuid", entry.creatorUuid)
    if (entry.creatorName.isNotEmpty()) c.putString("creatorName", entry.creatorName)
    if (entry.cooldownHours > 0) c.putInt("cooldownHours", entry.cooldownHours)
    entry.pokemon?.let { p ->
        val pc = CompoundTag()
        pc.putString("species", p.species)
        putStringList(pc, "aspects", p.aspects)
        // A chance of 0 is omitted; on read it is clamped to 0..1.
        if (p.shinyChance > 0f) pc.putFloat("shinyChance", p.shinyChance)
        p.level?.let { pc.putInt("level", it) }
        p.gender?.let { pc.putString("gender", it) }
        p.nature?.let { pc.putString("nature", it) }
        p.ability?.let { pc.putString("ability", it) }
        p.ball?.let { pc.putString("ball", it) }
        p.scale?.let { pc.putFloat("scale", it) }
        if (p.alpha) pc.putBoolean("alpha", true)
        p.teraType?.let { pc.putString("teraType", it) }
        if (p.gmaxFactor) pc.putBoolean("gmaxFactor", true)
        if (p.dmaxLevel > 0) pc.putInt("dmaxLevel", p.dmaxLevel)
        // These flags default to true, so they are written only when false.
        if (!p.heldItemVisible) pc.putBoolean("heldItemVisible", false)
        if (!p.tradeable) pc.putBoolean("tradeable", false)
        p.ivs?.let { pc.putIntArray("ivs", it) }
        p.ivsMin?.let { pc.putIntArray("ivsMin", it.toIntArray()) }
        // Always written, even when 0.
        pc.putInt("minPerfectIvs", p.minPerfectIvs)
        p.evs?.let { pc.putIntArray("evs", it) }
        p.friendship?.let { pc.putInt("friendship", it) }
        p.nickname?.let { pc.putString("nickname", it) }
        p.heldItemSpec?.let { pc.putString("heldItemSpec", it) }
        if (p.marks.isNotEmpty()) putStringList(pc, "marks", p.marks)
        if (p.moves.isNotEmpty()) pc.putString("moves", p.moves)
        if (p.illegal) pc.putBoolean("illegal", true)
        p.originalTrainer?.let { pc.putString("originalTrainer", it) }
        c.put("pokemon", pc)
    }
    entry.item?.let { i ->
        val ic = CompoundTag()
        ic.putString("itemId", i.itemId)
        // Components are stored only when the compound is non-empty.
        i.componentsSpec?.takeIf { !it.isEmpty }?.let { ic.put("components", it) }
        c.put("item", ic)
    }
}

fun readShopEntryBody(c: CompoundTag): ShopEntry? {
    val kind = c.getString("kind")
    // Only "pokemon" and "item" are accepted; a missing kind reads as an empty string and is
    // skipped here.
    if (kind != "pokemon" && kind != "item") {
        CobbleMarket.LOGGER.warn("Skipping shop entry with unknown kind: {}", kind)
        return null
    }
    val pokemon = if (c.contains("pokemon")) {
        val pc = c.getCompound("pokemon")
        val species = pc.getString("species")
        // A blank species yields no spec, which later rejects a "pokemon" entry; ivs and ivsMin
        // become null unless they hold exactly 6 values.
        if (species.isBlank()) null else ShopPokemonSpec(
            species = species,
            aspects = readStringList(pc, "aspects"),
            shinyChance = if (pc.contains("shinyChance")) {
                // For example, a stored 1.5 becomes 1.0, and -0.2 becomes 0.0.
                pc.getFloat("shinyChance").coerceIn(0f, 1f)
            } else 0f,
            level = if (pc.contains("level")) pc.getInt("level") else null,
            gender = if (pc.contains("gender")) pc.getString("gender") else null,
            nature = if (pc.contains("nature")) pc.getString("nature") else null,
            ability = if (pc.contains("ability")) pc.getString("ability") else null,
            ball = if (pc.contains("ball")) pc.getString("ball") else null,
            scale = if (pc.contains("scale")) pc.getFloat("scale") else null,
            alpha = pc.getBoolean("alpha"),
            teraType = if (pc.contains("teraType")) pc.getString("teraType") else null,
            gmaxFactor = pc.getBoolean("gmaxFactor"),
            dmaxLevel = if (pc.contains("dmaxLevel")) pc.getInt("dmaxLevel") else 0,
            heldItemVisible = if (pc.contains("heldItemVisible")) pc.getBoolean("heldItemVisible") else true,
            tradeable = if (pc.contains("tradeable")) pc.getBoolean("tradeable") else true,
            ivs = if (pc.contains("ivs")) pc.getIntArray("ivs").toList().takeIf { it.size == 6 } else null,
            ivsMin = if (pc.contains("ivsMin")) pc.getIntArray("ivsMin").toList().takeIf { it.size == 6 } else null,
            minPerfectIvs = if (pc.contains("minPerfectIvs")) pc.getInt("minPerfectIvs") else 0,
            evs = if (pc.contains("evs")) pc.getIntArray("evs").toList() else null,
            friendship = if (pc.contains("friendship")) pc.getInt("friendship") else null,
            nickname = if (pc.contains("nickname")) pc.getString("nickname") else null,
            heldItemSpec = if (pc.contains("heldItemSpec")) pc.getString("heldItemSpec") else null,
            marks = readStringList(pc, "marks"),
            moves = if (pc.contains("moves")) pc.getString("moves") else "",
            illegal = pc.getBoolean("illegal"),
            originalTrainer = if (pc.contains("originalTrainer")) pc.getString("originalTrainer").takeIf { it.isNotEmpty() } else null
        )
    } else null
    // A blank itemId yields no spec; the components compound is kept as read.
    val item = if (c.contains("item")) {
        val ic = c.getCompound("item")
        val itemId = ic.getString("itemId")
        if (itemId.isBlank()) null else ShopItemSpec(
            itemId = itemId,
            componentsSpec = if (ic.contains("components")) ic.getCompound("components") else null
        )
    } else null
    // The kind must have its matching spec, but a spec of the other kind is still kept if one is
    // present.
    if (kind == "pokemon" && pokemon == null) {
        CobbleMarket.LOGGER.warn("Skipping shop pokemon entry without a valid spec")
        return null
    }
    if (kind == "item" && item == null) {
        CobbleMarket.LOGGER.warn("Skipping shop item entry without a valid spec")
        return null
    }
    // A negative price becomes 0, a missing stock means unlimited (-1), and cooldownHours is
    // clamped to 0..8760, so 10000 reads as 8760.
    return ShopEntry(
        kind = kind,
        price = c.getLong("price").coerceAtLeast(0L),
        stock = if (c.contains("stock")) c.getInt("stock") else -1,
        pokemon = pokemon,
        item = item,
        entryId = if (c.contains("entryId")) c.getString("entryId") else "",
        creatorUuid = if (c.contains("creatorUuid")) c.getString("creatorUuid") else "",
        creatorName = if (c.contains("creatorName")) c.getString("creatorName") else "",
        cooldownHours = if (c.contains("cooldownHours")) c.getInt("cooldownHours").coerceIn(0, 8760) else 0,
    )
}

/**
 * Writes each value as a StringTag in the same order, and an empty list is still stored.
 */
fun putStringList(nbt: CompoundTag, key: String, values: List<String>) {
    val list = net.minecraft.nbt.ListTag()
    for (v in values) list.add(net.minecraft.nbt.StringTag.valueOf(v))
    nbt.put(key, list)
}

/**
 * A missing key gives an empty list; otherwise the list is read as string tags, and any element
 * that is not a StringTag is dropped.
 */
fun readStringList(nbt: CompoundTag, key: String): List<String> {
    if (!nbt.contains(key)) return emptyList()
    val list = nbt.getList(key, net.minecraft.nbt.Tag.TAG_STRING.toInt())
    return list.mapNotNull { (it as? net.minecraft.nbt.StringTag)?.asString }
}
