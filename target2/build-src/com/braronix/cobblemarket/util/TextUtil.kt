package com.braronix.cobblemarket.util

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import net.minecraft.world.item.ItemStack
import java.util.Optional

/**
 * 文本 / 占位文案相关的纯工具：
 * - 编辑框占位提示按像素宽度自动选「长 / 短」一行；
 * - 截断超宽文本加省略号；
 * - 按像素宽度折行。
 *
 * 不依赖具体 Screen；入参是控件 + i18n key。
 */
object TextUtil {

    /**
     * 给编辑框选一段「能整行塞进框里」的占位提示。
     * 用输入框宽（减 8 像素边距）来决定走 [longKey] 还是 [shortKey]，都放不下时回落到 [shortKey]。
     */
    fun fieldHint(
        field: EditBox,
        longKey: String,
        shortKey: String,
    ): MutableComponent =
        listOf(longKey, shortKey)
            .map { Component.translatable(it) }
            .firstOrNull { Minecraft.getInstance().font.width(it) <= field.width - 8 }
            ?: Component.translatable(shortKey)

    /**
     * 通用版本：传多个字段 + 一组 (longKey, shortKey)。
     * 取最窄字段的内容宽决定走长键还是短键。
     */
    fun fieldPlaceholders(
        fields: List<EditBox>,
        keys: List<Pair<String, String>>,
    ): List<MutableComponent> {
        val font = Minecraft.getInstance().font
        // With an empty field list the minimum width is 0, so available is -8 and every long key
        // fails, giving short keys.
        val minW = fields.minByOrNull { it.width }?.width ?: 0
        val available = minW - 8 // 留出左右边距
        // One decision for all keys: if any long text overflows the narrowest field, every field
        // gets its short text, so the set stays consistent.
        val useLong = keys.all { (longKey, _) ->
            font.width(Component.translatable(longKey)) <= available
        }
        return keys.map { (longKey, shortKey) ->
            Component.translatable(if (useLong) longKey else shortKey)
        }
    }

    /** 截断纯字符串到 [maxWidth]，超出用 "…" 收尾。<br>`maxWidth` 单位 px。 */
    fun truncateString(s: String, maxWidth: Int): String {
        val font = Minecraft.getInstance().font
        if (font.width(s) <= maxWidth) return s
        var end = s.length - 1
        // Stops at end 0, so a width too small for even one character plus the ellipsis yields
        // just "…", which may still exceed maxWidth.
        while (end > 0 && font.width(s.substring(0, end) + "…") > maxWidth) end--
        return s.substring(0, end) + "…"
    }

    /** 截断 [Component] 到 [maxWidth] 像素，保留顶层 style，超出补省略号。 */
    fun truncateText(t: Component, maxWidth: Int): Component =
        Component.literal(truncateString(t.string, maxWidth)).setStyle(t.style)

    /**
     * 截断带格式码 / 颜色的 [Component] 到 [maxWidth] 像素，逐段保留各自的 style，末尾补省略号。
     *
     * 走的是像素测量。
     */
    fun truncateStyled(t: Component, maxWidth: Int): Component {
        val font = Minecraft.getInstance().font
        if (font.width(t) <= maxWidth) return t
        // The ellipsis width is reserved up front; e.g. maxWidth 60 with "…" 4 px wide leaves 56
        // px for the visited segments.
        val budget = maxWidth - font.width("…")
        val out = Component.empty()
        var used = 0
        var full = false
        t.visit({ style, str ->
            if (!full && str.isNotEmpty()) {
                var part = str
                // 单段内按字符逐个裁到放得下
                while (part.isNotEmpty() && used + font.width(part) > budget) part = part.dropLast(1)
                if (part.isNotEmpty()) {
                    out.append(Component.literal(part).setStyle(style))
                    used += font.width(part)
                }
                // Once any segment is cut, later segments are skipped even if a shorter one would
                // fit, so no text reappears after the gap.
                if (part.length < str.length) full = true
            }
            // Returning empty tells visit to keep going; a present value would stop the walk
            // early.
            Optional.empty<Unit>()
        }, Style.EMPTY)
        return out.append(Component.literal("…"))
    }

    /**
     * 按空格分词，把 [text] 按 [maxWidth] 像素折成多行；比一行还宽的单词硬折。
     */
    fun wrapText(text: String, maxWidth: Int): List<FormattedCharSequence> {
        val font = Minecraft.getInstance().font
        val result = mutableListOf<FormattedCharSequence>()
        val sb = StringBuilder()
        fun flush() {
            if (sb.isNotEmpty()) {
                result.add(Component.literal(sb.toString()).visualOrderText)
                sb.setLength(0)
            }
        }
        val spaceW = font.width(" ")
        for (token in text.split(' ')) {
            // Consecutive, leading or trailing spaces give empty tokens; skipping them collapses
            // runs of spaces to one.
            if (token.isEmpty()) continue
            val tokenW = font.width(token)
            if (tokenW > maxWidth) {
                // 单词比一行还宽，硬折
                flush()
                var rem = token
                while (rem.isNotEmpty()) {
                    var cut = rem.length
                    // Never cuts below one character, so each pass consumes at least one char and
                    // the loop ends even if one glyph exceeds maxWidth.
                    while (cut > 1 && font.width(rem.substring(0, cut)) > maxWidth) cut--
                    result.add(Component.literal(rem.substring(0, cut)).visualOrderText)
                    rem = rem.substring(cut)
                }
                continue
            }
            // Width of the current line plus the separating space, measured on the whole builder
            // string rather than summed per token.
            val lineW = if (sb.isEmpty()) 0 else font.width(sb.toString()) + spaceW
            // Only wraps a non-empty line, so a token that fits alone always starts a line even at
            // exactly maxWidth.
            if (sb.isNotEmpty() && lineW + tokenW > maxWidth) flush()
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(token)
        }
        // Emits the last partial line; empty or all-space text returns an empty list.
        flush()
        return result
    }

    /** 取物品 hover 名，按稀有度上色。 */
    fun rarityColoredName(stack: ItemStack): Component =
        stack.hoverName.copy().withStyle(stack.rarity.color())

    /** hover 名字的稀有度色（取 RGB），取不到时为白色。 */
    fun rarityNameColor(stack: ItemStack?): Int =
        stack?.rarity?.color()?.color ?: 0xFFFFFF

    /** 是否中文客户端。左右括号走中文全角正好用到这个。 */
    fun isZhClient(): Boolean =
        Minecraft.getInstance().options.languageCode.startsWith("zh")

    /** 中文客户端用 `（）`，其它用 `(  )`。 */
    fun parenOpen(): String = if (isZhClient()) "（" else "("
    fun parenClose(): String = if (isZhClient()) "）" else ")"
    fun paren(inner: String): String = parenOpen() + inner + parenClose()

    /** 列表「分隔符」——中文「、」，其它 ", "。 */
    fun listSeparator(): String = if (isZhClient()) "、" else ", "

    /**
     * 拼 IV 显示文本：[hyperTrained] 为负时只显示 [real]，否则追加用 [paren] 包住的 [hyperTrained]。
     */
    fun ivText(real: Int, hyperTrained: Int): String =
        if (hyperTrained < 0) real.toString() else real.toString() + paren(hyperTrained.toString())
}
