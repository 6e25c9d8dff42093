package com.braronix.cobblemarket.currency.rewards

/**
 * Supported in-game events. The values keep the lowercase format used in the JSONs
 * (`capture`, `hatch`, etc.).
 */
enum class RewardEvent(val key: String) {
    CAPTURE("capture"),
    HATCH("hatch"),
    BATTLE_VICTORY("battle_victory"),
    FOSSIL_REVIVED("fossil_revived"),
    EVOLUTION("evolution");

    /**
     * Returns the JSON key, so string output round-trips through fromJson.
     */
    override fun toString(): String = key

    companion object {
        /** Parses a value as it appears in the JSON. Returns `null` if it doesn't match. */
        fun fromJson(raw: String?): RewardEvent? = entries.firstOrNull {
            // Comparison ignores case, so "Capture" and "CAPTURE" both parse; a null raw never
            // matches.
            it.key.equals(raw, ignoreCase = true)
        }
    }
}
