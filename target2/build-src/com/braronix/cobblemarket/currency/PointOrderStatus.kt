package com.braronix.cobblemarket.currency

/**
 * PENDING_PAYMENT and PENDING_CONFIRM come before the final states GRANTED and VOID.
 */
enum class PointOrderStatus {
    PENDING_PAYMENT,
    PENDING_CONFIRM,
    GRANTED,
    VOID
}
