/*
 * Shows the player's point records from PointsRecordCache as a scrollable list, and asks the
 * server for them no more than once per request interval. init adds the back button, requests
 * records and clamps the scroll. tick sends a request that was held back once the interval has
 * passed, and onRecords re-clamps when it is called. renderBackground draws the stretched panel
 * and the row frames, and render then draws each row's time, amount and balance, a range counter
 * and a hover tooltip. The wheel, scrollbar clicks and drags all share scrollOffset, which is kept
 * within 0..entries.size - maxVisible().
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.PointsRecordCache
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.RequestPointRecordsPayload
import com.braronix.cobblemarket.platform.sendToServer

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.max
import kotlin.math.min

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class PointsRecordScreen : Screen(Component.translatable("cobblemarket.points.record.title")) {
    private val panelWidth = 296
    private val rowHeight = 22
    private val listStartY = 68
    private val PANEL_BOTTOM_INSET = 32
    private val CONTENT_BOTTOM_INSET = 48

    private var backButton: NineSliceButton? = null
    private var scrollOffset = 0
    private var hoveredRow = -1
    private fun leftX() = width / 2 - panelWidth / 2
    /**
     * Number of rows that fit between listStartY and the bottom inset, never below 1. For example,
     * height 240 gives (240 - 48 - 68) / 22 = 5 rows.
     */
    private fun maxVisible() = max(1, (height - CONTENT_BOTTOM_INSET - listStartY) / rowHeight)
    /**
     * Read from the cache on every access, so each frame uses the cache's current list.
     */
    private val entries get() = PointsRecordCache.entries

    override fun init() {
        super.init()
        // The back button sits in the panel's top-right corner, 50 px wide, and reopens
        // PointsMarketScreen.
        backButton = NineSliceButton(
            leftX() + panelWidth - 50, 13, 50, 16, Component.literal(""),
            { minecraft?.setScreen(PointsMarketScreen()) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back")
        )
        addRenderableWidget(backButton)
        requestRecords()
        clampScroll()
    }

    /**
     * A call inside the interval only marks the request as pending, and tick sends it later. For
     * example, opening the screen 200 ms after the last request sets pending, and the request goes
     * out on the first tick after 600 ms.
     */
    private fun requestRecords() {
        val now = System.currentTimeMillis()
        if (now - PointsRecordCache.lastRequestAt >= LIST_REQUEST_INTERVAL_MS) {
            // The time is stored before sending, so any further calls within the interval are
            // deferred.
            PointsRecordCache.lastRequestAt = now
            PointsRecordCache.pending = false
            sendToServer(RequestPointRecordsPayload())
        } else {
            PointsRecordCache.pending = true
        }
    }

    override fun tick() {
        super.tick()
        // This fires only for a deferred request; requestRecords clears pending when it sends, so
        // it does not repeat.
        if (PointsRecordCache.pending && System.currentTimeMillis() - PointsRecordCache.lastRequestAt >= LIST_REQUEST_INTERVAL_MS) {
            requestRecords()
        }
    }

    /**
     * A shorter list could leave the offset past the end, so the bounds are applied again.
     */
    fun onRecords() { clampScroll() }

    private fun clampScroll() {
        // The upper bound is the first index of the last full page. For example, 12 entries with 5
        // visible allow offsets 0..7, and a list shorter than one page allows only 0.
        scrollOffset = scrollOffset.coerceIn(0, max(0, entries.size - maxVisible()))
    }

    /**
     * The 640x32 texture is drawn at half scale, 320x16 on screen. The vertical factor squeezes it
     * to sliceH pixels for a shorter middle slice.
     */
    private fun drawPanelSlice(context: GuiGraphics, texture: ResourceLocation, x: Int, y: Int, sliceH: Int = 16) {
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(0.5f, 0.5f * sliceH / 16f, 1.0f)
        context.blit(texture, 0, 0, 0F, 0F, 640, 32, 640, 32)
        context.pose().popPose()
    }

    private fun renderScrollbar(context: GuiGraphics) {
        ScrollBar.shared.draw(context, leftX() + panelWidth - 5, listStartY, height - CONTENT_BOTTOM_INSET - listStartY, entries.size, maxVisible(), scrollOffset)
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // 160 is half the panel's 320 px width, which matches the half-scaled slice.
        val left = width / 2 - 160
        val top = 2
        val bot = height - PANEL_BOTTOM_INSET

        // Panel background stretched from top, middle and bottom slices
        val sliceH = 16
        drawPanelSlice(context, PANEL_TOP, left, top)
        var y = top + sliceH
        // Middle slices fill the space between the top and bottom slices, and the last one is cut
        // to the space left. For example, with bot = 208 the slices start at 18, 34 … 178, and the
        // slice at 178 is min(16, 192 - 178) = 14 px tall.
        while (y < bot - sliceH) {
            drawPanelSlice(context, PANEL_MID, left, y, minOf(sliceH, bot - sliceH - y))
            y += sliceH
        }
        drawPanelSlice(context, PANEL_BOT, left, bot - sliceH)

        // Title
        context.drawCenteredString(font, Component.translatable("cobblemarket.points.record.title").withStyle(ChatFormatting.GOLD), width / 2, 20, 0xFFFFFF)

        // Row backgrounds
        entries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, _ ->
            val frame = if (i == hoveredRow) 1 else 0
            // i counts from the top of the visible window, like hoveredRow, so frame 1 highlights
            // the row under the cursor.
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, leftX(), listStartY + i * rowHeight, panelWidth, rowHeight, frame, 120)
        }
    }

    @Suppress("DEPRECATION")
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // The row text, tooltip and scrollbar are drawn after super.render, so they appear over
        // what it draws.
        super.render(context, mouseX, mouseY, delta)

        // Draw UI
        val cx = width / 2

        // Pixel-art divider above the list
        drawPanelDivider(context, leftX() + panelWidth / 2, DIVIDER_Y)

        if (entries.isEmpty()) {
            // loaded tells apart a list that came back empty from one that has not arrived yet.
            val hint = if (PointsRecordCache.loaded) "cobblemarket.points.record.empty" else "cobblemarket.points.record.loading"
            context.drawCenteredString(font, Component.translatable(hint).withStyle(ChatFormatting.GRAY), cx, listStartY + 24, 0xAAAAAA)
        } else {
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            entries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, e ->
                val y = listStartY + i * rowHeight + 7
                // The at field is in epoch milliseconds and is shown in the client's local time
                // zone.
                context.drawString(font, Instant.ofEpochMilli(e.at).atZone(ZoneId.systemDefault()).format(fmt), leftX() + COL_TIME, y, 0xAAAAAA)
                context.drawString(font, Component.literal("+").append(CurrencyService.amountText(e.amount, MarketCurrency.POINTS)), leftX() + COL_AMOUNT, y, 0xFFAA00)
                context.drawString(font, CurrencyService.amountText(e.balanceAfter, MarketCurrency.POINTS), leftX() + COL_BALANCE, y, 0xFFFFFF)
            }
            // Pagination
            if (entries.size > maxVisible()) {
                // The range starts at 1. For example, offset 7 with 5 visible rows and 12 entries
                // reads "8-12 / 12".
                context.drawCenteredString(font, "${scrollOffset + 1}-${min(scrollOffset + maxVisible(), entries.size)} / ${entries.size}", cx, height - 49, 0x888888)
            }
            // Hover tooltip with full timestamp, amount and balance
            (if (hoveredRow >= 0) entries.getOrNull(scrollOffset + hoveredRow) else null)?.let { e ->
                val full = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                // hoveredRow counts from the top of the window, so scrollOffset is added to it.
                // getOrNull gives null when that index is outside the list. The tooltip shows
                // seconds, which the row text does not.
                context.renderComponentTooltip(font, listOf(
                    Component.literal("").append(Component.translatable("cobblemarket.points.record.tip_time")).append(Component.literal(Instant.ofEpochMilli(e.at).atZone(ZoneId.systemDefault()).format(full)).withStyle { it.withColor(0xAAAAAA) }),
                    Component.literal("").append(Component.translatable("cobblemarket.points.record.tip_amount")).append(Component.literal("").append(CurrencyService.amountText(e.amount, MarketCurrency.POINTS)).withStyle { it.withColor(0xFFAA00) }),
                    Component.literal("").append(Component.translatable("cobblemarket.points.record.tip_balance")).append(CurrencyService.amountText(e.balanceAfter, MarketCurrency.POINTS))
                ), mouseX, mouseY)
            }
        }

        // Scrollbar
        renderScrollbar(context)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val handled = super.mouseClicked(mouseX, mouseY, button)
        if (handled) return true
        // Widgets get the click first. The scrollbar then takes only left clicks, and only when
        // the list is longer than one page.
        if (button != 0 || entries.size <= maxVisible()) return handled
        ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)?.let {
            scrollOffset = it
            return true
        }
        return handled
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // The scrollbar is checked before super for any button, so a drag that has started keeps
        // control of the offset.
        ScrollBar.shared.mouseDragged(mouseY, scrollOffset)?.let {
            scrollOffset = it
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun removed() {
        super.removed()
        // ScrollBar.shared is one shared object, so its drag state is cleared when this screen
        // closes.
        ScrollBar.shared.cancel()
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        val maxOffset = max(0, entries.size - maxVisible())
        if (maxOffset <= 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)

        // Each whole notch moves one row, and a positive verticalAmount scrolls up. Amounts below
        // 1 truncate to 0, leave the offset unchanged and pass to super.
        val newOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, maxOffset)
        if (newOffset == scrollOffset) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        scrollOffset = newOffset
        return true
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        super.mouseMoved(mouseX, mouseY)
        // toInt truncates toward zero, so mouseY 60 gives (60 - 68) / 22 = -0.36, which becomes 0.
        // The mouseY >= listStartY check stops that from marking row 0. The upper bound also skips
        // empty slots on a short last page.
        val fr = ((mouseY - listStartY) / rowHeight).toInt()
        hoveredRow = if (mouseY >= listStartY && fr in 0 until min(maxVisible(), entries.size - scrollOffset)) fr else -1
    }

    override fun isPauseScreen() = false

    private companion object {
        /**
         * Smallest gap, in milliseconds, between record requests sent to the server.
         */
        const val LIST_REQUEST_INTERVAL_MS = 600L

        const val DIVIDER_Y = 62
        /**
         * Horizontal offsets from leftX() for the time, amount and balance columns.
         */
        const val COL_TIME = 8
        const val COL_AMOUNT = 118
        const val COL_BALANCE = 206

        val PANEL_TOP = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_panel_top.png")
        val PANEL_MID = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_panel_middle.png")
        val PANEL_BOT = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_panel_bottom.png")
    }
}
