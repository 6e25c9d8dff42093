package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

/**
 * Server data store for player point balances.
 *
 * Stored in the overworld's DataStorage as [SavedData] so it persists across
 * server restarts. All mutations go through [addBalance] / [removeBalance] /
 * [setBalance].
 */
class PointsState private constructor() : SavedData() {

    private val balances: MutableMap<UUID, Long> = mutableMapOf()

    /** Returns the balance for a player, defaulting to 0. */
    fun getBalance(playerUuid: UUID): Long = balances[playerUuid] ?: 0L

    /**
     * Adds [amount] to the player's balance. Returns the new balance.
     * A non-positive [amount] leaves the balance unchanged (use [removeBalance]
     * for deductions). The result is capped at [Long.MAX_VALUE].
     */
    fun addBalance(playerUuid: UUID, amount: Long): Long {
        if (amount <= 0) return getBalance(playerUuid)
        val current = getBalance(playerUuid)
        // Comparing against Long.MAX_VALUE - amount avoids the wraparound that current + amount
        // would hit; amount is positive here, so the subtraction itself cannot overflow.
        val updated = if (current > Long.MAX_VALUE - amount) {
            CobbleMarket.LOGGER.warn(
                "Points balance overflow for {}: {} + {}", playerUuid, current, amount,
            )
            // Saturates instead of failing, so e.g. a balance of Long.MAX_VALUE - 5 plus 10 ends
            // at Long.MAX_VALUE and the extra 5 is dropped.
            Long.MAX_VALUE
        } else {
            current + amount
        }
        balances[playerUuid] = updated
        // Without marking dirty, the change would not be written out at the next save.
        setDirty()
        return updated
    }

    /**
     * Removes [amount] from the player's balance. Returns true if the deduction
     * succeeded, false if the amount is non-positive or the player has
     * insufficient funds.
     */
    fun removeBalance(playerUuid: UUID, amount: Long): Boolean {
        if (amount <= 0) return false
        val current = getBalance(playerUuid)
        // Balances never go negative: a deduction larger than the balance changes nothing, and a
        // missing entry counts as 0.
        if (current < amount) return false
        if (current == amount) balances.remove(playerUuid) else balances[playerUuid] = current - amount
        setDirty()
        return true
    }

    /**
     * Sets the player's balance to an absolute value, clamped at zero.
     * A zero balance removes the player's entry.
     */
    fun setBalance(playerUuid: UUID, amount: Long) {
        val value = amount.coerceAtLeast(0L)
        if (value == 0L) {
            // Removing instead of storing 0 keeps holderCount() limited to players with a positive
            // balance.
            balances.remove(playerUuid)
        } else {
            balances[playerUuid] = value
        }
        setDirty()
    }

    /** Returns the number of stored player accounts. */
    fun holderCount(): Int = balances.size

    /** Returns a read-only snapshot of all balances for display / export. */
    fun allBalances(): Map<UUID, Long> = balances.toMap()

    /**
     * Each balance is written as its own compound with "uuid" and "amount", the layout the loader
     * in TYPE reads back.
     */
    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        for ((uuid, amount) in balances) {
            val entry = CompoundTag()
            entry.putUUID("uuid", uuid)
            entry.putLong("amount", amount)
            list.add(entry)
        }
        nbt.put("balances", list)
        return nbt
    }

    companion object {
        /**
         * All callers share the one instance kept under this key in the overworld storage.
         */
        fun get(server: MinecraftServer): PointsState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_points")

        private val TYPE = SavedData.Factory<PointsState>(
            { PointsState() },
            { nbt, _ ->
                PointsState().apply {
                    // Reading only compound entries means elements of another tag type are not
                    // returned in the list.
                    val list = nbt.getList("balances", Tag.TAG_COMPOUND.toInt())
                    for (element in list) {
                        // A bad entry is logged and skipped so the other balances still load.
                        try {
                            val entry = element as CompoundTag
                            val uuid = entry.getUUID("uuid")
                            val amount = entry.getLong("amount")
                            // Only positive amounts are loaded.
                            if (amount > 0L) {
                                balances[uuid] = amount
                            }
                        } catch (e: Exception) {
                            CobbleMarket.LOGGER.warn("Skipping corrupted points entry: {}", e.message)
                        }
                    }
                }
            },
            null,
        )
    }
}
