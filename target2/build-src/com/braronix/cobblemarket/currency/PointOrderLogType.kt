package com.braronix.cobblemarket.currency

enum class PointOrderLogType {
    CREATE,
    PAID,
    GRANT,
    /**
     * Voiding is logged separately by cause: timeout, player or operator.
     */
    VOID_TIMEOUT,
    VOID_PLAYER,
    VOID_OPERATOR,
}
