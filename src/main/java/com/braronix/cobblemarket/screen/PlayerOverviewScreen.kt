/*
 * Lists the player rows held in PlayerOverviewCache, filtered by the search box and ordered by a
 * chosen sort field. Each row has a hover tooltip, and when sorting by name a peek button asks the
 * server to start a peek at that player. displayRows rebuilds the filtered and sorted list on
 * every background pass, render pass, scroll and click, so the screen never keeps its own copy of
 * the rows. renderBackground draws the row frames and sets hoveredRow, and the row loop in render
 * then reads it, so the background pass has to run first. The sort dropdown is a set of
 * NineSliceButton widgets that rebuildSortList removes and adds again whenever the list opens,
 * closes or the field changes.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.PlayTimeText
import com.braronix.cobblemarket.client.PlayerOverviewCache
import com.braronix.cobblemarket.client.PointsStateCache
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.currencyUnitWidth
import com.braronix.cobblemarket.client.drawCurrencyUnit
import com.braronix.cobblemarket.client.drawLineIcon
import com.braronix.cobblemarket.client.drawMarkCountBadge
import com.braronix.cobblemarket.client.formatPriceLong
import com.braronix.cobblemarket.client.lineIconY
import com.braronix.cobblemarket.client.lineTextY
import com.braronix.cobblemarket.client.noneValue
import com.braronix.cobblemarket.client.overviewLines
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.network.StartPeekPayload
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.GameType

class PlayerOverviewScreen : Screen(Component.translatable("cobblemarket.overview.title")) {
    private val panelWidth = 296
    private var sortField = SortField.NAME
    private var descending = false
    /**
     * Kept apart from the EditBox so the query survives init running again; init writes it back
     * into the new field.
     */
    private var searchText: String = ""
    private var searchField: EditBox? = null
    /**
     * Index into the visible slice (after scrollOffset), not into the full row list; -1 means no
     * row is under the mouse.
     */
    private var hoveredRow = -1
    /**
     * Index of the first shown row; render and mouseScrolled clamp it to 0..rows.size -
     * maxVisible.
     */
    private var scrollOffset = 0
    /**
     * Makes sure PlayerOverviewCache.request is sent only once per screen instance, even though
     * init runs again on every resize.
     */
    private var requested = false

    /**
     * While true, option buttons exist, and row text, hover, tooltips and peek clicks are all
     * suppressed.
     */
    private var sortListOpen = false
    private val sortOptionButtons = mutableListOf<NineSliceButton>()
    private var sortFieldButton: NineSliceButton? = null

    private var sortDirButton: NineSliceButton? = null
    private val searchW = 114
    private val fieldBtnW = 100
    private val dirBtnW = 72
    /**
     * Y of the search box and both sort buttons; dropdown options start 18 px below it.
     */
    private val topRowY = 58

    /**
     * The key is the suffix of the cobblemarket.overview.sort.<key> translation, and entry order
     * is the order of options in the dropdown.
     */
    private enum class SortField(val key: String) {
        NAME("name"),
        MARKED("marked"),
        BALANCE("balance"),
        POINTS("points"),
        CREDIT("credit"),
        DEBT("debt"),
        DEPOSIT("deposit"),
        INTEREST("interest"),
        LISTINGS("listings"),
        VOLUME("volume"),
        PLAY_TIME("play_time"),
        PCO("pco"),
        DEX_SEEN("dex_seen"),
        DEX_CAUGHT("dex_caught"),
    }

    override fun init() {
        super.init()
        // Centres the 296 px panel; for a screen width of 400 the left edge is 200 - 148 = 52.
        val leftX = width / 2 - panelWidth / 2
        val topY = topRowY

        val backX = leftX + panelWidth - 50 - 0
        addRenderableWidget(NineSliceButton(
            x = backX, y = 13, width = 50, height = 16,
            message = Component.literal(""),
            onPress = { minecraft?.setScreen(AdminScreen()) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))

        val field = EditBox(font, leftX + 2, topY, searchW, 16, Component.literal(""))
        field.setHint(Component.translatable("cobblemarket.overview.search"))
        field.setValue(searchText)
        // Jumps back to the top on each keystroke so the narrowed list starts at its first match.
        field.setResponder {
            searchText = it
            scrollOffset = 0
        }
        searchField = addRenderableWidget(field)

        // The direction button sits 2 px inside the right edge (leftX + 222) and the field button
        // 4 px to its left (leftX + 118).
        val dirX = leftX + panelWidth - 2 - dirBtnW
        val fieldX = dirX - 4 - fieldBtnW
        sortFieldButton = addRenderableWidget(
            NineSliceButton(
                x = fieldX, y = topY, width = fieldBtnW, height = 16,
                message = sortFieldText(sortField),
                onPress = { toggleSortList() },
                tooltip = Component.translatable("cobblemarket.overview.sort_by_hint"),
            )
        )
        // Only flips the direction and its label; the scroll position is kept.
        sortDirButton = addRenderableWidget(
            NineSliceButton(
                x = dirX, y = topY, width = dirBtnW, height = 16,
                message = sortDirText(),
                onPress = { descending = !descending; sortDirButton?.message = sortDirText() },
                tooltip = Component.translatable("cobblemarket.overview.sort_dir_hint"),
            )
        )

        // Overlay drawn with the widgets: a grey colon while the dropdown is open and a down arrow
        // near the right end of the direction button when descending.
        addRenderableOnly(object : Renderable {
            override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
                val left = width / 2 - panelWidth / 2
                if (sortListOpen) context.drawString(font, ":", left + fieldBtnW + 2, topY + 4, 5592405)
                if (descending) context.drawString(font, "↓", left + panelWidth - 2 - 12, topY + 4, 11184810)
            }
        })
        // Re-adds option buttons after init clears the widgets, so a dropdown that was open before
        // a resize shows again.
        rebuildSortList()
        if (!requested) {
            PlayerOverviewCache.request()
            requested = true
        }
    }

    private fun sortDirText(): Component =
        Component.translatable(if (descending) "cobblemarket.overview.sort_desc" else "cobblemarket.overview.sort_asc")

    /**
     * PCO is offered only when at least one loaded row has a PCO balance, and POINTS only while
     * the points system is enabled.
     */
    private fun availableFields(): List<SortField> =
        SortField.entries.filter {
            when (it) {
                SortField.PCO -> PlayerOverviewCache.rows.any { r -> r.pcoBalance != null }
                SortField.POINTS -> PointsStateCache.enabled
                else -> true
            }
        }

    /**
     * POINTS gets the currency points icon in front of its label; every other field is a plain
     * translated label.
     */
    private fun sortFieldText(f: SortField): Component =
        if (f == SortField.POINTS) {
            Component.empty().append(CurrencyService.pointsIcon()).append(" ").append(Component.translatable("cobblemarket.overview.sort.points"))
        } else Component.translatable("cobblemarket.overview.sort.${f.key}")

    private fun toggleSortList() {
        sortListOpen = !sortListOpen
        rebuildSortList()
    }

    private fun selectSortField(f: SortField) {
        sortField = f

        // Numeric fields start descending so the largest values come first; NAME and MARKED start
        // A→Z.
        descending = f != SortField.NAME && f != SortField.MARKED
        sortDirButton?.message = sortDirText()
        // 收起
        sortListOpen = false
        // The row order changes, so the old hover index and scroll position would point at
        // different players.
        hoveredRow = -1
        scrollOffset = 0
        rebuildSortList()

        sortFieldButton?.message = sortFieldText(f)
        // Only MARKED carries the mark icon; scale 1/6 draws the 48 px texture at 8 px.
        sortFieldButton?.iconLeft = if (f == SortField.MARKED) peekMarkIcon else null
        sortFieldButton?.iconTexW = 48
        sortFieldButton?.iconTexH = 48
        sortFieldButton?.iconScale = 1f / 6f
    }

    private fun rebuildSortList() {
        // Old option buttons are always removed first, so closing the list is the same path as
        // rebuilding with no buttons.
        sortOptionButtons.forEach { removeWidget(it) }
        sortOptionButtons.clear()
        if (!sortListOpen) return
        val fields = availableFields()
        // Falls back to NAME when the current field is no longer offered, for example PCO after
        // every PCO balance has gone; this check runs only when the list is opened.
        if (sortField !in fields) {
            sortField = SortField.NAME
            sortFieldButton?.message = sortFieldText(SortField.NAME)
            sortFieldButton?.iconLeft = null
        }
        val leftX = width / 2 - panelWidth / 2
        // Option i is placed at y = 76 + 14 * i; with all 14 fields the last one sits at y = 258.
        fields.forEachIndexed { i, f ->
            val btn = NineSliceButton(
                x = leftX + 120, y = topRowY + 18 + i * 14, width = 120, height = 14,
                message = sortFieldText(f),
                onPress = { selectSortField(f) },
                iconLeft = if (f == SortField.MARKED) peekMarkIcon else null,
                iconTexW = 48,
                iconTexH = 48,
                iconScale = 1f / 6f,
            )
            btn.setSelectedVisual(f == sortField)
            sortOptionButtons.add(btn)
            addRenderableWidget(btn)
        }
    }

    private fun displayRows(): List<PlayerOverviewRow> {
        // The search is a case-insensitive substring match on the trimmed query using Locale.ROOT;
        // an empty query keeps every row.
        val q = searchText.trim().lowercase(Locale.ROOT)
        val rows =
            if (q.isEmpty()) PlayerOverviewCache.rows
            else PlayerOverviewCache.rows.filter { it.name.lowercase(Locale.ROOT).contains(q) }
        // name/marked：在线先、离线后，各组组内始终按名字 A→Z；勾选降序时「组内」反转（在线离线仍各自分组）。
        val filtered = rows
        if (sortField != SortField.NAME && sortField != SortField.MARKED) {
            // Rows with no value for the field are split off before sorting. Example: balances 5,
            // null, 9 sorted descending give 9, 5, then the null row.
            val (has, missing) = filtered.partition { sortNumeric(it) != null }
            val sorted = if (descending) has.sortedByDescending { sortNumeric(it) }
            else has.sortedBy { sortNumeric(it) }
            // 空值沉底：缺失该数据的保持原相对顺序，排在有数据的之后（升降序一致）
            return sorted + missing
        }
        // MARKED keeps only rows with at least one mark and then groups and orders them exactly
        // like NAME.
        val base = if (sortField == SortField.MARKED) filtered.filter { it.marks.isNotEmpty() } else filtered
        val (online, offline) = base.partition { it.online }
        return sortGroupByName(online) + sortGroupByName(offline)
    }

    /**
     * Matches the 36-character hyphenated hex text form of a UUID, case-insensitively, which
     * stands in for a player with no known name.
     */
    private val uuidName = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    private fun sortGroupByName(rows: List<PlayerOverviewRow>): List<PlayerOverviewRow> {
        // UUID 占位名不参与按名排序，单独沉底
        val (named, unknown) = rows.partition { !uuidName.matches(it.name) }
        val sorted = named.sortedBy { it.name.lowercase(Locale.ROOT) }
        // Descending reverses only the named rows; UUID-named rows stay at the bottom in their
        // incoming order either way.
        return (if (descending) sorted.reversed() else sorted) + unknown
    }

    /**
     * Returns the value used for ordering; null means missing. DEBT adds interest to the
     * principal, and LISTINGS adds the four listing and order counts.
     */
    private fun sortNumeric(r: PlayerOverviewRow): Long? = when (sortField) {
        SortField.NAME, SortField.MARKED -> null
        SortField.BALANCE -> r.balance
        SortField.POINTS -> r.pointsBalance
        SortField.CREDIT -> r.creditLimit
        SortField.DEBT -> r.debt + r.debtInterest
        SortField.DEPOSIT -> r.depositPrincipal
        SortField.INTEREST -> r.depositInterest
        SortField.LISTINGS -> (r.pokemonListings + r.itemListings + r.activeAuctions + r.openBuyOrders).toLong()
        SortField.VOLUME -> r.totalVolume
        SortField.PLAY_TIME -> r.playTimeTicks?.toLong()
        SortField.PCO -> r.pcoBalance
        SortField.DEX_SEEN -> r.dexSeen?.toLong()
        SortField.DEX_CAUGHT -> r.dexCaught?.toLong()
    }

    /**
     * Text shown at the right of each row for the chosen field. A null result for NAME and MARKED
     * tells render to draw the peek button and mark badge instead.
     */
    private fun rowValueText(r: PlayerOverviewRow): Component? {
        return when (sortField) {
            SortField.NAME, SortField.MARKED -> null
            SortField.BALANCE -> Component.literal(r.balance?.let(::formatPriceLong) ?: noneValue())
            SortField.POINTS -> Component.literal(formatPriceLong(r.pointsBalance))
            SortField.CREDIT -> Component.literal(formatPriceLong(r.creditLimit))
            SortField.DEBT -> Component.literal(formatPriceLong(r.debt + r.debtInterest))
            SortField.DEPOSIT -> Component.literal(formatPriceLong(r.depositPrincipal))
            SortField.INTEREST -> Component.literal(formatPriceLong(r.depositInterest))
            SortField.LISTINGS -> Component.literal((r.pokemonListings + r.itemListings + r.activeAuctions + r.openBuyOrders).toString())
            SortField.VOLUME -> Component.literal(formatPriceLong(r.totalVolume))
            SortField.PLAY_TIME -> r.playTimeTicks?.let { PlayTimeText.compact(it) } ?: Component.literal(noneValue())
            SortField.PCO -> Component.literal(r.pcoBalance?.let(::formatPriceLong) ?: noneValue())
            SortField.DEX_SEEN -> Component.literal(r.dexSeen?.toString() ?: noneValue())
            SortField.DEX_CAUGHT -> Component.literal(r.dexCaught?.toString() ?: noneValue())
        }
    }

    /**
     * Decides whether a currency unit is drawn after the value; LISTINGS, PLAY_TIME and the dex
     * counts are plain numbers.
     */
    private fun rowValueIsMoney(): Boolean = when (sortField) {
        SortField.BALANCE, SortField.POINTS, SortField.CREDIT, SortField.DEBT,
        SortField.DEPOSIT, SortField.INTEREST, SortField.VOLUME, SortField.PCO -> true
        else -> false
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
        val leftX = width / 2 - panelWidth / 2
        val startY = 86
        val rowHeight = 24

        val rows = displayRows()
        // At least 3 rows are shown; for a screen height of 300 the result is (300 - 48 - 86) / 24
        // = 6.
        val maxVisible = max(3, (height - 48 - startY) / rowHeight)

        // Uses the unclamped scrollOffset, so max(0, …) stops a stale offset past the end from
        // giving a negative count.
        val shownCount = min(maxVisible, max(0, rows.size - scrollOffset))

        hoveredRow = -1
        if (!sortListOpen && mouseX in leftX..(leftX + panelWidth) && mouseY in startY until (startY + rowHeight * shownCount)) {
            // Example: mouseY 135 gives (135 - 86) / 24 = 2, the third visible row.
            val r = (mouseY - startY) / rowHeight
            if (r in 0 until shownCount) {
                hoveredRow = r
            }
        }

        for (i in 0 until shownCount) {
            // Texture state 1 highlights the hovered row and 0 is the normal frame.
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, leftX, startY + i * rowHeight, panelWidth, rowHeight, if (i == hoveredRow) 1 else 0, 120)
        }
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(context, mouseX, mouseY, delta)
        context.drawCenteredString(font, Component.translatable("cobblemarket.overview.title").withStyle(ChatFormatting.GOLD), width / 2, 20, 0xFFFFFF)

        val leftX = width / 2 - panelWidth / 2
        val startY = 86
        val rowHeight = 24
        val maxVisible = max(3, (height - 48 - startY) / rowHeight)

        val rows = displayRows()
        if (!sortListOpen) drawPanelDivider(context, width / 2, startY - 6)
        // Clamped here because the list can shrink between frames, after a search or a cache
        // update, and leave the offset past the end.
        scrollOffset = scrollOffset.coerceIn(0, max(0, rows.size - maxVisible))

        if (!sortListOpen && rows.isEmpty()) {
            // An empty cache means the data has not arrived yet; otherwise the filter or the
            // MARKED view matched nothing.
            val key = if (PlayerOverviewCache.rows.isEmpty()) "cobblemarket.overview.loading" else "cobblemarket.overview.empty"
            context.drawCenteredString(font, Component.translatable(key).withStyle(ChatFormatting.GRAY), width / 2, startY + 20, 0xFFFFFF)
        }

        val visible = rows.drop(scrollOffset).take(maxVisible)
        val isMoney = rowValueIsMoney()
        val isPoints = sortField == SortField.POINTS
        val canPeek = canShowPeekButtons()
        var peekHovered = false
        if (!sortListOpen) {
            visible.forEachIndexed { i, r ->
                val y = startY + i * rowHeight
                val nameText =
                    if (uuidName.matches(r.name)) Component.translatable("cobblemarket.overview.unknown_player")
                    else Component.literal(r.name)
                // Names are cut to half the panel minus 10 px (138 px) so they never reach the
                // value column.
                val name = TextUtil.truncateText(nameText, panelWidth / 2 - 10)
                context.drawString(font, name, leftX + 5, y + 8, if (r.online) 0xFFFFFF else 0xAAAAAA)
                val value = rowValueText(r)
                if (value == null) {
                    if (canPeek && canPeekRow(r)) drawPeekButton(context, i, mouseX, mouseY)
                    if (r.marks.isNotEmpty()) {
                        val btn = peekButtonRect(i)
                        // The mark icon goes 18 px left of the peek button slot, whether or not
                        // that row's peek button is drawn.
                        val markX = btn.x - 18
                        drawMarkIcon(context, markX, y + 4, 16)
                        drawMarkCountBadge(context, font, r.marks.size, markX, y + 4, 16)
                    }
                } else {
                    val unitW = if (isMoney) currencyUnitWidth(font, isPoints) else 0
                    // Right-aligns the number plus its unit 5 px from the panel edge; drawString
                    // returns the x after the text, where the unit is then drawn.
                    val valueX = leftX + panelWidth - 5 - font.width(value) - unitW
                    val drawn = context.drawString(font, value, valueX, y + 8, 0x55FFFF)
                    if (isMoney) drawCurrencyUnit(context, font, isPoints, drawn, y + 8, 0x55FFFF)
                }
            }
            // When the pointer is over a peek button, the row tooltip is skipped and the short
            // peek tooltip is shown after the paging text.
            peekHovered = canPeek && hoveredRow in visible.indices && canPeekRow(visible[hoveredRow])
                && peekButtonRect(hoveredRow).contains(mouseX, mouseY)
            if (!peekHovered && hoveredRow in visible.indices) {
                renderOverviewTooltip(context, visible[hoveredRow], mouseX, mouseY, startY + hoveredRow * rowHeight + rowHeight / 2)
            }
        }

        if (rows.size > maxVisible) {
            // Example: offset 6, 6 visible rows and 20 total rows give "7-12 / 20".
            context.drawCenteredString(font, "${scrollOffset + 1}-${min(scrollOffset + maxVisible, rows.size)} / ${rows.size}", width / 2, height - 49, 0x888888)
        }

        if (peekHovered) {
            context.renderTooltip(font, Component.translatable("cobblemarket.overview.peek.tooltip"), mouseX, mouseY)
        }
    }

    private val peekButtonW = 24
    private val peekButtonH = 16
    /**
     * Peek buttons appear only in plain NAME order (not MARKED), with the list closed, for the
     * server owner or a holder of the overview admin permission.
     */
    private fun canShowPeekButtons(): Boolean =
        !sortListOpen && sortField == SortField.NAME &&
            (ClientPermissionCache.isServerOwner ||
                ClientPermissionCache.has("cobblemarket.admin.overview"))

    /**
     * Offline players and players in spectator mode are excluded; a player with no entry in the
     * client's player list is not treated as a spectator.
     */
    private fun canPeekRow(row: PlayerOverviewRow): Boolean {
        if (!row.online) return false
        val info = Minecraft.getInstance().connection?.getPlayerInfo(row.uuid)
        return info?.gameMode != GameType.SPECTATOR
    }

    /**
     * Has to use the same 86 / 24 row geometry as the drawing code; example: row 1 gives a 24×16
     * box at (leftX + 267, 114).
     */
    private fun peekButtonRect(rowIndex: Int): TooltipPlacement.Rect {
        val leftX = width / 2 - panelWidth / 2
        val y = 86 + rowIndex * 24 + 4
        return TooltipPlacement.Rect(leftX + panelWidth - 5 - peekButtonW, y, peekButtonW, peekButtonH)
    }

    private val peekIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/spectate_icon.png")
    private val peekMarkIcon = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/peek_mark.png")
    private val peekIconTexSize = 48
    private val peekIconDrawSize = 12
    /**
     * Scales the 48 px mark texture down to the requested size, so 16 gives a factor of 1/3.
     */
    private fun drawMarkIcon(context: GuiGraphics, x: Int, y: Int, size: Int) {
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(size / 48f, size / 48f, 1f)
        context.blit(peekMarkIcon, 0, 0, 0f, 0f, 48, 48, 48, 48)
        context.pose().popPose()
    }

    private fun drawPeekButton(context: GuiGraphics, rowIndex: Int, mouseX: Int, mouseY: Int) {
        val r = peekButtonRect(rowIndex)
        val hovered = r.contains(mouseX, mouseY)
        drawNineSlice(context, BUTTON_TEXTURE, r.x, r.y, r.w, r.h, if (hovered) 1 else 0, 120)
        context.pose().pushPose()
        try {
            // Centres the 12 px icon in the 24×16 button, 6 px in from the left and 2 px down, and
            // draws the 48 px texture at scale 0.25.
            val x = r.x + (r.w - peekIconDrawSize) / 2
            val y = r.y + (r.h - peekIconDrawSize) / 2
            context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
            val s = peekIconDrawSize.toFloat() / peekIconTexSize.toFloat()
            context.pose().scale(s, s, 1f)
            context.blit(peekIcon, 0, 0, 0f, 0f, peekIconTexSize, peekIconTexSize, peekIconTexSize, peekIconTexSize)
        } finally {
            context.pose().popPose()
        }
    }

    /**
     * Repeats the visible slice and button rectangles used by render, so a click hits the same
     * button the player sees.
     */
    private fun peekRowAt(mouseX: Double, mouseY: Double): PlayerOverviewRow? {
        if (sortListOpen || !canShowPeekButtons()) return null
        val mx = mouseX.toInt()
        val my = mouseY.toInt()
        val rowHeight = 24
        val top = 86
        val maxVisible = max(3, (height - 48 - top) / rowHeight)
        displayRows().drop(scrollOffset).take(maxVisible).forEachIndexed { i, row ->
            if (canPeekRow(row) && peekButtonRect(i).contains(mx, my)) return row
        }
        return null
    }

    private fun renderOverviewTooltip(context: GuiGraphics, r: PlayerOverviewRow, mouseX: Int, mouseY: Int, anchorY: Int) {
        val lines = overviewLines(r)
        var maxWidth = 0
        var contentH = 0
        for (line in lines) {
            // The width needed is the widest line including its icon (icon size plus a 2 px gap)
            // and its currency unit; the height is the sum of the line heights.
            val iconW = line.icon?.let { it.size + 2 } ?: 0
            val unitW = if (line.money) currencyUnitWidth(font, line.isPoints) else 0
            maxWidth = max(maxWidth, font.width(line.text) + iconW + unitW)
            contentH += line.height
        }
        val padding = 4
        // No tooltip is drawn when the placement helper returns null.
        val pos = TooltipPlacement.place(mouseX, mouseY, maxWidth, contentH + padding, padding, width, height, anchorY = anchorY) ?: return
        val (tx, ty) = pos
        context.pose().pushPose()
        // Lifted to z 400 so the tooltip is drawn over the widgets and row text.
        context.pose().translate(0.0, 0.0, 400.0)
        context.fill(tx - padding, ty - padding, tx + maxWidth + padding, ty + contentH + padding, -267382768)
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, tx - padding, ty - padding, maxWidth + 2 * padding, contentH + 2 * padding, 1, 120)
        var rowY = ty
        for (line in lines) {
            val textY = lineTextY(rowY, line)
            val iconY = lineIconY(rowY, line) + line.iconDy
            val iconW = line.icon?.let { it.size + 2 } ?: 0
            line.icon?.let { drawLineIcon(context, it, tx, iconY) }
            val drawn = context.drawString(font, line.text, tx + iconW, textY, 0xFFFFFF)
            if (line.money) drawCurrencyUnit(context, font, line.isPoints, drawn, textY, line.color)
            rowY += line.height
        }
        context.pose().popPose()
    }

    private fun isInputFieldFocused(): Boolean = searchField?.isFocused == true

    private fun isMouseOverAnyInput(mouseX: Double, mouseY: Double): Boolean =
        searchField?.isMouseOver(mouseX, mouseY) == true

    /**
     * Peek clicks are handled before super so no widget under the button also gets the click; the
     * screen closes once the request has been sent.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            val row = peekRowAt(mouseX, mouseY)
            if (row != null) {
                playButtonClickSound()
                sendToServer(StartPeekPayload(row.uuid))
                onClose()
                return true
            }
        }
        // Read before super.mouseClicked, which can move focus to the clicked widget.
        val wasInInput = isInputFieldFocused()
        val result = super.mouseClicked(mouseX, mouseY, button)

        // A click outside the field button and its options closes the list. A click on an option
        // has already closed it through selectSortField, and a click on the field button has
        // toggled it.
        if (sortListOpen && !isMouseOverSortArea(mouseX, mouseY)) {
            sortListOpen = false
            rebuildSortList()
        }


        // Clicking anywhere outside the search box takes focus off it, so typing stops going into
        // the filter.
        if (wasInInput && !isMouseOverAnyInput(mouseX, mouseY)) {
            setFocused(null)
        }

        return result
    }

    private fun isMouseOverSortArea(mouseX: Double, mouseY: Double): Boolean {
        if (sortFieldButton?.isMouseOver(mouseX, mouseY) == true) return true
        return sortOptionButtons.any { it.visible && it.isMouseOver(mouseX, mouseY) }
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        val startY = 86
        val rowHeight = 24
        val maxVisible = max(3, (height - startY - 48) / rowHeight)
        // A wheel step of +1 moves the list up one row; amounts between -1 and 1 truncate to 0 and
        // do not scroll. The event is always reported as handled.
        scrollOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, max(0, displayRows().size - maxVisible))
        return true
    }

    override fun resize(client: Minecraft, width: Int, height: Int) {
        super.resize(client, width, height)
        // The old hover index may not match the new layout, so it is cleared until the next
        // background pass.
        hoveredRow = -1
    }



    /**
     * Keeps the game running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false
}
