package com.braronix.cobblemarket.client.api

/**
 * 外部入口传来的"预设寻购物种"。打开创建界面时交给 [BuyOrderScreen] 预填
 * 物种与形态变体。
 *
 * @param species 目标物种名（如 "pikachu"）。
 * @param formAspects 形态变体标记（如 setOf("mega") / setOf("alolan")），空集为默认形态。
 */
data class BuyOrderCreatePrefill(
    val species: String,
    val formAspects: Set<String> = emptySet(),
)
