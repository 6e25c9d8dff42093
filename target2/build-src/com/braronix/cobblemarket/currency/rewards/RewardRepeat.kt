package com.braronix.cobblemarket.currency.rewards

/**
 * `repeat` 字段允许的取值。
 *
 * - [ONCE]:once。
 * - [ALWAYS]:always。
 * - [DECAY]:本次用 `decay` 数组的第 N 项作为奖励,N = 已触发次数(从 0 起),
 *            超出数组长度时取最后一项。
 */
enum class RewardRepeat(val key: String) {
    ONCE("once"),
    ALWAYS("always"),
    DECAY("decay");

    override fun toString(): String = key

    companion object {
        /**
         * Matches key case-insensitively; null or unknown input yields null rather than throwing.
         */
        fun fromJson(raw: String?): RewardRepeat? =
            entries.firstOrNull { it.key.equals(raw, ignoreCase = true) }
    }
}
