package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.SpeciesRestPayload

/** 客户端物种休息时段缓存，由 SpeciesRestPayload 填充。 */
object ClientRestCache {
    private var table: Map<String, List<IntRange>> = emptyMap()

    fun update(entries: List<SpeciesRestPayload.Entry>) {
        // Pairs are flat start,end values; an odd trailing value is dropped, so [0,1000,5000]
        // gives only 0..1000.
        table = entries.associate { e ->
            e.speciesId to e.pairs.chunked(2).filter { it.size == 2 }.map { it[0]..it[1] }
        }
    }

    /** 物种当前是否在休息（客户端按本地 dayTime 查）。 */
    fun isSleeping(speciesId: String, dayTimeMod24000: Int): Boolean {
        // Species with no entry never count as sleeping.
        val ranges = table[speciesId] ?: return false
        return ranges.any { dayTimeMod24000 in it }
    }
}
