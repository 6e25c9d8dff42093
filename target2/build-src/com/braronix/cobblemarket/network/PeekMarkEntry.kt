package com.braronix.cobblemarket.network

/** 标记明细 */
data class PeekMarkEntry(
    val byName: String,  // 标记人名字
    val at: Long,        // 标记时间
    val reason: String,  // 标记理由
)
