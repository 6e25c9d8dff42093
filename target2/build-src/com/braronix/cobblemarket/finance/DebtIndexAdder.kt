package com.braronix.cobblemarket.finance

// Sums two debt amounts when merging them into the index.
internal val debtIndexAdder: (Long, Long) -> Long = Long::plus
