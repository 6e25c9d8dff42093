/*
 * Turns one PlayerOverviewRow into an ordered list of OverviewLine entries for a player overview,
 * and positions and draws those lines' icons. overviewLines builds a header with name and online
 * state, play time, then market, money, finance, status and dex sections, each optionally preceded
 * by a group heading, and finally each moderation mark with its wrapped reason. The private
 * builders line, moneyLine, lineText, group and iconLine make the single entries. At draw time
 * lineTextY and lineIconY center text and icon inside a row of line.height, and drawLineIcon
 * scales the icon's texture region to its target size.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.util.RemainingTime
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal const val OVERVIEW_GOLD = 0xFFAA00

internal const val OVERVIEW_LEDGER_BLUE = 0x55FFFF

/**
 * Text height used for vertical centering in lineTextY.
 */
internal const val OVERVIEW_LINE_HEIGHT = 10

internal const val OVERVIEW_ICON_CELL = 14

internal const val OVERVIEW_ICON_SIZE = 14

internal const val OVERVIEW_ICON_GAP = 2

/**
 * Equals 14 + 2 = 16.
 */
internal const val OVERVIEW_ICON_ROW_HEIGHT = OVERVIEW_ICON_SIZE + OVERVIEW_ICON_GAP

/**
 * Horizontal space taken by one icon, the icon plus its gap: 14 + 2 = 16.
 */
internal const val OVERVIEW_ICON_W = OVERVIEW_ICON_SIZE + OVERVIEW_ICON_GAP

/**
 * Extra downward shift applied to text only on lines that carry an icon.
 */
internal const val OVERVIEW_ICON_TEXT_DY = OVERVIEW_ICON_GAP

/**
 * Centers the 10-pixel text in the row, then nudges it down on icon lines; for an icon line of
 * height 16 this gives rowY + (16 - 10)/2 + 2 = rowY + 5.
 */
internal fun lineTextY(rowY: Int, line: OverviewLine): Int {
    return rowY + (line.height - OVERVIEW_LINE_HEIGHT)/2 + if (line.icon != null) OVERVIEW_ICON_TEXT_DY else 0
}

/**
 * Centers the icon by its own size, falling back to the default icon size when the line has no
 * icon; the 8-pixel mark icon in a 16-high row sits at rowY + 4.
 */
internal fun lineIconY(rowY: Int, line: OverviewLine): Int {
    return rowY + (line.height - (line.icon?.size ?: OVERVIEW_ICON_SIZE))/2
}

internal fun drawLineIcon(context: GuiGraphics, icon: LineIcon, x: Int, y: Int) {
    // For the mark icon this is 8 / 48, so the 48-pixel sample is drawn at one sixth scale.
    val scale = icon.size.toFloat()/icon.sampleW
    // 把 sampleW 大小的贴图缩放到 size 绘制
    context.pose().pushPose()
    // Translating before scaling lets the blit happen at 0,0, so the scale applies around the
    // icon's top-left corner and not around the screen origin.
    context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
    context.pose().scale(scale, scale, 1.0f)
    context.blit(
        icon.id, 0, 0, icon.u, icon.v, icon.sampleW, icon.sampleH, icon.texW,
        icon.texH
    )
    // Restores the pose so the translate and scale do not affect anything drawn afterwards.
    context.pose().popPose()
}

/**
 * Each flag only removes lines: groups drops the section headings, showOnline drops the status tag
 * after the name, showMarks drops every mark entry, and showPlayTime drops the play-time line.
 */
