package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import java.util.Locale
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

const val MAX_GACHA_PRICE = 1_000_000_000L

const val DEFAULT_CLAIM_HOURS = 24

/**
 * 24 * 365 = 8760 hours, one non-leap year.
 */
const val MAX_CLAIM_HOURS = 24 * 365

const val MAX_COOLDOWN_HOURS = 24 * 365

/**
 * Custom NPC shops, stored once per server in the overworld's data storage.
 */
class CustomShopState private constructor() : SavedData() {

    /** id -> shop, in insertion order for stable listing. */
    private val shops = LinkedHashMap<String, CustomShop>()

    /** True while NBT is being decoded; suppresses marking dirty through [markChanged]. */
    private var loading = false

    fun all(): List<CustomShop> = shops.values.toList()
    fun find(id: String): CustomShop? = shops[id.trim().lowercase(Locale.ROOT)]
    fun shopForNpc(uuid: UUID): CustomShop? = shops.values.firstOrNull { uuid in it.npcUuids }

    fun create(
        rawId: String,
        rawName: String,
        type: CustomShopType = CustomShopType.BOTH,
        currency: MarketCurrency = MarketCurrency.PRIMARY,
        mode: CustomShopMode = CustomShopMode.NORMAL,
        claimHours: Int = 24,
        cooldownHours: Int = 0,
        itemCooldownHours: Int = 0,
        gachaPrice: Long = 0L,
        allowTenPull: Boolean = false
    ): CustomShopError? {
        // Ids are trimmed and lower-cased before any check, so " Shop_1 " is stored and found as
        // "shop_1", the same way find and delete look them up.
        val id = normalizeId(rawId)
        // "main" is reserved even though it matches the pattern, and it is rejected before the
        // duplicate check.
        if (!SHOP_ID_PATTERN.matches(id) || id == "main") return CustomShopError.INVALID_ID
        if (shops.containsKey(id)) return CustomShopError.EXISTS
        if (shops.size >= MAX_SHOPS) return CustomShopError.TOO_MANY
        // 8760 hours is 365 days. The same 0..8760 bound is applied by the setters and clamped on
        // load.
        if (claimHours !in 0..8760) return CustomShopError.INVALID_PERIOD
        if (cooldownHours !in 0..8760) return CustomShopError.INVALID_COOLDOWN
        if (itemCooldownHours !in 0..8760) return CustomShopError.INVALID_COOLDOWN
        if (gachaPrice !in 0L..1_000_000_000L) return CustomShopError.INVALID_PRICE
        val name = normalizeName(rawName, id) ?: return CustomShopError.INVALID_NAME
        // Mode overrides the arguments: GACHA forces type BOTH, CLAIM stores no cooldown, item
        // cooldown is kept only for NORMAL, and gacha price only for GACHA.
        shops[id] = CustomShop(
            this,
            id = id,
            name = name,
            type = if (mode == CustomShopMode.GACHA) CustomShopType.BOTH else type,
            currency = currency,
            mode = mode,
            claimHours = claimHours,
            cooldownHours = if (mode == CustomShopMode.CLAIM) 0 else cooldownHours,
            itemCooldownHours = if (mode == CustomShopMode.NORMAL) itemCooldownHours else 0,
            gachaPrice = if (mode == CustomShopMode.GACHA) gachaPrice else 0L,
            allowTenPull = allowTenPull
        )
        setDirty()
        return null
    }

