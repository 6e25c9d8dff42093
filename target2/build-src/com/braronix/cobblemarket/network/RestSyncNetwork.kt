package com.braronix.cobblemarket.network

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.braronix.cobblemarket.platform.onPlayerJoin
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.RequestThrottle

object RestSyncNetwork {
    /** 全天休息的宝可梦 drowsyChance 低于此值时不同步。 */
    private const val LOW_DROWSY_THRESHOLD = 0.01f

    /** 夜间休息时间范围。 */
    private val NIGHT_RANGE = 12542..23459

    fun register() {
        registerS2CType(SpeciesRestPayload.ID, SpeciesRestPayload.CODEC)

        registerC2S(RequestSpeciesRestPayload.ID, RequestSpeciesRestPayload.CODEC) { _, player ->
            if (!RequestThrottle.allow(player.uuid, "request_species_rest", 500L)) return@registerC2S
            sendToPlayer(player, SpeciesRestPayload(entries()))
        }

        // Joining players get the table unrequested, so clients have it before they ever ask.
        onPlayerJoin { player -> sendToPlayer(player, SpeciesRestPayload(entries())) }
    }

    /**
     * Skips species that cannot sleep; each remaining species becomes one entry keyed by its
     * resource identifier.
     */
    private fun entries(): List<SpeciesRestPayload.Entry> = PokemonSpecies.species.mapNotNull { species ->
        val rest = species.behaviour.resting
        if (!rest.canSleep) return@mapNotNull null
        val ranges = rest.times.ranges
        // 全天休息：drowsyChance 过低则跳过，否则按夜间范围处理
        val effectiveRanges = if (isFullDay(ranges)) {
            if (rest.drowsyChance < LOW_DROWSY_THRESHOLD) return@mapNotNull null
            listOf(NIGHT_RANGE)
        } else {
            ranges
        }
        SpeciesRestPayload.Entry(
            species.resourceIdentifier.toString(),
            effectiveRanges.flatMap { listOf(it.first, it.last) },
        )
    }

    private fun isFullDay(ranges: List<IntRange>) =
        ranges.size == 1 && ranges[0].first <= 0 && ranges[0].last >= 23999
}
