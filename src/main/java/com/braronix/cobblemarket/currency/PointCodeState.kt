/*
 * Stores every points code, keyed by its code string, and the set of redeemed external serials as
 * world saved data. Each method that changes state calls setDirty, so the server later writes it
 * through save. The factory's load lambda rebuilds the state and skips malformed entries one at a
 * time. Callers get the single instance through get. The PointCode objects returned by find and
 * all are the stored objects, and recordRedemption changes them in place.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/**
 * SavedData holding every live points code and the set of redeemed external serials.
 */
class PointCodeState private constructor() : SavedData() {

    /**
     * LinkedHashMap keeps insertion order, which is the order that all() returns and that save
     * writes.
     */
    private val codes: MutableMap<String, PointCode> = LinkedHashMap()

    /** External serials that have already been redeemed. */
    private val usedSerials: MutableSet<String> = LinkedHashSet()

    /**
     * This is an exact key lookup. Keys are stored as PointCodes.generate output, with no hyphens,
     * so a hyphenated display form from PointCodes.format will not match.
     */
    fun find(code: String): PointCode? = codes[code]

    /**
     * This returns the map's live values view, not a copy. Calling revoke or purgeExpired while a
     * caller is iterating it would throw ConcurrentModificationException.
     */
    fun all(): Collection<PointCode> = codes.values

    fun size(): Int = codes.size

    /**
     * Creates a new code with a unique generated string, or returns null if unique-string generation
     * collides 64 times in a row.
     */
    fun create(
        amount: Long,
        uses: Int,
        expiresAt: Long?,
        createdBy: String,
        boundPlayer: UUID?,
        boundPlayerName: String?,
        now: Long,
    ): PointCode? {
        // This makes up to 64 random candidates and takes the first one not already used as a key.
        // With 32^12 possible strings, repeated collisions need a very large map.
        repeat(MAX_GENERATE_ATTEMPTS) {
            val candidate = PointCodes.generate()
            if (!codes.containsKey(candidate)) {
                // totalUses and remainingUses both start at uses. No range check is made here on
                // amount, uses or expiresAt.
                val code = PointCode(
                    code = candidate,
                    amount = amount,
                    totalUses = uses,
                    remainingUses = uses,
                    expiresAt = expiresAt,
                    createdAt = now,
                    createdBy = createdBy,
                    boundPlayer = boundPlayer,
                    boundPlayerName = boundPlayerName,
                    redemptions = mutableListOf(),
                )
                codes[candidate] = code
                // Without this, the new code could be left out of the next world save.
                setDirty()
                return code
            }
        }
        CobbleMarket.LOGGER.warn("Point code generation collided {} times; giving up", MAX_GENERATE_ATTEMPTS)
        return null
    }

    fun revoke(code: String): Boolean {
        // If no code had that key, this returns false and leaves the dirty flag unchanged.
        if (codes.remove(code) == null) return false
        setDirty()
        return true
    }

    fun recordRedemption(entry: PointCode, playerUuid: UUID, playerName: String, now: Long) {
        // Nothing here checks remaining uses, expiry or the bound player, so callers must check
        // first. For example, a code created with 3 uses holds remainingUses 2 and one history
        // entry after one call.
        entry.remainingUses = entry.remainingUses - 1
        entry.redemptions.add(PointRedemption(playerUuid, playerName, now))
        setDirty()
    }

    /**
     * Removes codes that are no longer usable and were created more than [keepRedemptionsDays]
     * ago (to keep the redemption history for a grace window). Returns the number of codes removed.
     */
    fun purgeExpired(now: Long, keepRedemptionsDays: Long = 0L): Int {
        // Example: with keepRedemptionsDays 7, cutoff is now minus 604,800,000 ms. An unusable
        // code created before that time is removed, and one created after it is kept.
        val cutoff = now - keepRedemptionsDays * DAY_MS
        // Collecting into a separate list before removing avoids changing the map while iterating
        // its values. When keepRedemptionsDays is 0 or below, every unusable code is removed
        // regardless of age.
        val removed = codes.values.filter { entry ->
            !entry.isUsable(now) && (keepRedemptionsDays <= 0L || entry.createdAt < cutoff)
        }
        removed.forEach { codes.remove(it.code) }
        if (removed.isNotEmpty()) setDirty()
        return removed.size
    }

    fun isSerialUsed(serial: String): Boolean = usedSerials.contains(serial)

    /**
     * This returns false for a serial already present, so a caller can check and record in one
     * step instead of calling isSerialUsed and then markSerialUsed.
     */
    fun markSerialUsed(serial: String): Boolean {
        if (!usedSerials.add(serial)) return false
        setDirty()
        return true
    }

