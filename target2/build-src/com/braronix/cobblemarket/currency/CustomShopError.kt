package com.braronix.cobblemarket.currency

/**
 * 自定义商店操作失败原因。
 */
enum class CustomShopError {
    /**
     * The values carry no data. Each one is only a distinct failure tag.
     */
    INVALID_ID, EXISTS, TOO_MANY, INVALID_NAME, NOT_FOUND,
    ALREADY_BOUND, TOO_MANY_NPCS, INVALID_TYPE, NPC_NOT_FOUND, NPC_TOO_FAR,
    INVALID_CURRENCY, NOT_EMPTY, INVALID_MODE, INVALID_PERIOD,
    INVALID_COOLDOWN,
    INVALID_PRICE
}
