package com.braronix.cobblemarket.currency

/** 点数商城购买失败原因。 */
enum class PointMarketError {
    /**
     * Every failure path maps to exactly one entry. Ordinals shift when entries are inserted, so
     * append new ones if ordinals are ever stored.
     */
    NO_PERMISSION,
    BAD_INDEX,
    NOT_FOUND,
    BAD_KIND,
    BAD_SPEC,
    BAD_SPECIES,
    BAD_MOVE,
    BAD_ITEM,
    BAD_NUMBER,
    BAD_EV_TOTAL,
    BAD_COUNT,
    SOLD_OUT,
    SHOP_BEING_EDITED,
    STOCK_NOT_ENOUGH,
    NOT_ENOUGH_FUNDS,
    NO_SPACE,
    GENERATE_FAILED,
    STALE_ENTRY,
    /** shopId 不存在 */
    SHOP_NOT_FOUND,
    /** 商店已停用 */
    SHOP_DISABLED,
    /** 距离其实体商店太远 */
    TOO_FAR,
    /** 商店不允许该 entryKind */
    KIND_NOT_ALLOWED,
    /** 本商店点数购买已停用 */
    POINTS_DISABLED,
    MAIN_SHOP_DISABLED,
    /** 不是商品、换不了点数 */
    NOT_FOR_SALE,
    /** 这格不是认领店 */
    NOT_A_CLAIM_SHOP,
    /** 一次性：已领过 */
    CLAIM_ONCE_DONE,
    /** 这格 CD 没过完 */
    ON_COOLDOWN,
    /** 一次只能买一个的品类、还想多买 */
    ONE_PER_PURCHASE,
}
