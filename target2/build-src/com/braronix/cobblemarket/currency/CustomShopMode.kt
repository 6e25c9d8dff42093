package com.braronix.cobblemarket.currency

enum class CustomShopMode(val id: String) {
    NORMAL("normal"),
    CLAIM("claim"),
    GACHA("gacha");

    companion object {
        fun fromId(raw: String?): CustomShopMode {
            // Matching ignores case and surrounding whitespace. Unknown or null ids fall back to
            // NORMAL, while fromRequest returns null instead.
            return entries.firstOrNull { it.id == raw?.trim()?.lowercase() } ?: NORMAL
        }

        fun fromRequest(raw: String?): CustomShopMode? {
            return entries.firstOrNull { it.id == raw?.trim()?.lowercase() }
        }
    }
}
