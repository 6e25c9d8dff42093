package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/** 为价格限制/黑名单规则生成理由文案：形态/变体/闪光/H&T 及 IV/V 条件。 */
object RuleReasonText {
    private const val SEP = " · "
    private const val VALUE_SEP = "/"

    fun priceLimit(base: MutableComponent, entry: PokemonPriceLimitEntry?): MutableComponent {
        val reason = entry?.let { priceLimitReason(it) }
        return withReason(base, reason)
    }

    fun blacklistBlocked(entry: PokemonBlacklistEntry): Component {
        val base = Component.translatable("cobblemarket.blacklist.blocked")
        return withReason(base, blacklistReason(entry))
    }

    fun withReason(base: MutableComponent, reason: Component?): MutableComponent {
        // The base is appended into a fresh empty literal rather than having the reason appended
        // to it, so the caller's component is not mutated.
        return if (reason == null) base else Component.literal("").append(base).append(reason)
    }

    fun blacklistReason(entry: PokemonBlacklistEntry): Component? {
        return reason(
            formAspects = entry.aspects,
            variantAspects = entry.variantAspects,
            shinyFilter = entry.shinyFilter,
            htFilter = entry.htFilter,
            extra = ivParts(entry)
        )
    }

    fun priceLimitReason(entry: PokemonPriceLimitEntry): Component? {
        return reason(
            formAspects = entry.aspects,
            variantAspects = entry.variantAspects,
            shinyFilter = entry.shinyFilter,
            htFilter = entry.htFilter,
            extra = vCountParts(entry)
        )
    }

    private fun reason(
        formAspects: List<String>,
        variantAspects: List<String>,
        shinyFilter: Int,
        htFilter: Int,
        extra: List<Component>
    ): Component? {
        val parts = mutableListOf<Component>()
        // "不绑定形态"（* / **）且无变体限定时，省略形态/变体段。
        if (narrowsForms(formAspects) || variantAspects.isNotEmpty()) {
            parts += formPart(formAspects)
            parts += variantPart(variantAspects)
        }
        // A shinyFilter of -1 means no shiny condition; 1 shows "shiny only" and any other value
        // shows "not shiny".
        if (shinyFilter != -1) parts += shinyPart(shinyFilter)
        // An htFilter of 0 means no condition; 1 shows "locked" and any other value shows "none".
        if (htFilter != 0) parts += htPart(htFilter)
        parts += extra
        if (parts.isEmpty()) return null
        // Returns null when no part applies, so withReason leaves the base message without a
        // reason suffix.
        return Component.translatable("cobblemarket.rule.reason", join(parts, SEP))
    }

    /** aspects 真的缩窄了形态（即非 * 通配、非 ** 全包含）——* 与 ** 都算不绑定、应省略形态段。 */
    private fun narrowsForms(aspects: List<String>): Boolean = !aspects.contains("*") && !aspects.contains("**")

    private fun formPart(aspects: List<String>): Component {
        // ** is checked before *, so a list holding both shows as "any form".
        val values = when {
            // ** 显示为"任意形态"，无需把名字列出来。
            aspects.contains("**") -> Component.translatable("cobblemarket.blacklist.form_any")
            // 通配标记 * 不是具体形态名，本地化为“全部形态”而不是直接露出符号。
            aspects.contains("*") -> Component.translatable("cobblemarket.blacklist.form_all")
            // 空列表 = "仅默认形态"。
            aspects.isEmpty() -> Component.translatable("cobblemarket.blacklist.form_default")
            else -> join(aspects.map { SpeciesText.aspectText(it) }, VALUE_SEP)
        }
        return Component.translatable("cobblemarket.blacklist.form").append(values)
    }

    private fun variantPart(aspects: List<String>): Component {
        return if (aspects.isEmpty()) {
            Component.translatable("cobblemarket.blacklist.variant")
        } else {
            Component.translatable(
                "cobblemarket.blacklist.variant_label",
                join(aspects.map { SpeciesText.featureValueText(it) }, VALUE_SEP)
            )
        }
    }

    private fun shinyPart(shinyFilter: Int): Component {
        val filterText = if (shinyFilter == 1) {
            Component.translatable("cobblemarket.rule.shiny_only")
        } else {
            Component.translatable("cobblemarket.gui.shiny_no")
        }
        return Component.translatable("cobblemarket.blacklist.shiny").append(filterText)
    }

    private fun htPart(htFilter: Int): Component {
        return if (htFilter == 1) {
            // 复用过滤器的“已锁定”本地化键。
            Component.translatable("cobblemarket.gui.filter_ht_on")
        } else {
            Component.translatable("cobblemarket.rule.ht_none")
        }
    }

    private fun ivParts(entry: PokemonBlacklistEntry): List<Component> {
        val parts = mutableListOf<Component>()
        addIvPart(parts, entry.ivHp, "cobblemon.stat.hp.name")
        addIvPart(parts, entry.ivAtk, "cobblemon.stat.attack.name")
        addIvPart(parts, entry.ivDef, "cobblemon.stat.defence.name")
        addIvPart(parts, entry.ivSpAtk, "cobblemon.stat.special_attack.name")
        addIvPart(parts, entry.ivSpDef, "cobblemon.stat.special_defence.name")
        addIvPart(parts, entry.ivSpd, "cobblemon.stat.speed.name")
        return parts
    }

    private fun addIvPart(parts: MutableList<Component>, value: Int, statKey: String) {
        // A negative IV means this stat is not constrained and adds no part.
        if (value < 0) return
        parts += Component.translatable(
            "cobblemarket.rule.iv",
            Component.translatable(statKey),
            value
        )
    }

    private fun vCountParts(entry: PokemonPriceLimitEntry): List<Component> {
        // A negative vCount means no V condition; otherwise e.g. 6 is shown as "6V" after the
        // label.
        if (entry.vCount < 0) return emptyList()
        return listOf(Component.translatable("cobblemarket.price_limit.v_label").append("${entry.vCount}V"))
    }

    /**
     * The separator goes only between parts, so one part yields no separator and an empty list
     * yields an empty literal.
     */
    private fun join(parts: List<Component>, separator: String): Component {
        val result = Component.literal("")
        parts.forEachIndexed { index, part ->
            if (index > 0) result.append(separator)
            result.append(part)
        }
        return result
    }
}
