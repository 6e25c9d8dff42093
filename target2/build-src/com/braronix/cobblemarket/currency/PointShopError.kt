package com.braronix.cobblemarket.currency

enum class PointShopError {
    /** 积分商店未启用。 */
    DISABLED,
    /**
     * Reported when no tier applies.
     */
    NO_TIER,
    /** 已有进行中的订单。 */
    ALREADY_ACTIVE,
    /** 进行中订单数已达上限。 */
    TOO_MANY_ACTIVE,
    /** 订单不存在。 */
    NOT_FOUND,
    /** 订单不属于当前玩家。 */
    NOT_OWNER,
    /** 订单状态不允许该操作。 */
    BAD_STATUS,
    /**
     * Reported when an order is past its expiry.
     */
    EXPIRED,
    /** 生成失败。 */
    GENERATE_FAILED
}
