package com.braronix.cobblemarket.currency.rewards

/**
 * 规则的触发主体。
 *
 * - [SELF]:self。
 * - [OPPONENT]:opponent。
 * - [NPC]:npc。
 */
enum class RewardTarget(val key: String) {
    SELF("self"),
    OPPONENT("opponent"),
    NPC("npc");

    override fun toString(): String = key

    companion object {
        /**
         * Case-insensitive key match; null or unrecognised text returns null, leaving any default
         * to the caller.
         */
        fun fromJson(raw: String?): RewardTarget? =
            entries.firstOrNull { it.key.equals(raw, ignoreCase = true) }
    }
}
