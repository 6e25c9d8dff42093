/*
 * Shows OP players the point top-up orders in two tabs (pending, or finished including voided) and
 * lets them grant or void each pending order. Every list load sends RequestPointOrdersPayload with
 * the current tab flag and the trimmed search text. The reply is passed to onOrders, which ignores
 * replies for the other tab, stores the orders, clamps the scroll and rebuilds the per-row handle
 * buttons. A handle button opens a confirm dialog that hides the tabs, the search box and the row
 * buttons, then sends a confirm or reject payload. onResult reports the outcome in chat and
 * reloads on success. scrollOffset is shared by drawing, hover and button layout, so every change
 * to it is followed by rebuildRowButtons.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.PointsShopCache
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointOrderNumbers
import com.braronix.cobblemarket.currency.PointOrderStatus
import com.braronix.cobblemarket.currency.PointShopService
import com.braronix.cobblemarket.network.ConfirmPointOrderPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PointOrderInfo
import com.braronix.cobblemarket.network.PointOrdersPayload
import com.braronix.cobblemarket.network.RejectPointOrderPayload
import com.braronix.cobblemarket.network.RequestPointOrdersPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

/**
 * 点卷充值订单审核（OP）。两个页签：待确认（默认）/ 已确认（含已作废）。
 * 待确认行的「处理」打开确认框：发放到玩家账户 / 作废。
 */
class AdminPointOrdersScreen : Screen(Component.translatable("cobblemarket.points.admin.title")) {

    /**
     * Row content and column anchors are measured from leftX across this width, while the textured
     * background is drawn 320 wide from width / 2 - 160.
     */
    private val panelWidth = 296
    private val rowHeight = 22
    private val listStartY = 68
    /**
     * Only the background uses this inset; the list area and the scroll bar are bounded by
     * CONTENT_BOTTOM_INSET instead.
     */
    private val PANEL_BOTTOM_INSET = 32
    private val CONTENT_BOTTOM_INSET = 48
    private val GAP = 4
    private val DIVIDER_HALF = 150

    // 两个页签共用的列锚点：钱/订单号/时间/处理-结果。
    private val colName = 8

    private val colMoney = 68      // 金额（价格 + 货币名）
    private val colOrder = 132     // 订单号
    private val colTime = 178      // 下单时间（月-日 时:分 定宽）

    // 处理按钮列
    private val colHandle = 242

    // 已完成页：时间与结果列（分别与 colTime / colHandle 同一锚点）
    private val colFinishedTime = colTime
    /**
     * The finished tab reuses the pending tab's time and handle anchors, so both tabs line up
     * column for column.
     */
    private val colFinishedResult = colHandle

    // 状态：false=待确认（默认），true=已确认（含已作废）
    private var showFinished = false

    /**
     * Kept across init() reruns, so its old text can be carried into the rebuilt box.
     */
    private var searchField: EditBox? = null

    /**
     * Replaced only by onOrders; it stays empty until the first reply arrives.
     */
    private var orders: List<PointOrderInfo> = emptyList()
    private var scrollOffset = 0
    /**
     * Index within the visible window, not within orders; -1 means no row is under the cursor.
     */
    private var hoveredRow = -1

    private val rowButtons = mutableListOf<NineSliceButton>()

    // 标题栏
    private var backButton: NineSliceButton? = null

    private var pendingTabButton: NineSliceButton? = null
    private var finishedTabButton: NineSliceButton? = null

    // 二次确认（充值详情 + 发放/作废/取消按钮 + 遮罩）
    private var confirmingOrder: PointOrderInfo? = null

    private var confirmingGrant = false
    private val dialogButtons = mutableListOf<NineSliceButton>()

    private var loading = false
    private var pendingQuery = ""
    /**
     * Set by the search responder and cleared in render once the debounce delay has passed.
     */
    private var searchDirty = false
    private var lastSearchEdit = 0L

    private val topRowY = 40
    /**
     * Evaluates to 40 + 16 + 4 = 60, just below the tab and search row.
     */
    private val dividerY = topRowY + 16 + GAP