internal fun overviewLines(
    r: PlayerOverviewRow,
    groups: Boolean = true,
    showOnline: Boolean = true,
    showMarks: Boolean = true,
    showPlayTime: Boolean = true
): List<OverviewLine> {
    val lines = mutableListOf<OverviewLine>()
    // Online players are shown in white and offline players in grey.
    val name = Component.literal(r.name).withStyle { it.withColor(if (r.online) 0xFFFFFF else 0xAAAAAA) }
    val head = if (showOnline) (name.copy().append(Component.literal("  ")).append(
            if (r.online) Component.translatable("cobblemarket.overview.value.online").withStyle { it.withColor(0x55FF55) }
            else Component.translatable("cobblemarket.overview.note.snapshot").withStyle { it.withColor(0x888888) })) else name
    lines.add(OverviewLine(head))
    // A null or negative tick count is shown as unknown play time, not as a duration.
    if (showPlayTime) {
        lines.add(OverviewLine(
            r.playTimeTicks?.takeIf { it >= 0 }?.let { PlayTimeText.full(it) } ?: PlayTimeText.unknown()
        ))
    }
    if (groups) { lines.add(group("market")) }
    lines.add(line("cobblemarket.overview.field.pokemon_listings", r.pokemonListings.toString()))
    lines.add(line("cobblemarket.overview.field.item_listings", r.itemListings.toString()))
    lines.add(line("cobblemarket.overview.field.auctions", r.activeAuctions.toString()))
    lines.add(line("cobblemarket.overview.field.buy_orders", r.openBuyOrders.toString()))
    lines.add(line("cobblemarket.overview.field.pending_pokemon", r.pendingPokemon.toString()))
    lines.add(line("cobblemarket.overview.field.pending_items", r.pendingItems.toString()))
    lines.add(moneyLine("cobblemarket.overview.field.pending_balance", r.pendingBalance, OVERVIEW_GOLD))
    if (groups) { lines.add(group("money")) }
    // A null balance falls back to a plain line with no color, so it is not flagged as money and
    // has no full amount.
    lines.add(r.balance?.let { moneyLine("cobblemarket.overview.field.balance", it, OVERVIEW_GOLD) }
        ?: line("cobblemarket.overview.field.balance", noneValue()))
    lines.add(moneyLine("cobblemarket.overview.field.points", r.pointsBalance, OVERVIEW_GOLD, isPoints = true))
    // This line is added only when the row has a value, so the money section can have two or three
    // lines.
    r.pcoBalance?.let { lines.add(moneyLine("cobblemarket.overview.field.pco", it, OVERVIEW_GOLD)) }
    if (groups) { lines.add(group("finance")) }
    lines.add(moneyLine("cobblemarket.overview.field.credit_limit", r.creditLimit, OVERVIEW_LEDGER_BLUE))
    // Debt and its interest are summed into a single displayed amount.
    lines.add(moneyLine("cobblemarket.overview.field.debt", r.debt + r.debtInterest, OVERVIEW_LEDGER_BLUE))
    lines.add(moneyLine("cobblemarket.overview.field.deposit", r.depositPrincipal, OVERVIEW_GOLD))
    lines.add(moneyLine("cobblemarket.overview.field.deposit_interest", r.depositInterest, OVERVIEW_GOLD))
    lines.add(moneyLine("cobblemarket.overview.field.net_deposit", r.netDeposit, OVERVIEW_GOLD))
    if (groups) { lines.add(group("status")) }
    if (r.banned) {
        // null = 永封
        val until = r.banUntil?.let { RemainingTime.text(it, "cobblemarket.overview.value.permanent").string }
            ?: Component.translatable("cobblemarket.overview.value.permanent").string
        lines.add(line("cobblemarket.overview.field.banned", until))
    }
    if (r.loanBlocked) {
        lines.add(line("cobblemarket.overview.field.loan_blocked", Component.translatable("cobblemarket.overview.value.yes").string))
    }
    if (r.overdue) {
        lines.add(line("cobblemarket.overview.field.overdue", Component.translatable("cobblemarket.overview.value.yes").string))
    }
    if (r.badDebt) {
        lines.add(line("cobblemarket.overview.field.bad_debt", Component.translatable("cobblemarket.overview.value.yes").string))
    }
    // When both cards are set the black card's name is shown.
    if (r.purpleCard || r.blackCard) {
        lines.add(lineText("cobblemarket.overview.field.card",
            if (r.blackCard) CardNames.genesis(false) else CardNames.volt(false)))
    }
    lines.add(moneyLine("cobblemarket.overview.field.volume", r.totalVolume, OVERVIEW_GOLD))
    if (groups) { lines.add(group("dex")) }
    lines.add(iconLine(r.dexSeen, DEX_SEEN_ICON))
    lines.add(iconLine(r.dexCaught, DEX_CAUGHT_ICON))
    if (showMarks) {
        // 每条标记: 先写人和时间, 再写原因
        for (m in r.marks) {
            // Mark header: who set it, blank names shown as "?", and the time in the system zone,
            // with "-" when the timestamp is zero or negative.
            lines.add(OverviewLine(
                Component.translatable(
                    "cobblemarket.overview.value.marked_by_time",
                    Component.literal(m.byName.ifBlank { "?" }),
                    Component.literal(
                        if (m.at > 0) MARK_TIME_FORMATTER.format(Instant.ofEpochMilli(m.at))
                        else "-"
                    )
                ).withStyle { it.withColor(0xFF7777) },
                icon = MARK_LINE_ICON, height = OVERVIEW_ICON_ROW_HEIGHT
            ))
            // A reason that is empty after trimming produces only the header line.
            val reason = m.reason.trim()
            if (reason.isNotEmpty()) {
                // 原因按 30 字分行, 续行用 4 个空格缩进
                val contentIndent = "    "
                // A 65-character reason becomes pieces of 30, 30 and 5; only the first carries the
                // reason label.
                for ((i, part) in reason.chunked(30).withIndex()) {
                    lines.add(if (i == 0) {
                        OverviewLine(Component.translatable(
                            "cobblemarket.overview.line",
                            Component.translatable("cobblemarket.overview.field.mark_reason"),
                            Component.literal(part).withStyle { it.withColor(0xAAAAAA) }
                        ))
                    } else {
                        OverviewLine(Component.literal(contentIndent + part).withStyle { it.withColor(0xAAAAAA) })
                    })
                }
            }
        }
    }
    return lines
}

