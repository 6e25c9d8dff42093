package com.braronix.cobblemarket.currency.rewards

/** 单个奖励配置文件加载后的产物。 */
data class RewardRuleFile(
    val file: String,
    val debug: Boolean,
    val rules: List<RewardRule>,
)
