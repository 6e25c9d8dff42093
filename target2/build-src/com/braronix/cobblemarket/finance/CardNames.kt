package com.braronix.cobblemarket.finance

import net.minecraft.ChatFormatting
import net.minecraft.Util
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * 黑白卡卡名的带色渲染工具：
 *  - 「·」之前为金色，「·」始终为淡紫；其后紫卡按渐变、黑卡按彩虹逐字着色。
 *  - 颜色随时间右移（流动）。
 */
object CardNames {

    // 紫卡渐变色
    private val VOLT_PALETTE = intArrayOf(0x6059E4, 0xFFCC33, 0x8A5CD1)

    // 黑卡彩虹：每个字符各一色，循环
    private val TYPE_COLORS = intArrayOf(
        0xAAAA99, 0xFF4422, 0x3399FF, 0xFFCC33, 0x77CC55, 0x66CCFF,
        0xBB5544, 0xAA5599, 0xDDBB55, 0x8899FF, 0xFF5599, 0xAABB22,
        0xBBAA66, 0x6666BB, 0x7766EE, 0x775544, 0xAAAABB, 0xFFAAFF
    )

    // 流动：每隔 SHIFT_MS 右移一格
    private const val SHIFT_MS = 350L
    // 按时间片缓存已构造的卡名，同一时间片内复用
    private var voltTick = Long.MIN_VALUE
    private var voltPlain: String? = null
    private var voltText: Component? = null   // 紫卡·卡名
    private var genesisTick = Long.MIN_VALUE
    private var genesisPlain: String? = null
    private var genesisText: Component? = null
    // 去前缀变体，独立缓存、同样流动
    private var voltShortTick = Long.MIN_VALUE
    private var voltShortPlain: String? = null
    private var voltShortText: Component? = null
    private var genesisShortTick = Long.MIN_VALUE
    private var genesisShortPlain: String? = null
    private var genesisShortText: Component? = null

    // 紫卡纯文本配色（§ 格式码）
    private val FMT_PURPLE = charArrayOf('9', 'e', 'd')
    // 黑卡纯文本彩虹配色（§ 格式码）
    private val FMT_RAINBOW = charArrayOf('7','c','9','e','a','b','4','5','6','b','d','a','6','5','5','8','7','d')

    /** 紫卡·卡名（流动）。 withPrefix=false → 去掉「·」及之前的前缀。 */
    fun volt(withPrefix: Boolean = true): Component {
        // tick() is read again inside shift(), so at a slice boundary the cache key and the colour
        // offset can come from neighbouring slices.
        val t = tick()
        val plain = plainName("cobblemarket.card.purple_name")
        if (!withPrefix) {
            // The cache is rebuilt when the time slice changes or when the translated name
            // changes, so a language switch shows up at once instead of waiting for the next tick.
            if (voltShortText == null || t != voltShortTick || plain != voltShortPlain) {
                voltShortTick = t; voltShortPlain = plain
                voltShortText = buildShort(plain) { i ->
                    VOLT_PALETTE[Math.floorMod(i - shift(VOLT_PALETTE.size), VOLT_PALETTE.size)]
                }
            }
            // Non-null here because the branch above assigns it whenever it was null.
            return voltShortText!!
        }
        if (voltText == null || t != voltTick || plain != voltPlain) {
            voltTick = t; voltPlain = plain
            voltText = build(plain) { i ->
                VOLT_PALETTE[Math.floorMod(i - shift(VOLT_PALETTE.size), VOLT_PALETTE.size)]
            }
        }
        return voltText!!
    }

    /** 黑卡·卡名（流动）。 withPrefix=false → 去掉「·」及之前的前缀。 */
    fun genesis(withPrefix: Boolean = true): Component {
        val t = tick()
        val plain = plainName("cobblemarket.card.black_name")
        if (!withPrefix) {
            if (genesisShortText == null || t != genesisShortTick || plain != genesisShortPlain) {
                genesisShortTick = t; genesisShortPlain = plain
                genesisShortText = buildShort(plain) { i ->
                    TYPE_COLORS[Math.floorMod(i - shift(TYPE_COLORS.size), TYPE_COLORS.size)]
                }
            }
            return genesisShortText!!
        }
        if (genesisText == null || t != genesisTick || plain != genesisPlain) {
            genesisTick = t; genesisPlain = plain
            genesisText = build(plain) { i ->
                TYPE_COLORS[Math.floorMod(i - shift(TYPE_COLORS.size), TYPE_COLORS.size)]
            }
        }
        return genesisText!!
    }

