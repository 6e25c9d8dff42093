package com.braronix.cobblemarket.market

import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/** The market's saved state; so far only the pending-balance ledger (money owed to sellers until paid out). */
class MarketState : SavedData() {
    private val pendingBalances = HashMap<UUID, Long>()

    fun addPendingBalance(uuid: UUID, amount: Long) {
        pendingBalances.merge(uuid, amount, Long::plus)
        setDirty()
    }

    /** Takes up to [amount] off what the player is owed; returns what was taken. */
    fun claimPendingBalance(uuid: UUID, amount: Long): Long {
        val owed = pendingBalances[uuid] ?: 0L
        val taken = minOf(owed, amount)
        if (owed - taken > 0) pendingBalances[uuid] = owed - taken else pendingBalances.remove(uuid)
        setDirty()
        return taken
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val balances = CompoundTag()
        for ((uuid, amount) in pendingBalances) balances.putLong(uuid.toString(), amount)
        nbt.put("pendingBalances", balances)
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ MarketState() }, { nbt, _ ->
            MarketState().apply {
                val balances = nbt.getCompound("pendingBalances")
                for (key in balances.allKeys) pendingBalances[UUID.fromString(key)] = balances.getLong(key)
            }
        }, null)

        fun get(server: MinecraftServer): MarketState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_market")
    }
}