/**
 * A null dex count shows the none text next to the icon.
 */
private fun iconLine(value: Int?, icon: LineIcon): OverviewLine {
    return OverviewLine(Component.literal(value?.toString() ?: noneValue()), icon = icon, height = OVERVIEW_ICON_ROW_HEIGHT)
}

/**
 * Giving a color marks the line as money and appends a trailing space to the value; without one
 * the line keeps the gold default color and is not money.
 */
private fun line(labelKey: String, value: String, color: Int? = null): OverviewLine {
    // 有颜色时数值后留一空格
    val text = if (color != null) "$value " else value
    val styledValue = if (color != null) Component.literal(text).withStyle { it.withColor(color) } else Component.literal(text)
    return OverviewLine(
        Component.translatable("cobblemarket.overview.line", Component.translatable(labelKey), styledValue),
        money = color != null,
        color = color ?: OVERVIEW_GOLD
    )
}

// 行内显示短格式, 完整数值放在 valuePlain
private fun moneyLine(labelKey: String, amount: Long, color: Int, isPoints: Boolean = false): OverviewLine {
    // Reuses line only to build the label and short colored text, then rebuilds the entry so it
    // also carries the long-format amount in fullAmount and the points flag.
    return line(labelKey, formatPriceShortLong(amount), color)
        .let {
            OverviewLine(
                it.text,
                money = true,
                color = color,
                fullAmount = formatPriceLong(amount),
                isPoints = isPoints,
            )
        }
}

private fun lineText(labelKey: String, value: Component): OverviewLine {
    return OverviewLine(Component.translatable("cobblemarket.overview.line", Component.translatable(labelKey), value))
}

private fun group(name: String): OverviewLine {
    // Group headings read the translation key cobblemarket.overview.group.<name> and are flagged
    // with isGroup.
    return OverviewLine(Component.translatable("cobblemarket.overview.group.$name").withStyle(ChatFormatting.GOLD), isGroup = true)
}

/**
 * Resolves the translated text to a plain string at the moment it is called.
 */
internal fun noneValue(): String {
    return Component.translatable("cobblemarket.overview.value.none").string
}

/**
 * Mark timestamps are epoch milliseconds shown to minute precision in the machine's default time
 * zone.
 */
private val MARK_TIME_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/**
 * The whole 48 by 48 texture is sampled and drawn at 8 pixels.
 */
private val MARK_LINE_ICON = LineIcon(
    ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/peek_mark.png"), sampleW = 48, sampleH = 48,
    texW = 48, texH = 48, size = 8
)

private val DEX_SEEN_ICON = LineIcon(
    ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pokedex/caught_seen_icon.png"),
    v = 0f, sampleH = 28
)

private val DEX_CAUGHT_ICON = LineIcon(
    ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/pokedex/caught_icon.png")
)
