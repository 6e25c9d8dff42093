package com.braronix.cobblemarket.currency.rewards

import java.util.Random

/**
 * 一条已解析的奖励规则。
 */
data class RewardRule(
    /** 触发本规则的事件。 */
    val event: RewardEvent,
    /** 来源文件名。 */
    val sourceFile: String,
    /** 在源文件 rules 数组中的下标,与 [sourceFile] 共同构成规则标识。 */
    val indexInFile: Int,
    val repeat: RewardRepeat,
    val condition: RewardCondition,
    /** 单一金额。 */
    val amount: Long?,
    val amountMin: Long?,
    val amountMax: Long?,
    /** `decay` 数组快照,按触发次数取值。 */
    val decay: List<Long>?,
    val dailyCap: Long?,

    // ====== 事件局部字段,未指定时为默认值 ======

    /** 触发主体,默认 SELF。 */
    val target: RewardTarget = RewardTarget.SELF,
    /** 战斗类型,默认 ANY。 */
    val battleType: RewardBattleType = RewardBattleType.ANY,
    /** NPC 名字列表,空列表不参与指纹。 */
    val npc: List<String> = emptyList(),

    /** 每日次数,null 表示未指定。 */
    val dailyCount: Int? = null,
) {
    /** 区间奖励语义:amountMin/Max 都非空时为区间,否则为固定值。 */
    val isRange: Boolean get() = amountMin != null && amountMax != null

    /**
     * 给定已经触发过几次本规则(即 [hitCount]),算出本次应该发放的金额。
     * decay 模式下取到的值不大于 0 时返回 null,调用方据此跳过。
     */
    fun rolledAmount(hitCount: Int, random: Random): Long? {
        if (decay != null) {
            // Clamps to the decay list, so hit counts past the end reuse the last entry; an empty
            // list would make the range invalid.
            val idx = hitCount.coerceIn(0, decay.size - 1)
            val v = decay[idx]
            // Zero or negative decay entries return null so the caller skips the payout.
            return if (v > 0) v else null
        }
        val baseAmount = amount
        if (baseAmount != null) return baseAmount
        // Missing min counts as 0 and missing max equals min, so a lone bound gives a fixed
        // amount.
        val minV = amountMin ?: 0L
        val maxV = amountMax ?: minV
        // An inverted or equal range returns min instead of building a non-positive span.
        if (maxV <= minV) return minV
        val span = (maxV - minV + 1)
        // Inclusive range: min 5, max 10 gives span 6 and results 5..10; the clamp keeps the top
        // edge at 10.
        return minV + (random.nextDouble() * span).toLong().coerceIn(0L, span - 1)
    }

    /**
     * 规则指纹。包含 event 键本身 + 非默认的事件局部字段 + 子条件指纹。
     */
    fun fingerprint(): String {
        val sb = StringBuilder()
        sb.append(event.key).append('|')
        // 事件局部字段参与指纹,避免不同 target 的规则得到同一指纹
        if (target != RewardTarget.SELF) sb.append("target=").append(target.key).append('|')
        if (battleType != RewardBattleType.ANY) sb.append("battleType=").append(battleType.key).append('|')
        // NPC names are sorted so list order does not change the fingerprint.
        if (npc.isNotEmpty()) sb.append("npc=").append(npc.sorted().joinToString(",")).append('|')
        sb.append(condition.fingerprint())
        return sb.toString()
    }

    /** 人类可读标识,按文件内序号(从 1 起)。 */
    fun label(): String = "第 ${indexInFile + 1} 条"
}
