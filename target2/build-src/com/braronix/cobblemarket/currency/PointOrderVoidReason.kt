package com.braronix.cobblemarket.currency

/**
 * Records who or what ended a voided order.
 */
enum class PointOrderVoidReason {
    TIMEOUT,
    PLAYER_CANCEL,
    OPERATOR
}
