package com.braronix.cobblemarket.client

/** 玩家钱包 HUD 渲染模式。 */
enum class BalanceHudMode {
    /** 始终显示。 */
    ALWAYS,
    /** 仅在钱变化时显示。 */
    ON_CHANGE,
    /** 完全隐藏。 */
    OFF
}
