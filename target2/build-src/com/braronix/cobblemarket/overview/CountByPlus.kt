package com.braronix.cobblemarket.overview

/** 计数合并：把两个计数相加。 */
internal val countByPlus: (Int, Int) -> Int = Int::plus
