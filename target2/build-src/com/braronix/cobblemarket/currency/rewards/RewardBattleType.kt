package com.braronix.cobblemarket.currency.rewards

import com.cobblemon.mod.common.api.battles.model.PokemonBattle

/**
 * Classification of a [com.cobblemon.mod.common.api.battles.model.PokemonBattle] for reward
 * conditions.
 *
 * - [ANY]: matches any battle.
 * - [WILD]: matches PvW battles (the player against a wild Pokemon).
 * - [NPC]: matches PvN battles (the player against an NPC).
 */
enum class RewardBattleType(val key: String) {
    ANY("any"),
    WILD("wild"),
    NPC("npc");

    override fun toString(): String = key

    /** Does this battle type match the [battle] (based on `isPvW` / `isPvN`)? */
    fun matches(battle: PokemonBattle?): Boolean = when (this) {
        ANY -> true
        // A null battle never matches WILD or NPC, while ANY accepts it.
        WILD -> battle?.isPvW ?: false
        NPC -> battle?.isPvN ?: false
    }

    companion object {
        /**
         * Case-insensitive match on key; null or unknown input yields null rather than a default,
         * so callers decide the fallback.
         */
        fun fromJson(raw: String?): RewardBattleType? =
            entries.firstOrNull { it.key.equals(raw, ignoreCase = true) }
    }
}
