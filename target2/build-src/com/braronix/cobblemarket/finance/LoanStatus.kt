package com.braronix.cobblemarket.finance

/**
 * Loan lifecycle states, from active through overdue and bad debt to closed.
 */
enum class LoanStatus { ACTIVE, OVERDUE, BAD_DEBT, CLOSED }