    /**
     * Null optional fields are left out of each code's compound. The loader's contains checks then
     * bring them back as null. Redemptions are nested inside their own code.
     */
    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        for (entry in codes.values) {
            val c = CompoundTag()
            c.putString("code", entry.code)
            c.putLong("amount", entry.amount)
            c.putInt("totalUses", entry.totalUses)
            c.putInt("remainingUses", entry.remainingUses)
            entry.expiresAt?.let { c.putLong("expiresAt", it) }
            c.putLong("createdAt", entry.createdAt)
            c.putString("createdBy", entry.createdBy)
            entry.boundPlayer?.let { c.putUUID("boundPlayer", it) }
            entry.boundPlayerName?.let { c.putString("boundPlayerName", it) }
            val redemptions = ListTag()
            for (r in entry.redemptions) {
                val rc = CompoundTag()
                rc.putUUID("uuid", r.playerUuid)
                rc.putString("name", r.playerName)
                rc.putLong("at", r.at)
                redemptions.add(rc)
            }
            c.put("redemptions", redemptions)
            list.add(c)
        }
        nbt.put("codes", list)

        // Each serial is wrapped in its own compound under "serial", so the loader can read the
        // list with the compound tag type.
        val serials = ListTag()
        for (s in usedSerials) {
            val sc = CompoundTag()
            sc.putString("serial", s)
            serials.add(sc)
        }
        nbt.put("usedSerials", serials)
        return nbt
    }

    companion object {
        /**
         * This is 86,400,000 ms per day, so now and createdAt are compared as millisecond
         * timestamps.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        private const val MAX_GENERATE_ATTEMPTS = 64

        /**
         * The first lambda builds an empty state when no file exists, and the second rebuilds one
         * from NBT. The null third argument means no data fixer type is given.
         */
        private val TYPE = SavedData.Factory(
            { PointCodeState() },
            { nbt, _ ->
                val state = PointCodeState()
                // Entries of another type than compound are not returned by getList.
                val list = nbt.getList("codes", Tag.TAG_COMPOUND.toInt())
                for (element in list) {
                    try {
                        // The try is per entry, so a bad entry is logged and skipped without
                        // losing the others.
                        val c = element as CompoundTag
                        val code = c.getString("code")
                        // A blank key cannot come from generate, so the entry is dropped.
                        if (code.isBlank()) continue
                        val redemptions = mutableListOf<PointRedemption>()
                        val redemptionTags = c.getList("redemptions", Tag.TAG_COMPOUND.toInt())
                        for (re in redemptionTags) {
                            try {
                                val rc = re as CompoundTag
                                // If reading the uuid throws, the inner catch drops only this
                                // redemption and the code itself still loads.
                                val uuid = rc.getUUID("uuid")
                                val name = rc.getString("name")
                                redemptions.add(PointRedemption(uuid, name, rc.getLong("at")))
                            } catch (e: Exception) {
                                CobbleMarket.LOGGER.warn("Skipping corrupted point redemption: {}", e.message)
                            }
                        }
                        // Missing numeric keys read as 0 instead of failing, so a partly written
                        // entry still loads.
                        val amount = c.getLong("amount")
                        val totalUses = c.getInt("totalUses")
                        val remainingUses = c.getInt("remainingUses")
                        // These contains checks restore the nulls that save expresses by leaving
                        // keys out.
                        val expiresAt = if (c.contains("expiresAt")) c.getLong("expiresAt") else null
                        val createdAt = c.getLong("createdAt")
                        val createdBy = c.getString("createdBy")
                        val boundPlayer = if (c.contains("boundPlayer")) c.getUUID("boundPlayer") else null
                        val boundPlayerName =
                            if (c.contains("boundPlayerName")) c.getString("boundPlayerName") else null
                        // If two entries share a code string, the later one replaces the earlier.
                        state.codes.put(
                            code,
                            PointCode(
                                code = code,
                                amount = amount,
                                totalUses = totalUses,
                                remainingUses = remainingUses,
                                expiresAt = expiresAt,
                                createdAt = createdAt,
                                createdBy = createdBy,
                                boundPlayer = boundPlayer,
                                boundPlayerName = boundPlayerName,
                                redemptions = redemptions,
                            ),
                        )
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted point code entry: {}", e.message)
                    }
                }
                val serialTags = nbt.getList("usedSerials", Tag.TAG_COMPOUND.toInt())
                for (element in serialTags) {
                    try {
                        val serial = (element as CompoundTag).getString("serial")
                        // Blank serials are dropped rather than stored.
                        if (serial.isNotBlank()) state.usedSerials.add(serial)
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted used serial: {}", e.message)
                    }
                }
                state
            },
            null,
        )

        /**
         * computeIfAbsent loads the file once and caches it in the overworld's data storage.
         * Repeated calls return the same instance, and the string names the saved file.
         */
        fun get(server: MinecraftServer): PointCodeState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_point_codes")
    }
}
