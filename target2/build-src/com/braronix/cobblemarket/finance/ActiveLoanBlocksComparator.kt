package com.braronix.cobblemarket.finance

// Orders loan blocks by block time, newest first.
class ActiveLoanBlocksComparator : Comparator<LoanBlockEntry> {
    /**
     * Swapping arguments puts the largest blockedAt first; ties keep their relative order.
     */
    override fun compare(a: LoanBlockEntry, b: LoanBlockEntry) = compareValues(b.blockedAt, a.blockedAt)
}