    fun setClaimHours(id: String, hours: Int): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        if (hours !in 0..8760) return CustomShopError.INVALID_PERIOD
        shop.claimHours = hours
        setDirty(); return null
    }

    fun setCooldownHours(id: String, hours: Int): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        if (hours !in 0..8760) return CustomShopError.INVALID_COOLDOWN
        // A CLAIM shop still reports success here but always stores 0.
        shop.cooldownHours = if (shop.mode == CustomShopMode.CLAIM) 0 else hours
        setDirty(); return null
    }

    fun setItemCooldownHours(id: String, hours: Int): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        if (hours !in 0..8760) return CustomShopError.INVALID_COOLDOWN
        // Outside NORMAL mode this stores 0 and still returns success.
        shop.itemCooldownHours = if (shop.mode == CustomShopMode.NORMAL) hours else 0
        setDirty(); return null
    }

    /** Per-shop card discount overrides; negative values count as unset and are not saved. */
    fun setShopCardDiscounts(id: String, purple: Double, black: Double): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        // Values are clamped into -1.0..1.0, so -5.0 becomes -1.0 (unset) and 1.5 becomes 1.0.
        shop.purpleCardShopDiscount = purple.coerceIn(-1.0, 1.0)
        shop.blackCardShopDiscount = black.coerceIn(-1.0, 1.0)
        setDirty(); return null
    }

    /** Only allowed while the shop is empty. */
    fun setCurrency(id: String, currency: MarketCurrency): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        // Currency can change only while the shop holds no entries.
        return if (shop.entryCount() > 0) CustomShopError.NOT_EMPTY
        else { shop.currency = currency; setDirty(); null }
    }

    fun delete(id: String): Boolean {
        if (shops.remove(id.trim().lowercase(Locale.ROOT)) == null) return false
        setDirty()
        return true
    }

    fun rename(id: String, rawName: String): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        val name = normalizeName(rawName, shop.id) ?: return CustomShopError.INVALID_NAME
        shop.name = name
        setDirty(); return null
    }

    fun setGachaPrice(id: String, price: Long): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        if (shop.mode != CustomShopMode.GACHA) return CustomShopError.INVALID_TYPE
        if (price !in 0L..1_000_000_000L) return CustomShopError.INVALID_PRICE
        shop.gachaPrice = price
        setDirty(); return null
    }

    fun setAllowTenPull(id: String, allow: Boolean): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        if (shop.mode != CustomShopMode.GACHA) return CustomShopError.INVALID_TYPE
        shop.allowTenPull = allow
        setDirty(); return null
    }

    fun setType(id: String, type: CustomShopType): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        // Gacha shops keep type BOTH, matching what create forces.
        if (shop.mode == CustomShopMode.GACHA) return CustomShopError.INVALID_TYPE
        shop.type = type
        setDirty(); return null
    }

    fun setEnabled(id: String, enabled: Boolean): Boolean {
        val shop = find(id) ?: return false
        shop.enabled = enabled
        setDirty(); return true
    }

    /**
     * Bind an NPC to a shop, storing optional display metadata for it.
     * Re-binding an NPC to the same shop refreshes that metadata instead of erroring.
     */
    fun bind(
        id: String, uuid: UUID, typeId: String = "", customName: String = "",
        species: String = "", aspects: String = ""
    ): CustomShopError? {
        val shop = find(id) ?: return CustomShopError.NOT_FOUND
        // An NPC belongs to at most one shop. Binding it to a second shop fails, while re-binding
        // to its own shop skips the size limit.
        shopForNpc(uuid)?.let { existingShop ->
            if (existingShop.id != shop.id) return CustomShopError.ALREADY_BOUND
            // Empty metadata on a re-bind leaves the stored metadata untouched instead of clearing
            // it.
            if (hasMeta(typeId, customName, species, aspects)) {
                shop.npcMeta[uuid] = CustomShopNpcMeta(typeId, customName, species, aspects)
                setDirty()
            }
            return null
        }
        if (shop.npcUuids.size >= MAX_NPCS_PER_SHOP) return CustomShopError.TOO_MANY_NPCS
        shop.npcUuids.add(uuid)
        if (hasMeta(typeId, customName, species, aspects)) {
            shop.npcMeta[uuid] = CustomShopNpcMeta(typeId, customName, species, aspects)
        }
        setDirty(); return null
    }

    private fun hasMeta(typeId: String, customName: String, species: String, aspects: String) =
        typeId.isNotEmpty() || customName.isNotEmpty() || species.isNotEmpty() || aspects.isNotEmpty()

    fun unbind(uuid: UUID): CustomShop? {
        var removedFrom: CustomShop? = null
        // Every shop is scanned so a uuid left in several shops is removed from all of them. The
        // last shop it was removed from is returned.
        for (shop in shops.values) {
            if (shop.npcUuids.remove(uuid)) {
                shop.npcMeta.remove(uuid)
                removedFrom = shop
                setDirty()
            }
        }
        return removedFrom
    }

    // region persistence

    internal fun markChanged() {
        // While decoding, changes to shops must not mark the freshly loaded state dirty.
        if (!loading) setDirty()
    }

    private fun normalizeId(raw: String) = raw.trim().lowercase(Locale.ROOT)

    private fun normalizeName(raw: String, fallbackId: String): String? {
        val name = raw.trim().ifEmpty { fallbackId }
        // A name containing '§' is rejected rather than stripped. An empty or blank name falls
        // back to the id.
        if (name.length > MAX_NAME_LENGTH || '§' in name) return null
        return name
    }

    private fun writeSlot(index: Int, entry: ShopEntry): CompoundTag = CompoundTag().apply {
        putInt("index", index)
        writeShopEntryBody(this, entry)
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        for (shop in shops.values) {
            val c = CompoundTag()
            c.putString("id", shop.id)
            c.putString("name", shop.name)
            // Each field is written only when it differs from the default that readShop uses when
            // the key is absent. The two sides must change together.
            if (!shop.enabled) c.putBoolean("enabled", false)
            if (shop.type != CustomShopType.BOTH) c.putString("type", shop.type.id)
            // Only POINTS is omitted, because readShop falls back to POINTS when "currency" is
            // missing, even though create defaults to PRIMARY.
            if (shop.currency != MarketCurrency.POINTS) c.putString("currency", shop.currency.name)
            if (shop.mode != CustomShopMode.NORMAL) c.putString("mode", shop.mode.id)
            if (shop.claimHours != 24) c.putInt("claimHours", shop.claimHours)
            if (shop.cooldownHours > 0) c.putInt("cooldownHours", shop.cooldownHours)
            if (shop.itemCooldownHours > 0) c.putInt("itemCooldownHours", shop.itemCooldownHours)
            // A negative discount means unset, so it is not written and reads back as -1.0.
            if (shop.purpleCardShopDiscount >= 0.0) c.putDouble("purpleCardShopDiscount", shop.purpleCardShopDiscount)
            if (shop.blackCardShopDiscount >= 0.0) c.putDouble("blackCardShopDiscount", shop.blackCardShopDiscount)
            if (shop.gachaPrice > 0L) c.putLong("gachaPrice", shop.gachaPrice)
            if (shop.allowTenPull) c.putBoolean("allowTenPull", true)
            if (shop.gachaTiers.isNotEmpty()) {
                val tiers = ListTag()
                shop.gachaTiers.forEach { tiers.add(writeGachaTier(it)) }
                c.put("gachaTiers", tiers)
            }
            if (shop.gachaBans.isNotEmpty()) {
                val bans = ListTag()
                shop.gachaBans.forEach { bans.add(writeGachaBan(it)) }
                c.put("gachaBans", bans)
            }
            if (shop.gachaItemBans.isNotEmpty()) {
                putStringList(c, "gachaItemBans", shop.gachaItemBans)
            }
            if (shop.npcUuids.isNotEmpty()) {
                putStringList(c, "npcUuids", shop.npcUuids.map { it.toString() })
            }
            val metaList = ListTag()
            for ((uuid, meta) in shop.npcMetaEntries()) {
                if (meta == null) continue
                metaList.add(CompoundTag().apply {
                    putString("uuid", uuid.toString())
                    if (meta.typeId.isNotEmpty()) putString("typeId", meta.typeId)
                    if (meta.customName.isNotEmpty()) putString("name", meta.customName)
                    if (meta.species.isNotEmpty()) putString("species", meta.species)
                    if (meta.aspects.isNotEmpty()) putString("aspects", meta.aspects)
                })
            }
            if (!metaList.isEmpty()) c.put("npcMeta", metaList)
            val slotList = ListTag()
            // Pokemon and item slots share one list. Each carries its index, and readShop routes
            // it back using the entry's kind.
            for ((index, pokemon) in shop.all("pokemon")) {
                slotList.add(writeSlot(index, pokemon))
            }
            for ((index, item) in shop.all("item")) {
                slotList.add(writeSlot(index, item))
            }
            c.put("slots", slotList)
            list.add(c)
        }
        nbt.put("shops", list)
        return nbt
    }

    companion object {
        const val MAX_SHOPS = 64
        const val MAX_NAME_LENGTH = 32
        const val MAX_NPCS_PER_SHOP = 64
        val SHOP_ID_PATTERN = Regex("^[a-z0-9_-]{1,32}$")

        /**
         * There is one instance per server, kept in the overworld's data storage under this name.
         */
        fun get(server: MinecraftServer): CustomShopState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_custom_shops")

        private val TYPE: SavedData.Factory<CustomShopState> = SavedData.Factory(
            { CustomShopState() },
            { nbt, _ ->
                CustomShopState().also { state ->
                    state.loading = true
                    // The finally block resets loading even when reading the list throws, so later
                    // edits mark the state dirty again.
                    try {
                        val list = nbt.getList("shops", Tag.TAG_COMPOUND.toInt())
                        for (i in 0 until list.size) {
                            val c = list.getCompound(i)
                            // A corrupted shop is logged and skipped so the remaining shops still
                            // load.
                            try {
                                state.readShop(c)
                            } catch (e: Exception) {
                                CobbleMarket.LOGGER.warn("Skipping corrupted custom shop: {}", e.message)
                            }
                        }
                    } finally {
                        state.loading = false
                    }
                }
            },
            null
        )
    }

    private fun readShop(c: CompoundTag) {
        val id = normalizeId(c.getString("id"))
        // Stored ids are checked for length and the reserved "main" but not against
        // SHOP_ID_PATTERN.
        if (id.isEmpty() || id.length > MAX_NAME_LENGTH || id == "main") {
            CobbleMarket.LOGGER.warn("Skipping custom shop with invalid id: {}", id); return
        }
        // On a duplicate id, the first shop in the list is kept.
        if (id in shops) {
            CobbleMarket.LOGGER.warn("Skipping duplicate custom shop id: {}", id); return
        }
        // The name is truncated to 32 characters first, then '§' is stripped, then it falls back
        // to the id if blank. So "§§" loads as the id.
        val name = c.getString("name").ifBlank { id }.take(MAX_NAME_LENGTH).replace("§", "").ifBlank { id }
        val shop = CustomShop(
            this,
            id = id,
            name = name,
            enabled = if (c.contains("enabled")) c.getBoolean("enabled") else true,
            type = CustomShopType.fromId(if (c.contains("type")) c.getString("type") else null),
            currency = MarketCurrency.fromRequest(if (c.contains("currency")) c.getString("currency") else null)
                ?: MarketCurrency.POINTS,
            mode = CustomShopMode.fromId(if (c.contains("mode")) c.getString("mode") else null),
            claimHours = if (c.contains("claimHours")) c.getInt("claimHours").coerceIn(0, 8760) else 24,
            cooldownHours = if (c.contains("cooldownHours")) c.getInt("cooldownHours").coerceIn(0, 8760) else 0,
            itemCooldownHours = if (c.contains("itemCooldownHours")) c.getInt("itemCooldownHours").coerceIn(0, 8760) else 0,
            purpleCardShopDiscount = if (c.contains("purpleCardShopDiscount")) c.getDouble("purpleCardShopDiscount").coerceIn(-1.0, 1.0) else -1.0,
            blackCardShopDiscount = if (c.contains("blackCardShopDiscount")) c.getDouble("blackCardShopDiscount").coerceIn(-1.0, 1.0) else -1.0,
            gachaPrice = if (c.contains("gachaPrice")) c.getLong("gachaPrice").coerceIn(0L, 1_000_000_000L) else 0L,
            allowTenPull = if (c.contains("allowTenPull")) c.getBoolean("allowTenPull") else false
        )
        // Unreadable tiers are dropped individually, and at most 8 are kept.
        if (c.contains("gachaTiers")) {
            shop.gachaTiers = c.getList("gachaTiers", Tag.TAG_COMPOUND.toInt()).mapNotNull {
                try { readGachaTier(it as CompoundTag) } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping corrupted gacha tier in custom shop {}: {}", id, e.message); null
                }
            }.take(8)
        }
        if (c.contains("gachaBans")) {
            shop.gachaBans = c.getList("gachaBans", Tag.TAG_COMPOUND.toInt()).mapNotNull {
                try { readGachaBan(it as CompoundTag) } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping corrupted gacha ban in custom shop {}: {}", id, e.message); null
                }
            }.take(64)
        }
        // Item bans are trimmed, with blanks and duplicates removed, capped at 64.
        if (c.contains("gachaItemBans")) {
            shop.gachaItemBans = readStringList(c, "gachaItemBans")
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(64)
        }
        // npcUuids must be read before npcMeta, because metadata is only kept for uuids already
        // bound to this shop.
        readStringList(c, "npcUuids").forEach { raw ->
            try { shop.npcUuids.add(UUID.fromString(raw)) } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("Skipping invalid NPC uuid in custom shop {}: {}", id, raw)
            }
        }
        if (c.contains("npcMeta")) {
            val metaList = c.getList("npcMeta", Tag.TAG_COMPOUND.toInt())
            for (i in 0 until metaList.size) {
                try {
                    val mc = metaList.getCompound(i)
                    val uuid = UUID.fromString(mc.getString("uuid"))
                    // Metadata for a uuid that is not bound is ignored.
                    if (uuid in shop.npcUuids) {
                        shop.npcMeta[uuid] = CustomShopNpcMeta(
                            mc.getString("typeId").ifEmpty { if (mc.contains("typeId")) mc.getString("typeId") else "" },
                            if (mc.contains("name")) mc.getString("name") else "",
                            if (mc.contains("species")) mc.getString("species") else "",
                            if (mc.contains("aspects")) mc.getString("aspects") else ""
                        )
                    }
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Skipping invalid NPC meta in custom shop {}: {}", id, e.message)
                }
            }
        }
        val list = c.getList("slots", Tag.TAG_COMPOUND.toInt())
        for (i in 0 until list.size) {
            try {
                val sc = list.getCompound(i)
                val index = sc.getInt("index")
                // Entries with negative indices are skipped. An entry whose body reads as null is
                // skipped too.
                if (index < 0) continue
                val entry = readShopEntryBody(sc) ?: continue
                shop.put(entry.kind, index, entry)
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("Skipping corrupted entry in custom shop {}: {}", id, e.message)
            }
        }
        // The shop is registered only after all its parts load, so an exception above leaves no
        // partial shop behind.
        shops[id] = shop
    }

    // endregion
}
