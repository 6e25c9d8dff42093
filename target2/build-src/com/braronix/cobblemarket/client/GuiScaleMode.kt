package com.braronix.cobblemarket.client

enum class GuiScaleMode {
    VANILLA,
    S1,
    S2,
    S3,
    S4,
    S5;

    /** 放大倍率:0 = VANILLA(不接管,沿用原版 scale),1~5 = 对应档位。 */
    val scale: Int get() = ordinal

    companion object {
        val DEFAULT = S3

        /**
         * Null or out-of-range ordinals fall back to S3.
         */
        fun fromOrdinal(v: Int?): GuiScaleMode =
            (v ?: DEFAULT.ordinal).takeIf { it in entries.indices }?.let { entries[it] } ?: DEFAULT
    }
}