    private companion object {
        const val COLOR_NAME = 0xFFFFFF
        const val COLOR_KEY = 0xFFAA00
        const val COLOR_MUTED = 0xAAAAAA
        const val COLOR_GRANTED = 0x55FF55

        val PANEL_TOP: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/background/market_panel_top.png"
        )
        val PANEL_MID: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/background/market_panel_middle.png"
        )
        val PANEL_BOT: ResourceLocation = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/background/market_panel_bottom.png"
        )
    }

    /**
     * With width 480: 240 - 148 = 92, which centres the 296-wide list.
     */
    private val leftX get() = width / 2 - panelWidth / 2

    /**
     * With height 300: (300 - 48 - 68) / 22 = 184 / 22 = 8 rows; never less than 1, even on a tiny
     * window.
     */
    private fun maxVisible(): Int =
        max(1, (height - CONTENT_BOTTOM_INSET - listStartY) / rowHeight)

    /**
     * init reruns when the window is resized, and every widget is created again from the current
     * width and height.
     */
    override fun init() {
        super.init()
        // 标题栏返回：右对齐（由右向左偏移）；无标题。图标保持正方形（宽高一致，避免被拉伸）
        backButton = addRenderableWidget(NineSliceButton(leftX + panelWidth - 50, 13, 50, 16, Component.literal(""),
            { minecraft?.setScreen(AdminScreen()) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back")))
        // The two tabs take 2 × (60 + 4) = 128 px, and the search box gets the remaining 296 - 128
        // = 168 px.
        val tabW = 60
        pendingTabButton = addRenderableWidget(NineSliceButton(leftX, topRowY, tabW, 16, Component.literal(""),
            { switchTab(false) }))
        finishedTabButton = addRenderableWidget(NineSliceButton(leftX + tabW + GAP, topRowY, tabW, 16,
            Component.literal(""), { switchTab(true) }))
        updateTabButtons()

        val searchX = leftX + (tabW + GAP) * 2
        val searchW = panelWidth - (tabW + GAP) * 2
        val previousQuery = searchField?.value ?: ""
        searchField = EditBox(font, searchX, topRowY, searchW, 16, Component.literal("")).apply {
            setMaxLength(48)
            setHint(Component.translatable("cobblemarket.points.admin.search_hint"))
            setResponder { value: String ->
                pendingQuery = value
                searchDirty = true
                lastSearchEdit = System.currentTimeMillis()
            }
        }
        addWidget(searchField!!)
        addRenderableWidget(searchField!!)
        // Restores the text from before the re-init, so a resize keeps the active filter for the
        // requestList call below.
        searchField?.value = previousQuery

        // Runs after the search text is restored, so the first request already carries the filter.
        requestList()
    }

    private fun switchTab(toFinished: Boolean) {
        // Clicking the tab that is already active does nothing, which avoids a redundant server
        // request.
        if (showFinished == toFinished) return
        showFinished = toFinished
        scrollOffset = 0
        // Cancels any scroll-bar drag in progress, because the list is about to be replaced.
        ScrollBar.shared.cancel()
        updateTabButtons()
        requestList()
    }

    private fun updateTabButtons() {
        // Resolves the translation to a plain literal before setting it as the button message.
        fun label(key: String): MutableComponent = Component.literal(Component.translatable(key).string)
        pendingTabButton?.let {
            it.message = label("cobblemarket.points.admin.tab_pending")
            it.setSelectedVisual(!showFinished)
        }
        finishedTabButton?.let {
            it.message = label("cobblemarket.points.admin.tab_finished")
            it.setSelectedVisual(showFinished)
        }
    }

    private fun requestList() {
        loading = true
        // Reads the field directly, so the request always uses its current text, trimmed, or an
        // empty string if the field is missing.
        sendToServer(RequestPointOrdersPayload(showFinished, searchField?.value?.trim() ?: ""))
    }

    fun onOrders(payload: PointOrdersPayload) {
        // A late reply for the tab the user just left is discarded, so it cannot overwrite the
        // list of the current tab.
        if (payload.includeFinished != showFinished) return
        orders = payload.orders
        loading = false
        // Keeps the offset valid when the list shrinks: offset 10 with 12 orders and 8 visible
        // rows becomes max(0, 12 - 8) = 4.
        scrollOffset = scrollOffset.coerceIn(0, max(0, orders.size - maxVisible()))
        ScrollBar.shared.cancel()
        // Returns early without adding buttons while a dialog is open; closeDialog rebuilds them
        // later.
        rebuildRowButtons()
    }

    fun onResult(payload: MarketResultPayload) {
        minecraft?.player?.displayClientMessage(
            payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED),
            false)
        // Only a successful grant or void triggers a reload; a failure leaves the list as it is.
        if (payload.success) requestList()
    }

    // —— 二次确认（充值详情 + 发放/作废双按钮）——

    private fun openDialog(order: PointOrderInfo) {
        confirmingOrder = order
        rebuildDialogButtons()
    }

    private fun closeDialog() {
        // Clearing confirmingOrder first lets rebuildDialogButtons restore the tabs and search
        // box, and lets rebuildRowButtons recreate the handle buttons.
        confirmingOrder = null
        rebuildDialogButtons()
        rebuildRowButtons()
    }

    private fun rebuildDialogButtons() {
        for (b in dialogButtons) removeWidget(b)
        dialogButtons.clear()
        val open = confirmingOrder != null
        // Tabs and search are hidden rather than removed while the dialog is open, so they come
        // back with their state intact.
        for (w in listOfNotNull(searchField, pendingTabButton, finishedTabButton)) w.visible = !open
        if (!open) return
        // Row buttons are only hidden here; closeDialog rebuilds them from scratch.
        for (b in rowButtons) b.visible = false
        // Matches the 320×140 dialog box drawn in renderBackground. The three 90-wide buttons at x
        // 16, 115 and 214 leave 9 px gaps and sit at top + 108.
        val left = width / 2 - 160
        val top = height / 2 - 68
        dialogButtons += addRenderableWidget(NineSliceButton(left + 16, top + 108, 90, 20,
            Component.translatable("cobblemarket.points.admin.do_grant", CurrencyService.pointsIcon()),
            { doConfirm(true) }))
        dialogButtons += addRenderableWidget(NineSliceButton(left + 115, top + 108, 90, 20,
            Component.translatable("cobblemarket.points.admin.do_void"),
            { doConfirm(false) }))
        dialogButtons += addRenderableWidget(NineSliceButton(left + 214, top + 108, 90, 20,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeDialog() }))
    }

    private fun doConfirm(grant: Boolean) {
        // Does nothing when no dialog is open.
        val order = confirmingOrder ?: return
        if (grant) sendToServer(ConfirmPointOrderPayload(order.orderNo))
        else sendToServer(RejectPointOrderPayload(order.orderNo))
        // The dialog closes right away without waiting for the server; the refreshed list arrives
        // through onResult.
        closeDialog()
    }

    // —— 行按钮 ——

    private fun rebuildRowButtons() {
        for (b in rowButtons) removeWidget(b)
        rowButtons.clear()
        // No row buttons exist while the dialog is open.
        if (confirmingOrder != null) return
        val visible = maxVisible()
        val bx = leftX + colHandle
        orders.forEachIndexed { index, order ->
            val i = index - scrollOffset
            // Only rows inside the scroll window get buttons; the index is relative to
            // scrollOffset.
            if (i < 0 || i >= visible) return@forEachIndexed
            // The + 3 centres a 16-high button in a 22-high row.
            val y = listStartY + i * rowHeight + 3
            // A button is added for any pending order, whichever tab is active; orders whose
            // status fails to parse get none.
            if (statusOf(order) == PointOrderStatus.PENDING_CONFIRM) {
                rowButtons += addRenderableWidget(NineSliceButton(bx, y, 46, 16,
                    Component.translatable("cobblemarket.points.admin.handle"),
                    { openDialog(order) }))
            }
        }
    }

    // —— 搜索焦点联动 ——

    private fun isInputFieldFocused(): Boolean = focused != null && focused == searchField

    private fun isMouseOverAnyInput(mouseX: Double, mouseY: Double): Boolean =
        searchField?.isMouseOver(mouseX, mouseY) ?: false

    /**
     * Remembers whether search had focus before the click, because the super call can move focus.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val hadInputFocus = isInputFieldFocused()
        val handled = super.mouseClicked(mouseX, mouseY, button)
        // A click outside the search box drops its focus.
        if (hadInputFocus && !isMouseOverAnyInput(mouseX, mouseY)) setFocused(null)
        // Scroll-bar clicks are handled only when no widget took the click, no dialog is open, the
        // left button was pressed and the list overflows. The bar returns a new offset, or null
        // when it was not hit.
        if (!handled && confirmingOrder == null && button == 0 && orders.size > maxVisible()) {
            ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)?.let {
                scrollOffset = it
                rebuildRowButtons()
                return true
            }
        }
        return handled
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // Returns an offset only while a bar drag is active; otherwise the event passes through.
        ScrollBar.shared.mouseDragged(mouseY, scrollOffset)?.let {
            scrollOffset = it
            rebuildRowButtons()
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Ends a bar drag and consumes the release if one was active.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // The list does not scroll while the dialog is open.
        if (confirmingOrder != null) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        val maxOffset = max(0, orders.size - maxVisible())
        if (maxOffset <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        // A positive scrollY (wheel up) moves toward the top: offset 3 with scrollY 1.0 gives 2.
        // Deltas under 1 truncate to 0 and change nothing.
        val newOffset = (scrollOffset - scrollY.toInt()).coerceIn(0, maxOffset)
        if (newOffset != scrollOffset) {
            scrollOffset = newOffset
            rebuildRowButtons()
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        super.mouseMoved(mouseX, mouseY)
        hoveredRow = -1
        // Hover is tracked only inside the list's horizontal bounds.
        if (mouseX >= leftX && mouseX <= leftX + panelWidth) {
            val listX = mouseY - listStartY
            val rowOffset = (listX / rowHeight).toInt()
            // The mouseY check is needed because toInt truncates toward zero: 10 px above the list
            // gives -10 / 22 = -0.45, which would become row 0. The limit also excludes empty
            // slots below the last order. Example: mouseY 120 gives (120 - 68) / 22 = 2.36, so row
            // 2.
            if (mouseY >= listStartY && rowOffset >= 0 && rowOffset < minOf(maxVisible(), orders.size - scrollOffset)) {
                hoveredRow = rowOffset
            }
        }
    }

    // —— 渲染 ——

    private fun orderTimeText(createdAt: Long): String {
        // Zero or negative timestamps show as blank; others are formatted in the JVM's default
        // time zone.
        if (createdAt <= 0) return ""
        return SimpleDateFormat("MM-dd HH:mm").format(Date(createdAt))
    }

    /**
     * An unknown or malformed status string gives null instead of throwing. statusKeyOf then shows
     * it as unpaid, and it gets no handle button.
     */
    private fun statusOf(order: PointOrderInfo) = runCatching { PointOrderStatus.valueOf(order.status) }.getOrNull()

    private fun texOf(order: PointOrderInfo): String {
        val tex = PointsShopCache.currencyLabel
        val f = PointShopService.formatCents(order.payCents)
        // The currency label is appended only when the cache has a non-empty one.
        return if (tex.isEmpty()) f else "$f $tex"
    }

    private fun drawPanelSlice(g: GuiGraphics, texture: ResourceLocation, x: Int, y: Int, sliceH: Int = 16) {
        g.pose().pushPose()
        g.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        // The 640×32 texture is halved horizontally to 320 px, and its 32 texel rows are scaled to
        // sliceH px. With sliceH 16 the factor is 0.5; with 14 it is 0.4375.
        g.pose().scale(0.5f, 0.5f * sliceH / 16f, 1.0f)
        g.blit(texture, 0, 0, 0f, 0f, 640, 32, 640, 32)
        g.pose().popPose()
    }

    private fun renderScrollbar(g: GuiGraphics) {
        ScrollBar.shared.draw(g, leftX + panelWidth - 5, listStartY, height - CONTENT_BOTTOM_INSET - listStartY,
            orders.size, maxVisible(), scrollOffset)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun renderBackground(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Panel geometry: 320 px wide, centred, starting 2 px from the top.
        val px = width / 2 - 160
        val py = 2
        val panelBottom = height - PANEL_BOTTOM_INSET
        val drawH = 16
        drawPanelSlice(g, PANEL_TOP, px, py)
        var dy = py + drawH
        // Middle slices fill the gap between the top and bottom caps, and the last one is
        // shortened to fit. With height 240, panelBottom is 208 and the bottom cap starts at 192;
        // the middle slices start at 18, 34, …, and the one at 178 is cut to 192 - 178 = 14 px.
        while (dy < panelBottom - drawH) {
            val rowH = minOf(drawH, panelBottom - drawH - dy)
            drawPanelSlice(g, PANEL_MID, px, dy, rowH)
            dy += drawH
        }
        drawPanelSlice(g, PANEL_BOT, px, panelBottom - drawH)
        drawRows(g)
        // The dim mask and dialog box are drawn as background, so the dialog buttons added as
        // widgets render on top of them.
        if (confirmingOrder != null) {
            drawScreenDimMask(g, width, height)
            drawNineSlice(g, DIALOG_BACKGROUND_TEXTURE, width / 2 - 160, height / 2 - 68, 320, 140, 0, 0x28)
        }
    }

    private fun drawRows(g: GuiGraphics) {
        val left = leftX
        val visible = maxVisible()
        orders.forEachIndexed { index, _ ->
            val i = index - scrollOffset
            if (i < 0 || i >= visible) return@forEachIndexed
            val y = listStartY + i * rowHeight
            // The hovered row uses texture variant 1; all other rows use variant 0.
            drawNineSlice(g, ROW_BACKGROUND_TEXTURE, left, y, panelWidth, rowHeight, if (i == hoveredRow) 1 else 0, 0x78)
        }
    }

    override fun isPauseScreen(): Boolean = false

    override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(g, mouseX, mouseY, partialTick)
        val left = leftX
        val centerX = width / 2

        // While the dialog is shown, the list text and the search debounce are skipped; a pending
        // search fires after the dialog closes.
        confirmingOrder?.let {
            renderDialog(g, it)
            return
        }
        // Debounce: the list reloads only once 250 ms have passed since the last keystroke, so
        // typing a word sends one request instead of one per letter.
        if (searchDirty && System.currentTimeMillis() - lastSearchEdit >= 250L) {
            searchDirty = false
            requestList()
        }

        g.drawCenteredString(font, Component.translatable("cobblemarket.points.admin.title").withStyle(ChatFormatting.GOLD),
            centerX, 16, COLOR_NAME)
        drawPanelDivider(g, left + panelWidth / 2, dividerY)

        // 待确认 / 已确认 共用同一套列锚点：钱 / 订单号 / 时间 / 处理-结果。
        val visible = maxVisible()
        orders.forEachIndexed { index, order ->
            val i = index - scrollOffset
            if (i < 0 || i >= visible) return@forEachIndexed
            val y = listStartY + i * rowHeight
            val textY = y + 7
            // Names are cut to 68 - 8 - 4 = 56 px so they stop before the money column.
            g.drawString(font, TextUtil.truncateString(order.playerName, colMoney - colName - 4), left + colName, textY, COLOR_NAME)
            g.drawString(font, Component.literal(texOf(order)).withStyle(ChatFormatting.GOLD), left + colMoney, textY, COLOR_KEY)
            g.drawString(font, Component.literal(PointOrderNumbers.format(order.orderNo)).withStyle(ChatFormatting.GOLD),
                left + colOrder, textY, COLOR_KEY)
            val statusText = statusKeyOf(order)
            if (showFinished) {
                // 已完成：时间 + 结果（已发放显示 +N 点券，否则显示状态）
                val granted = statusOf(order) == PointOrderStatus.GRANTED
                g.drawString(font, Component.literal(orderTimeText(order.createdAt)), left + colFinishedTime, textY, COLOR_MUTED)
                // Granted orders show the points credited, e.g. "+" and the amount; voided and
                // other orders show their status label.
                val resultText: Component = if (granted)
                    Component.literal("+").append(CurrencyService.amountText(order.points, MarketCurrency.POINTS))
                else Component.translatable(statusText)
                g.drawString(font, resultText, left + colFinishedResult, textY,
                    if (granted) COLOR_GRANTED else COLOR_MUTED)
            } else {
                g.drawString(font, Component.literal(orderTimeText(order.createdAt)), left + colTime, textY, COLOR_MUTED)
            }
        }
        // An empty list reads as loading while a request is outstanding, and as empty once a reply
        // has arrived.
        if (orders.isEmpty()) {
            g.drawCenteredString(font, Component.translatable(if (loading) "cobblemarket.points.admin.loading" else "cobblemarket.points.admin.empty"),
                centerX, listStartY + 20, COLOR_MUTED)
        }
        if (orders.size > maxVisible()) {
            // Range indicator, e.g. offset 4, 8 visible rows and 12 orders gives "5-12 / 12".
            g.drawCenteredString(font, "${scrollOffset + 1}-${minOf(scrollOffset + maxVisible(), orders.size)} / ${orders.size}",
                centerX, height - 49, 0x888888)
        }
        renderScrollbar(g)
        if (hoveredRow >= 0) {
            val index = scrollOffset + hoveredRow
            if (index in orders.indices) {
                // Passes the row's handle-button rectangle, when there is one, so the tooltip is
                // placed clear of the button.
                renderTooltip(g, tooltipLines(orders[index]), mouseX, mouseY, rowButtonRect(hoveredRow))
            }
        }
    }

    /**
     * A null status, from a failed parse, falls to the unpaid key.
     */
    private fun statusKeyOf(order: PointOrderInfo) = when (statusOf(order)) {
        PointOrderStatus.PENDING_CONFIRM -> "cobblemarket.points.admin.st_waiting"
        PointOrderStatus.GRANTED -> "cobblemarket.points.admin.st_granted"
        PointOrderStatus.VOID -> "cobblemarket.points.admin.st_void"
        else -> "cobblemarket.points.admin.st_unpaid"
    }

    private fun tooltipLines(order: PointOrderInfo): List<Component> {
        val lines = mutableListOf<Component>()
        lines += Component.literal(order.playerName).withStyle { it.withColor(0xFFFFFF) }
        lines += Component.literal(texOf(order)).withStyle { it.withColor(0xFFAA00) }
        lines += Component.literal(PointOrderNumbers.format(order.orderNo)).withStyle { it.withColor(0xFFAA00) }
        lines += Component.literal(orderTimeText(order.createdAt)).withStyle { it.withColor(0xAAAAAA) }
        if (showFinished && statusOf(order) == PointOrderStatus.GRANTED) {
            lines += Component.literal("+").withStyle { it.withColor(0x55FF55) }
                .append(CurrencyService.amountText(order.points, MarketCurrency.POINTS))
        } else {
            lines += Component.translatable(statusKeyOf(order)).withStyle { it.withColor(0xFFAA00) }
        }
        return lines
    }

    // 与 rebuildRowButtons 里「处理」按钮同矩形，供 TooltipPlacement 避让
    private fun rowButtonRect(row: Int): TooltipPlacement.Rect? {
        // No rectangle to avoid is returned on the finished tab, or for rows whose order is not
        // pending.
        if (showFinished) return null
        val order = orders.getOrNull(scrollOffset + row) ?: return null
        if (statusOf(order) != PointOrderStatus.PENDING_CONFIRM) return null
        // Same geometry as the handle button in rebuildRowButtons: x leftX + 242, y row top + 3,
        // 46×16.
        return TooltipPlacement.Rect(leftX + colHandle, listStartY + row * rowHeight + 3, 46, 16)
    }

    private fun renderTooltip(g: GuiGraphics, lines: List<Component>, mouseX: Int, mouseY: Int,
                              avoid: TooltipPlacement.Rect? = null) {
        // Width of the widest line; an empty list gives 0.
        val textWidth = lines.maxOfOrNull { font.width(it) } ?: 0
        val padding = 4
        // TooltipPlacement 定位，避让处理按钮
        val (tx, ty) = TooltipPlacement.place(
            mouseX, mouseY, textWidth, lines.size * 10 + padding, padding, width, height, avoid) ?: return
        g.pose().pushPose()
        // Raising z to 400 draws the tooltip above the row widgets and buttons.
        g.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(g, ROW_BACKGROUND_TEXTURE, tx - padding, ty - padding,
            textWidth + padding * 2, lines.size * 10 + padding * 2, 0x01, 0x78)
        lines.forEachIndexed { i, line -> g.drawString(font, line, tx, ty + i * 10, COLOR_NAME) }
        g.pose().popPose()
    }

    // 充值详情：玩家 / 档位 / 订单号 / 下单时间 / 金额与发放点券
    private fun renderDialog(g: GuiGraphics, order: PointOrderInfo) {
        val left = width / 2 - 160
        val top = height / 2 - 68
        val centerX = width / 2
        g.drawCenteredString(font, Component.translatable("cobblemarket.points.admin.confirm_title").withStyle(ChatFormatting.GOLD),
            centerX, top + 12, COLOR_NAME)
        // Detail lines sit 14 px apart at top + 38, 52, 66, 80 and 94, which keeps them above the
        // buttons at top + 108.
        var y = top + 38
        g.drawString(font, Component.translatable("cobblemarket.points.admin.d_player", order.playerName),
            left + 16, y, COLOR_NAME)
        y += 14
        g.drawString(font, Component.translatable("cobblemarket.points.admin.d_tier", order.tierName),
            left + 16, y, COLOR_NAME)
        y += 14
        g.drawString(font, Component.translatable("cobblemarket.points.admin.d_order", PointOrderNumbers.format(order.orderNo)),
            left + 16, y, COLOR_NAME)
        y += 14
        g.drawString(font, Component.translatable("cobblemarket.points.admin.d_time", orderTimeText(order.createdAt)),
            left + 16, y, COLOR_NAME)
        y += 14
        g.drawString(font, Component.translatable("cobblemarket.points.admin.d_grant",
            texOf(order), CurrencyService.amountText(order.points, MarketCurrency.POINTS)).withStyle(ChatFormatting.GOLD),
            left + 16, y, COLOR_NAME)
    }
}
