package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.BalanceCache
import com.braronix.cobblemarket.client.currencyUnitWidth
import com.braronix.cobblemarket.client.drawCurrencyUnit
import com.braronix.cobblemarket.client.formatPriceShortLong
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * Draws the cached balance for [currency] starting at [x], followed by its currency unit.
 *
 * The space available runs from [x] to 6px left of the title centred at [centerX] with width
 * [titleWidth]. If the exact amount plus its unit doesn't fit, the rounded long form is used
 * instead, and the text is truncated as a last resort.
 */
fun drawHeaderBalance(
    context: GuiGraphics, textRenderer: Font,
    centerX: Int, x: Int, titleWidth: Int,
    currency: MarketCurrency, y: Int = 20,
) {
    val isPoints = currency == MarketCurrency.POINTS
    // Nothing is drawn while no balance is cached for this currency.
    val balRaw = if (isPoints) BalanceCache.pointsBalance else BalanceCache.balance
    if (balRaw.isEmpty()) return

    val titleLeft = centerX - titleWidth / 2
    // Negative when the title already reaches x; the budget below is then clamped to zero.
    val avail = titleLeft - 6 - x

    // The unit follows the amount after a one-space gap; amount and unit share one width budget.
    val unitGapW = textRenderer.width(" ")
    // The unit width includes its leading gap, so one comparison covers amount, gap and unit.
    val unitW = unitGapW + currencyUnitWidth(textRenderer, isPoints)

    // Prefer the exact amount; fall back to the rounded long form only if the amount plus its
    // unit can't fit beside the title.
    val balFull = balLine(balRaw)
    val balShown = if (textRenderer.width(balFull) + unitW <= avail) {
        balFull
    } else {
        // The short form is built from the raw value, not the display string, and is still wrapped
        // in the localized balance line.
        balLine(formatPriceShortLong(if (isPoints) BalanceCache.pointsRaw else BalanceCache.balanceRaw))
    }

    // Truncate so the text never runs into the title.
    val budget = (avail - unitW).coerceAtLeast(0)
    val drawn = context.drawString(
        textRenderer, TextUtil.truncateStyled(balShown, budget), x, y, 0xFFFFFF,
    )
    // The unit is placed from the x drawString returns after the drawn text, so it stays after the
    // amount even when that was truncated.
    drawCurrencyUnit(context, textRenderer, isPoints, drawn + unitGapW, y, 0xFFAA00)
}

/** A localized balance line with the amount in gold. */
private fun balLine(amount: String): MutableComponent =
    Component.translatable("cobblemarket.gui.balance", Component.literal(amount).withStyle(ChatFormatting.GOLD))
