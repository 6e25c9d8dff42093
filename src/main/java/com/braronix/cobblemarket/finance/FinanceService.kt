package com.braronix.cobblemarket.finance

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import java.util.UUID
import net.minecraft.server.MinecraftServer

/** Finance jobs; so far the Pokédex counts the finance and overview screens show. */
object FinanceService {
    /** Species a player has seen (caught ones included) and caught. */
    data class DexCounts(val seen: Int, val caught: Int)

    fun getDexCounts(server: MinecraftServer, uuid: UUID): DexCounts {
        val known = Cobblemon.playerDataManager.getPokedexData(uuid).speciesRecords.values
        return DexCounts(known.count { it >= PokedexEntryProgress.ENCOUNTERED }, known.count { it == PokedexEntryProgress.CAUGHT })
    }
}
