/*
 * Turns a currency identifier into what market text shows. Four virtual-currency keys and an unset
 * currency become the ₽ sign. Any other key that parses to a registered non-air item is shown by
 * that item's name or, in drawn lines, by a scaled item icon. Points amounts skip the currency
 * lookup and use CurrencyService.pointsIcon. The width helpers copy the draw helpers' branching so
 * callers can center and truncate before drawing. Both sides read BalanceCache.currencyName
 * through currencyUnitStack, so a width matches its draw only while that name stays the same.
 * suppressCurrencyIcons skips icon drawing but not the width reserved for the icon.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/** 货币展示：把货币标识符解析为物品图标 / 物品名；虚拟货币统一显示为 ₽ */
const val INLINE_CURRENCY_ICON_SIZE = 12 // 内联货币图标的绘制尺寸（16 × 0.75）
/**
 * Both amountUnitWidth and drawAmountWithUnit add this gap, so changing it keeps measured and
 * drawn widths equal.
 */
const val INLINE_CURRENCY_GAP = 2       // gap between text and icon

/**
 * 为 true 时跳过货币物品图标的绘制（[drawCurrencyItemIcon] 与内联图标）。
 */
var suppressCurrencyIcons = false
/**
 * Matching is exact and case-sensitive; every other string goes through the item registry lookup.
 */
private fun isVirtualCurrencyKey(raw: String): Boolean = raw == "cobblemarket.currency.pokedollars" ||
    raw == "cobblemarket.currency.pokecoins" ||
    raw == "cobblemarket.currency.cobbledollars" ||
    raw == "cobblemarket.currency.impactor"

fun displayCurrency(raw: String): String {
    if (isVirtualCurrencyKey(raw)) return "₽"
    // A string that is not a valid resource location, such as one with spaces or uppercase
    // letters, is shown unchanged.
    val id = ResourceLocation.tryParse(raw) ?: return raw
    val item: Item = BuiltInRegistries.ITEM.get(id)
    // Looking up an unknown id in the item registry yields air, so comparing against air turns an
    // unregistered id like "minecraft:foo" back into its raw text.
    val air = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"))
    if (item === air) return raw
    val name = item.description.string
    // An untranslated description renders as its own translation key, so the id path is used
    // instead, e.g. "mymod:gold_coin" shows as "gold_coin".
    return if (name == item.descriptionId) id.path else name
}

fun inlineCurrencyUnit(): String = "₽"

/** 当前激活货币的纯文本单位：未设置时为 ₽，否则为 [displayCurrency] 的结果 */
fun activeCurrencyUnit(): String {
    val raw = BalanceCache.currencyName
    // An empty name means no currency is set yet.
    return if (raw.isEmpty()) "₽" else displayCurrency(raw)
}

/**
 * 金额 + 单位的一行文本：点券用 [CurrencyService.pointsIcon]，内联时单位为 ₽，
 * 否则为 [displayCurrency] 给出的货币名。
 */
fun amountWithUnit(amount: String, isPoints: Boolean, currencyName: String, inline: Boolean = false): MutableComponent {
    return if (isPoints) {
        Component.literal("$amount ").append(CurrencyService.pointsIcon())
    } else {
        // In inline mode the unit is always ₽ and currencyName is ignored.
        val unit = if (inline) inlineCurrencyUnit() else displayCurrency(currencyName)
        Component.literal("$amount $unit")
    }
}

/** 当前货币对应的物品（未设置、虚拟货币、无法解析或为空气时为 null），用于绘制货币图标 */
fun currencyUnitStack(): ItemStack? {
    val raw = BalanceCache.currencyName
    // A null result selects the text unit; every width and draw helper below branches on it.
    if (raw.isEmpty() || isVirtualCurrencyKey(raw)) return null
    val id = ResourceLocation.tryParse(raw) ?: return null
    val item = BuiltInRegistries.ITEM.get(id)
    if (item === Items.AIR) return null
    return ItemStack(item)
}

/** "金额 单位" 一行宽度（与 [drawAmountWithUnit] 对齐） */
fun amountUnitWidth(textRenderer: Font, amount: String, isPoints: Boolean): Int {
    if (isPoints) return textRenderer.width(amountWithUnit(amount, true, "", inline = true))
    if (currencyUnitStack() == null) return textRenderer.width("$amount ₽")
    // Trailing spaces are dropped because the icon follows the text at a fixed gap; "150 "
    // measures width("150") + 2 + 12.
    return textRenderer.width(amount.trimEnd()) + INLINE_CURRENCY_GAP + INLINE_CURRENCY_ICON_SIZE
}

/** 单位宽度（点券/无物品货币→文本宽；物品货币→图标宽），供按钮等先居中排版 */
fun currencyUnitWidth(textRenderer: Font, isPoints: Boolean): Int {
    if (isPoints) return textRenderer.width(CurrencyService.pointsIcon())
    return if (currencyUnitStack() == null) textRenderer.width("₽") else INLINE_CURRENCY_ICON_SIZE
}

/** 渲染"金额 单位"；物品货币时金额后接物品图标。返回像素宽 */
fun drawAmountWithUnit(
    context: GuiGraphics, textRenderer: Font, amount: String, isPoints: Boolean,
    x: Int, y: Int, color: Int, shadow: Boolean = true
): Int {
    // Points never use an item icon, so the currency lookup is skipped for them.
    val stack = if (!isPoints) currencyUnitStack() else null
    if (!isPoints && stack != null) {
        val head = amount.trimEnd()
        if (shadow) context.drawString(textRenderer, head, x, y, color) else context.drawString(textRenderer, head, x, y, color, false)
        val headW = textRenderer.width(head)
        drawInlineCurrencyIcon(context, stack, x + headW + INLINE_CURRENCY_GAP, y)
        return headW + INLINE_CURRENCY_GAP + INLINE_CURRENCY_ICON_SIZE
    }
    // Reached for points and for currencies without an item, so the unit here is either the points
    // icon or ₽.
    val line = amountWithUnit(amount, isPoints, BalanceCache.currencyName, inline = true)
    if (shadow) context.drawString(textRenderer, line, x, y, color) else context.drawString(textRenderer, line, x, y, color, false)
    return textRenderer.width(line)
}

