package com.braronix.cobblemarket.currency

enum class GachaTierKind(val id: String) {
    POKEMON("pokemon"),
    ITEM("item"),
    /** Both a Pokémon and an item prize on the same win. */
    BOTH("both");

    companion object {
        /**
         * Input is trimmed and lowercased before matching; null or unknown ids fall back to
         * POKEMON.
         */
        fun fromId(raw: String?): GachaTierKind =
            entries.firstOrNull { it.id == raw?.trim()?.lowercase() } ?: POKEMON

        /**
         * Parse a kind with no default: null or unknown input returns null
         * instead of falling back to POKEMON.
         */
        fun fromRequest(raw: String?): GachaTierKind? =
            entries.firstOrNull { it.id == raw?.trim()?.lowercase() }
    }
}
