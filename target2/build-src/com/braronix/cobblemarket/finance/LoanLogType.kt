package com.braronix.cobblemarket.finance

/**
 * Kinds of loan log event, from creation through revocation, closing, overdue and bad debt.
 */
enum class LoanLogType {
    CREATED,
    REVOKED,
    CLOSED,
    OVERDUE,
    BAD_DEBT,
}