/**
 * 只渲染单位（点券图标、₽ 文本或物品货币图标）。
 * 返回布局步进宽度（点券/文字→真实像素宽；物品货币→图标尺寸），供按序累加。
 */
fun drawCurrencyUnit(
    context: GuiGraphics, textRenderer: Font, isPoints: Boolean, x: Int, y: Int, color: Int, shadow: Boolean = true
): Int {
    if (isPoints) {
        val icon = CurrencyService.pointsIcon()
        if (shadow) context.drawString(textRenderer, icon, x, y, color) else context.drawString(textRenderer, icon, x, y, color, false)
        return textRenderer.width(icon)
    }
    val stack = currencyUnitStack()
    if (stack == null) {
        if (shadow) context.drawString(textRenderer, "₽", x, y, color) else context.drawString(textRenderer, "₽", x, y, color, false)
        return textRenderer.width("₽")
    }
    // 调用方已将 x 置于 "金额+1空格" 之后；图标左移（空格宽 - 2），使其与金额间距为 2
    val shift = textRenderer.width(" ") - 2
    drawInlineCurrencyIcon(context, stack, x - shift, y)
    return INLINE_CURRENCY_ICON_SIZE
}

/**
 * 渲染一行金额文本，货币单位紧接在文本末端之后。
 * 返回布局步进宽度。
 */
fun drawAmountLine(
    context: GuiGraphics, textRenderer: Font, isPoints: Boolean, line: Component,
    x: Int, y: Int, color: Int, unitColor: Int = color
): Int {
    // drawString returns the x where the text ended, so the unit is placed flush after the text
    // whatever its content; the line is always drawn with a shadow.
    val endX = context.drawString(textRenderer, line, x, y, color) // 返回文本末端 x
    return (endX - x) + drawCurrencyUnit(context, textRenderer, isPoints, endX, y, unitColor)
}

/**
 * 商店/售卖网格格底价格行。
 *
 * 只对金额做截断，单位由 [drawCurrencyUnit] 单独渲染（物品货币→图标；点券→点券图标）。
 * 布局与 [amountUnitWidth] 对齐（金额+间距+单位），保证截断预算准确。
 */
@Suppress("LongParameterList") // 布局所需的一组标量，外加 GuiGraphics/Font
fun drawGridSlotPrice(
    context: GuiGraphics, textRenderer: Font, amount: String, isPoints: Boolean,
    slotX: Int, slotY: Int, slotSize: Int, color: Int = 0xFFAA00 // 金色 RGB
) {
    val iconUnit = !isPoints && currencyUnitStack() != null // 图标单位 vs 文本单位（影响间距）
    val unitW = currencyUnitWidth(textRenderer, isPoints)
    // Slot width minus a 2px left inset and 1px on the right; budget then also removes the gap and
    // unit, e.g. slotSize 18 with an item unit gives innerW 15 and budget max(0, 15 - 2 - 12) = 1.
    val innerW = slotSize - 2 - 1
    val budget = (innerW - 2 - unitW).coerceAtLeast(0)
    val shown = TextUtil.truncateString(amount, budget)
    val amountW = textRenderer.width(shown)
    val totalW = amountW + INLINE_CURRENCY_GAP + unitW
    // If the amount plus unit is wider than innerW, centering clamps to the left inset instead of
    // going negative.
    val startX = slotX + 2 + ((innerW - totalW) / 2).coerceAtLeast(0)
    // The price sits 10px above the slot's bottom edge.
    val lineY = slotY + slotSize - 10
    context.drawString(textRenderer, shown, startX, lineY, color, false)
    // 图标单位时补上 drawCurrencyUnit 内部的左移量，使实际间距仍为 INLINE_CURRENCY_GAP
    val drawGap = if (iconUnit) INLINE_CURRENCY_GAP + (textRenderer.width(" ") - 2) else INLINE_CURRENCY_GAP
    drawCurrencyUnit(context, textRenderer, isPoints, startX + amountW + drawGap, lineY, color, shadow = false)
}

/** 在 (x, y) 处按 [size] 像素绘制货币物品图标。 */
fun drawCurrencyItemIcon(context: GuiGraphics, stack: ItemStack, x: Int, y: Int, size: Int) {
    if (suppressCurrencyIcons) return
    // 物品默认 16px，按 size/16 缩放
    val s = size / 16f
    val matrices = context.pose()
    // Push and pop keep the translate and scale from affecting later draws.
    matrices.pushPose()
    matrices.translate(x.toDouble(), y.toDouble(), 0.0)
    matrices.scale(s, s, 1f)
    context.renderItem(stack, 0, 0)
    matrices.popPose()
}

/**
 * 文本行内的货币图标：16px 物品缩放到 12px，并上移 2px 与文字对齐。
 */
private fun drawInlineCurrencyIcon(context: GuiGraphics, stack: ItemStack, x: Int, y: Int) {
    if (suppressCurrencyIcons) return
    val s = 12f / 16f
    val yAdj = y - 2 // 上移 2px，与文字对齐
    val matrices = context.pose()
    matrices.pushPose()
    matrices.translate(x.toDouble(), yAdj.toDouble(), 0.0)
    matrices.scale(s, s, 1f)
    context.renderItem(stack, 0, 0)
    matrices.popPose()
}