    /** 去前缀变体：只保留「·」之后的部分，逐字按 colorAt 着色。 */
    private fun buildShort(plain: String, colorAt: (Int) -> Int): Component {
        val out = Component.empty()
        val dot = plain.indexOf('·')
        // With no "·" the whole name is kept; with a "·" at the end the result is empty.
        val name = if (dot < 0) plain else plain.substring(dot + 1)   // 去掉「·」及其之前
        name.forEachIndexed { i, c -> out.append(colored(c, colorAt(i))) }
        return out
    }

    /** 以紫卡、黑卡的彩色卡名作为 %1$s / %2$s 填入翻译文本。 */
    fun label(key: String): MutableComponent = Component.translatable(key, volt(), genesis())

    /** 同 label，但返回带 § 格式码的纯文本字符串 */
    fun labelString(key: String): String {
        // The key is translated with no arguments, so the %1$s and %2$s placeholders stay literal
        // and can be replaced with § strings.
        val raw = Component.translatable(key).string
        return raw
            .replace("%1\$s", coloredCardString("cobblemarket.card.purple_name", FMT_PURPLE))
            .replace("%2\$s", coloredCardString("cobblemarket.card.black_name", FMT_RAINBOW))
    }

    // 纯文本版：「·」前 §6，「·」为 §d，其后按 palette 逐字着色（按当前时间偏移）
    private fun coloredCardString(key: String, palette: CharArray): String {
        val plain = plainName(key)
        val dot = plain.indexOf('·')
        // Without a "·" the name is returned with no § codes at all, unlike build(), which still
        // colours every character.
        if (dot < 0) return plain
        // §6 is gold and §d is light purple, matching the GOLD and LIGHT_PURPLE styles used by
        // build().
        val sb = StringBuilder("§6").append(plain, 0, dot).append("§d·")
        val s = shift(palette.size)
        // floorMod keeps the index in 0 until palette.size even when i - s is negative, e.g. i=0,
        // s=2, size=3 gives 1.
        plain.substring(dot + 1).forEachIndexed { i, c -> sb.append('§').append(palette[Math.floorMod(i - s, palette.size)]).append(c) }
        return sb.toString()
    }

    /** 紫卡·图标下的说明（两行） */
    fun voltTooltip(): List<Component> = listOf(
        volt(),
        Component.translatable("item.cobblemarket.meowth_purple_card.desc").withStyle(ChatFormatting.LIGHT_PURPLE)
    )

    /** 黑卡·图标下的说明（两行） */
    fun genesisTooltip(): List<Component> = listOf(
        genesis(),
        Component.translatable("item.cobblemarket.meowth_black_card.desc").withStyle(ChatFormatting.YELLOW)
    )

    // ---- 内部 ----
    private fun tick(): Long = Util.getMillis() / SHIFT_MS
    /**
     * Offset wraps at the palette size, so a 3-colour palette repeats every 3 ticks (1050 ms) and
     * an 18-colour one every 18 ticks; subtracting it in floorMod moves each colour one character
     * to the right per tick.
     */
    private fun shift(period: Int): Int = (tick() % period).toInt()

    private fun plainName(key: String): String {
        val raw = Component.translatable(key).string
        // 去掉本地化文本里可能带的颜色码，避免干扰着色
        return raw.replace("§.".toRegex(), "")
    }

    /**
     * 由纯文本构造带色 Component；colorAt(i) 决定「·」以外第 i 个字的颜色。
     * 「·」始终为淡紫。
     */
    private fun build(plain: String, colorAt: (Int) -> Int): Component {
        val out = Component.empty()
        val dot = plain.indexOf('·')
        // Without a "·" every character flows, starting the colour index at 0 from the first
        // character.
        if (dot < 0) {
            plain.forEachIndexed { i, c -> out.append(colored(c, colorAt(i))) }
            return out
        }
        // 「·」前面为金色；「·」本身淡紫；后面各字按自身颜色流动
        out.append(Component.literal(plain.substring(0, dot)).withStyle(ChatFormatting.GOLD))
        out.append(Component.literal("·").withStyle(ChatFormatting.LIGHT_PURPLE))
        plain.substring(dot + 1).forEachIndexed { i, c -> out.append(colored(c, colorAt(i))) }
        return out
    }

    private fun colored(c: Char, rgb: Int): Component =
        Component.literal(c.toString()).withStyle { it.withColor(rgb) }
}
