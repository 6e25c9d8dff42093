package com.braronix.cobblemarket.currency

/**
 * 精灵规格
 */
data class ShopPokemonSpec(
    /** 精灵名称（必填） */
    val species: String,
    /** 外形（Aspects） */
    val aspects: List<String> = emptyList(),
    /** 异色概率 */
    val shinyChance: Float = 0f,
    /** 等级 */
    val level: Int? = null,
    /** 性别 */
    val gender: String? = null,
    /** 性格 */
    val nature: String? = null,
    /** 特性 */
    val ability: String? = null,
    /** 精灵球 */
    val ball: String? = null,
    /** 体型 */
    val scale: Float? = null,
    /** 是否为 Alpha 个体 */
    val alpha: Boolean = false,
    /** 太晶属性 */
    val teraType: String? = null,
    /** 是否具有超极巨化因子 */
    val gmaxFactor: Boolean = false,
    /** 极巨化等级 */
    val dmaxLevel: Int = 0,
    /** 持有物是否可见 */
    val heldItemVisible: Boolean = true,
    /** 是否允许交易 */
    val tradeable: Boolean = true,
    /** 个体值 */
    val ivs: List<Int>? = null,
    /** 完美个体值的最少数量 */
    val minPerfectIvs: Int = 0,
    /** 努力值 */
    val evs: List<Int>? = null,
    /** 初始亲密度 */
    val friendship: Int? = null,
    /** 昵称 */
    val nickname: String? = null,
    /** 持有物规格 */
    val heldItemSpec: String? = null,
    /** 标记列表 */
    val marks: List<String> = emptyList(),
    /** 招式 */
    val moves: String = "",
    /** 非法标记 */
    val illegal: Boolean = false,
    /** 原训练师 */
    val originalTrainer: String? = null,
    /** 个体值下限 */
    val ivsMin: List<Int>? = null
)
