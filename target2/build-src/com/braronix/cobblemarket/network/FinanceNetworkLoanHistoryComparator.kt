package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.finance.LoanRecord

// 按贷款 ID 降序排列
class FinanceNetworkLoanHistoryComparator : Comparator<LoanRecord> {
    /**
     * Arguments are swapped so higher IDs sort first; compareValues treats a null ID as smaller
     * than any value, placing it last.
     */
    override fun compare(a: LoanRecord, b: LoanRecord): Int = compareValues(b.id, a.id)
}
