package com.braronix.cobblemarket.currency

/**
 * Each value needs a matching zh and en label in PointsAuditLogger.buildLine; the order carries no
 * meaning in the ledger.
 */
enum class PointsLogType {
    GIVE,           // Admin gives RP
    TAKE,           // Admin reclaims RP
    REDEEM,         // Redemption code redeemed
    MARKET_SPEND,   // Paid for an auction / purchase / buy order
    MARKET_INCOME,  // Income from selling a Pokémon / sell order
    STORE_BUY,      // Store purchase
    SHOP_CONFIRM,   // Admin confirms an in-game purchase order (RP generated from top-up)
    CODE_CREATE,    // Redemption code created
    CODE_REVOKE,    // Redemption code revoked
    REWARD,         // Other reward distributions
}
