/*
 * Renders a rule's chosen variant aspects as text. rowValues joins value labels with slashes for
 * the inline cell and returns null when nothing is chosen. tooltipLines groups the choices under
 * the caller's categories. Labels resolve through SpeciesText and translation keys, so the output
 * follows the client language.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.util.FeatureCandidates
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.network.chat.Component

/**
 * 规则里变种 aspect 列表的两种显示：entry 行内一格的值字符串，以及 tooltip 行。
 * tooltip 借调用方给出的变种类别把每个 aspect 归回所属类别；归不上类的平铺列在末尾。
 */
object VariantText {

    /** "任一"文本。 */
    private fun anyLabel(): String = Component.translatable("cobblemarket.blacklist.variant_any").string

    /**
     * 变种 aspect 列表的行内显示值——各 aspect 的取值标签以 `/` 连接；
     * 不限时 null，由调用方渲染 any 措辞。
     */
    fun rowValues(variantAspects: List<String>): String? =
        if (variantAspects.isEmpty()) null else variantAspects.joinToString("/") { SpeciesText.featureValueLabel(it) }

    /**
     * 变种 aspect 列表的 tooltip 行。逐类别列出：每个被选中的 aspect 一行；该类一个都没选时
     * 写一行 any。不属于任何类别的 aspect 附末尾平铺。没有类别时全部平铺，无限定返回空列表。
     */
    fun tooltipLines(variantAspects: List<String>, groups: List<FeatureCandidates>): List<String> {
        if (variantAspects.isEmpty()) return emptyList()
        if (groups.isEmpty()) return variantAspects.map { SpeciesText.featureValueLabel(it) }
        val lines = ArrayList<String>()
        val shown = LinkedHashSet<String>()
        for (g in groups) {
            // Categories are walked in their given order, so tooltip lines follow category order,
            // not selection order.
            val picked = g.aspects.filter { it in variantAspects }
            if (picked.isEmpty()) {
                lines += line(g.key, anyLabel())
            } else {
                for (a in picked) {
                    lines += line(g.key, SpeciesText.featureValueLabel(a))
                    // An aspect listed in two categories gets a line under each, but the set
                    // records it only once.
                    shown += a
                }
            }
        }
        // Leftovers keep their selection order. For example, choices [x, red] with a single colour
        // category holding red give the colour line for red, then x alone.
        for (a in variantAspects.filter { it !in shown }) lines += SpeciesText.featureValueLabel(a)
        return lines
    }

    private fun line(groupKey: String, value: String): String =
        Component.translatable(
            "cobblemarket.rule.feature_line",
            SpeciesText.featureGroupLabel(groupKey), value,
        ).string
}
