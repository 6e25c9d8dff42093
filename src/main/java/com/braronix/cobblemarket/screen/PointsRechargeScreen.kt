/*
 * Client screen for recharging points: it shows the recharge tiers held in PointsShopCache as a
 * scrolling grid of cards, a popup list of the player's recharge orders, and a detail popup for
 * one order that fetches and draws a payment QR image while the order awaits payment. Two flags
 * choose the layout: a non-null viewingOrderNo builds the detail popup, otherwise orderListOpen
 * builds the list, otherwise the main grid. rebuild creates the widgets and
 * render/renderBackground draw in the same priority. Server replies come back through onShopInfo,
 * onMarketResult and onQrImage. Tier scrolling keeps a whole-row target plus an eased pixel offset
 * advanced once per frame, while the order list scrolls by whole rows with no easing.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.LoadState
import com.braronix.cobblemarket.client.POINTS_ICON_TEXTURE
import com.braronix.cobblemarket.client.PayQrTexture
import com.braronix.cobblemarket.client.PointsShopCache
import com.braronix.cobblemarket.client.TierIconTextures
import com.braronix.cobblemarket.client.unitGap
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.PointOrderNumbers
import com.braronix.cobblemarket.currency.PointOrderStatus
import com.braronix.cobblemarket.currency.PointOrderVoidReason
import com.braronix.cobblemarket.currency.PointShopService
import com.braronix.cobblemarket.network.CancelPointOrderPayload
import com.braronix.cobblemarket.network.CreatePointOrderPayload
import com.braronix.cobblemarket.network.MarkPointOrderPaidPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PointOrderInfo
import com.braronix.cobblemarket.network.RequestPayQrPayload
import com.braronix.cobblemarket.network.RequestPointsShopPayload
import com.braronix.cobblemarket.network.RequestTierIconPayload
import com.braronix.cobblemarket.platform.sendToServer

import java.text.SimpleDateFormat
import java.util.Date

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 点数充值屏
 *
 * - 主界面 → 充值面额档位
 * - 「充值订单」弹窗 → 订单列表
 * - 订单详情弹窗 → 待支付时显示支付二维码
 */
class PointsRechargeScreen : Screen(Component.translatable("cobblemarket.points.recharge.title", CurrencyService.pointsTitleIcon())) {

    /**
     * Layout constants in GUI pixels. TITLE_TOP, BACK_BOTTOM and DIVIDER_BORDER_X are passed
     * through texPx so they scale with the background art; the others are used as screen pixels
     * directly.
     */
    private companion object {
        /** 档位默认图标（无自定义图标时使用）。 */
        val TIER_ICON = POINTS_ICON_TEXTURE
        /**
         * A single shared formatter that uses the JVM default time zone; it is only called from
         * the render path through orderTimeText.
         */
        val ORDER_TIME_FORMAT = SimpleDateFormat("MM-dd HH:mm")

        /**
         * Texture-space offset of the title from the background top, converted by texPx in render.
         */
        const val TITLE_TOP = 28

        /**
         * Texture-space distance from the background bottom to the back button's bottom edge;
         * backButtonY and the result message position both derive from it.
         */
        const val BACK_BOTTOM = 75

        const val BACK_W = 50
        const val BACK_H = 16

        /**
         * Height of the orders entry button; dividerTopY also uses it to place the top divider
         * just below that row.
         */
        const val ROW_H = 16
        const val TIER_COLS = 4

        /**
         * Used both as the minimum horizontal gap between cards (tierColStride) and as the
         * vertical gap between card rows (tierRowStride).
         */
        const val TIER_CARD_GAP = 12

        const val TIER_BTN_H = 16
        /** 每列最小宽度兜底（防窗口过窄导致卡片过小）。 */
        const val MIN_CARD_W = 48
        /** 订单列表可见行上限，超出滚动。 */
        const val MAX_VISIBLE_ORDER_ROWS = 8
        /** 面额区滚动动画缓动系数（每帧趋近目标）。 */
        const val SCROLL_EASE = 0.25f

        /**
         * Gap between a card's icon and its price button; the points label sits in the same band
         * as the button.
         */
        const val TIER_ICON_V_GAP = 4

        /**
         * The price button takes this share of the card width and is right-aligned, so the left
         * part is left for the points label.
         */
        const val TIER_BTN_W_RATIO = 0.5f
        /**
         * The default icon's 256:160 aspect sets every card's icon height, e.g. cardW 80 gives
         * iconH 80*160/256 = 50.
         */
        const val TIER_ICON_TEX_W = 256
        const val TIER_ICON_TEX_H = 160
        const val ROW_TOP_OFFSET = 3
        /**
         * Width of the top-right orders entry button, placed flush against the right inner border.
         */
        const val ORDERS_W = 68

        /**
         * Texture-space inset of the two divider lines from the background's left and right edges.
         */
        const val DIVIDER_BORDER_X = 78

        /**
         * Lengthens each divider this many pixels past the texture-derived ends on both sides.
         */
        const val DIVIDER_EXTEND = 2

        /**
         * Gap between a divider and the row it borders (the entry row above the top one, the back
         * button below the bottom one).
         */
        const val DIVIDER_GAP = 6

        /**
         * Padding inside the dividers before cards start and after they must end; the scrollbar
         * track uses the padded band.
         */
        const val TIERS_PADDING = 6

        /**
         * Width of the single-order popup; the QR may use this minus twice DIALOG_PAD.
         */
        const val ORDER_DIALOG_W = 232

        /**
         * Height of the single-order popup while the order is pending payment, leaving room for
         * the QR.
         */
        const val ORDER_DIALOG_H = 216

        /**
         * Height of the single-order popup for every other status, which shows text lines only.
         */
        const val CONFIRM_DIALOG_H = 100

        /**
         * Offset from the popup's top to its first content line.
         */
        const val DIALOG_CONTENT_TOP = 30

        /**
         * Upper bound on the drawn QR height; the QR is scaled uniformly so neither this nor the
         * available width is exceeded.
         */
        const val QR_MAX_H = 110

        const val DIALOG_PAD = 12

        const val DIALOG_BTN_W = 88

        const val DIALOG_BTN_H = 18

        /**
         * Width of the order-list popup; its height depends on how many rows are visible.
         */
        const val ORDERS_DIALOG_W = 408

        const val ORDERS_DIALOG_HEADER_H = 24

        /**
         * Each order row is 20 px tall; 8 px text and 16 px view buttons are centered inside it.
         */
        const val ORDER_ROW_H = 20

        /**
         * Space reserved under the rows for the close button.
         */
        const val ORDERS_DIALOG_FOOTER_H = 32

        const val ORDER_VIEW_BTN_W = 44

        const val ORDER_VIEW_BTN_H = 16

        /**
         * Column x offsets inside the order-list popup, measured from the popup's left edge; the
         * name column is truncated to COL_NAME_MAX_W so it cannot run into the amount column.
         */
        const val COL_NAME_X = 12

        const val COL_NAME_MAX_W = 84

        const val COL_MONEY_X = 100

        const val COL_STATUS_X = 156

        const val COL_ORDER_X = 220

        /**
         * Left edge of the creation-time column.
         */
        const val COL_TIME_X = 268
    }

    /**
     * Rebuilt from scratch by every rebuild. A button's position in tierButtons equals its tier
     * index, which applyTierScroll relies on to compute its row as index / TIER_COLS.
     */
    private val tierButtons = mutableListOf<NineSliceButton>()
    /**
     * One button per cached order, in cache order, including rows scrolled out of view.
     */
    private val orderButtons = mutableListOf<NineSliceButton>()
    /**
     * Buttons of the single-order popup; filled only while an order is being viewed.
     */
    private val dialogButtons = mutableListOf<NineSliceButton>()
    private var backButton: NineSliceButton? = null
    private var ordersEntryButton: NineSliceButton? = null
    private var ordersCloseButton: NineSliceButton? = null

    /**
     * True while the order-list popup is open; a non-null viewingOrderNo still takes precedence
     * over it when building and drawing.
     */
    private var orderListOpen = false
    /** 订单列表当前顶部行。 */
    private var orderScroll = 0

    /** 订单弹窗可见行数（1..MAX_VISIBLE_ORDER_ROWS）。 */
    private fun visibleOrderRows(): Int = PointsShopCache.orders.size.coerceAtMost(MAX_VISIBLE_ORDER_ROWS).coerceAtLeast(1)
    /**
     * Largest top-row index, e.g. 11 orders with 8 visible rows gives 3; never negative.
     */
    private fun maxOrderScroll(): Int = (PointsShopCache.orders.size - visibleOrderRows()).coerceAtLeast(0)
    /**
     * Repositions the existing order buttons after a scroll instead of rebuilding: rows outside
     * the window are hidden, and visible ones go to their row offset relative to orderScroll,
     * centered by (20 - 16) / 2 = 2 px.
     */
    private fun applyOrderScroll() {
        val dy = ordersDialogY()
        orderButtons.forEachIndexed { i, b ->
            val rel = i - orderScroll
            val vis = rel in 0 until visibleOrderRows()
            b.visible = vis
            if (vis) b.setPosition(b.x, dy + ORDERS_DIALOG_HEADER_H + rel * ORDER_ROW_H + (ORDER_ROW_H - ORDER_VIEW_BTN_H) / 2)
        }
    }

    /**
     * Order number of the popup being shown; rebuild clears it if the order has left the cache.
     */
    private var viewingOrderNo: String? = null
    /**
     * Order number for which a QR was last requested, so rebuilding the same popup does not send
     * the request again; reset to null whenever a popup is opened from the list or after creation.
     */
    private var qrRequestedFor: String? = null

    /**
     * init runs again on every resize; this flag limits the shop request to the first init.
     */
    private var requested = false
    /**
     * Marked loaded when shop info arrives; its emptyKey picks the translation key used for the
     * empty order list text.
     */
    private val loadState = LoadState()
    /** 已请求过的档位自定义图标 iconFile（防重复请求）。 */
    private val requestedIcons = mutableSetOf<String>()

    /** 面额区滚动行（整行步进）。 */
    private var scrollRow = 0
    /** 动画中的像素级滚动（趋近 [scrollTargetPx]，渲染内缓动）。 */
    private var scrollPx = 0f
    /**
     * Pixel offset the tier grid is easing toward, always a whole number of row strides.
     */
    private var scrollTargetPx = 0f

    /** 创建订单前已有的订单号集合；收到商店信息时与之对比以找出新订单，null=非等待状态。 */
    private var ordersBeforeCreate: Set<String>? = null

    /**
     * Last server result message and its color choice; it is drawn until resultToastUntil (epoch
     * millis) passes.
     */
    private var resultText: Component? = null
    private var resultOk = false
    private var resultToastUntil = 0L

    /**
     * Screen.init runs on open and on resize, so rebuild recomputes all positions from the current
     * width and height.
     */
    override fun init() {
        super.init()
        if (!requested) {
            // 首次打开：重置曾失败的档位图标，使其可重新请求。
            TierIconTextures.retryFailed()
            sendToServer(RequestPointsShopPayload(true))
            requested = true
        }
        rebuild()
    }

    /** 向服务端请求尚未加载、未失败且未请求过的档位图标。 */
    private fun requestMissingTierIcons() {
        // The set add comes last in the condition, so a name is recorded only once it has passed
        // the other checks; repeated names then fail the add and are never requested twice.
        PointsShopCache.tiers.forEach { t ->
            val name = t.iconFile
            if (name.isNotEmpty()
                && TierIconTextures.get(name) == null
                && !TierIconTextures.isFailed(name)
                && requestedIcons.add(name)
            ) {
                sendToServer(RequestTierIconPayload(name))
            }
        }
    }

    /**
     * Wheel-up gives a positive verticalAmount, which lowers the top row. toInt truncates, so
     * fractional amounts such as 0.5 from a touchpad move nothing. When the target does not
     * change, the event goes to the superclass instead of being consumed.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (orderListOpen) {
            val max = maxOrderScroll()
            if (max <= 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
            // Example: orderScroll 2 and verticalAmount 1.0 give next 1; clamped to 0..max.
            val next = (orderScroll - verticalAmount.toInt()).coerceIn(0, max)
            if (next == orderScroll) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
            orderScroll = next
            applyOrderScroll(); return true
        }
        // The tier grid scrolls only when no order popup is shown and there are more rows than
        // fit.
        if (viewingOrderNo == null && maxScrollRow() > 0) {
            val next = (scrollRow - verticalAmount.toInt()).coerceIn(0, maxScrollRow())
            if (next == scrollRow) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
            scrollRow = next
            // Only the target changes here; stepTierScroll eases scrollPx toward it during render.
            scrollTargetPx = next * tierRowStride(tierCardW(PointsMarketBackground.rect(width, height))).toFloat()
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    // 滚动条点击 / 拖动 / 抬起：主屏与订单弹窗共用 ScrollBar.shared。
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Widgets get the click first; the shared scrollbar only sees left clicks that no widget
        // handled, and a non-null result is the new top row.
        val handled = super.mouseClicked(mouseX, mouseY, button)
        if (!handled && button == 0) {
            if (orderListOpen) {
                if (maxOrderScroll() > 0) {
                    val r = ScrollBar.shared.mouseClicked(mouseX, mouseY, orderScroll)
                    if (r != null) { orderScroll = r; applyOrderScroll(); return true }
                }
            } else if (viewingOrderNo == null && maxScrollRow() > 0) {
                val r = ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollRow)
                if (r != null) { setTierScrollRow(r); return true }
            }
        }
        return handled
    }

    /**
     * Drags go to whichever list is on top. A non-null result from the scrollbar is the new top
     * row, and the event is consumed.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (orderListOpen) {
            if (maxOrderScroll() > 0) ScrollBar.shared.mouseDragged(mouseY, orderScroll)?.let { orderScroll = it; applyOrderScroll(); return true }
        } else {
            ScrollBar.shared.mouseDragged(mouseY, scrollRow)?.let { setTierScrollRow(it); return true }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Ends any scrollbar drag first; only when the scrollbar was not dragging does the release
        // reach the widgets.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The scrollbar state is shared, so a drag in progress is cancelled when this screen closes to
     * keep it from carrying over.
     */
    override fun removed() {
        super.removed()
        ScrollBar.shared.cancel()
    }

    /**
     * Used by scrollbar clicks and drags; it sets the row and the eased pixel target exactly as
     * wheel scrolling does.
     */
    private fun setTierScrollRow(row: Int) {
        scrollRow = row
        scrollTargetPx = row * tierRowStride(tierCardW(PointsMarketBackground.rect(width, height))).toFloat()
    }

    /** 面额区滚动条：轨道覆盖 tierAreaTop..tierAreaBottom，位置随 scrollRow。 */
    private fun renderScrollbar(graphics: GuiGraphics, bg: PointsMarketBackground.Rect) {
        // The track sits 3 px to the right of the inner border and spans the padded tier band (at
        // least 1 px). It receives the total row count, the rows that fit and the current top row.
        val inset = PointsMarketBackground.borderInset(width, height)
        val cardW = tierCardW(bg)
        val top = tierAreaTop(bg)
        ScrollBar.shared.draw(
            graphics, bg.x + bg.w - inset + 3, top,
            (tierAreaBottom(bg) - top).coerceAtLeast(1), tierRows(), fittedTierRows(cardW), scrollRow,
        )
    }


    /** 面额区滚动后更新档位按钮：可见性 + 裁剪区 + 位置。 */
    private fun applyTierScroll() {
        // Called after each easing step and after building the grid. Visible buttons are clipped
        // to the band between the dividers, so a row that is partly scrolled out is cut at the
        // line; hidden buttons drop their clip.
        val bg = PointsMarketBackground.rect(width, height)
        val cardW = tierCardW(bg)
        val vpT = dividerTopY(bg)
        val vpB = dividerBottomY(bg)
        tierButtons.forEachIndexed { i, b ->
            val vis = isRowVisible(i / TIER_COLS, cardW)
            b.visible = vis
            b.setClipRect(if (vis) intArrayOf(0, vpT, width, vpB) else null)
            if (vis) {
                val (x, y) = tierCardPos(bg, i, cardW)
                // Same placement rule as buildMain: right-aligned in the card, directly below the
                // icon.
                b.setPosition(x + cardW - tierBtnW(cardW), y + tierIconH(cardW) + TIER_ICON_V_GAP)
            }
        }
    }

    /**
     * Reads PointsShopCache, so it is meant to run once the cache holds the new shop data.
     */
    fun onShopInfo() {
        loadState.markLoaded()
        // 正在等待新建订单 → 找出新出现的订单并进入其详情弹窗。
        ordersBeforeCreate?.let { before ->
            ordersBeforeCreate = null
            // The first cached order whose number was not in the pre-create snapshot is taken as
            // the new one. If none appears, the waiting state is still cleared and the current
            // layout is kept.
            PointsShopCache.orders.firstOrNull { it.orderNo !in before }?.let { newOrder ->
                viewingOrderNo = newOrder.orderNo; qrRequestedFor = null
                // rebuild 在下方统一执行。
            }
        }
        // 补请求新档位的图标，然后重建布局。
        requestMissingTierIcons()
        rebuild()
    }

    /**
     * Clears the waiting state so that a failed creation does not later open an unrelated new
     * order; the message is shown for 4000 ms.
     */
    fun onMarketResult(payload: MarketResultPayload) {
        ordersBeforeCreate = null  // 收到结果：清等待态
        resultText = payload.message; resultOk = payload.success
        resultToastUntil = System.currentTimeMillis() + 4000L
    }

    /**
     * Nothing to rebuild: the QR dialog reads PayQrTexture on every frame.
     */
    fun onQrImage() { /* 由 PayQrTexture 持有图像；下一帧渲染时即可用 */ }

    /**
     * Scroll positions are clamped first because the tier or order count may have shrunk since the
     * last build.
     */
    private fun rebuild() {
        scrollRow = scrollRow.coerceIn(0, maxScrollRow())
        orderScroll = orderScroll.coerceIn(0, maxOrderScroll())
        clearWidgets()
        tierButtons.clear(); orderButtons.clear(); dialogButtons.clear()
        backButton = null; ordersEntryButton = null; ordersCloseButton = null
        // 查看中的订单已不在缓存 → 清除查看状态
        if (viewingOrderNo != null && PointsShopCache.orders.none { it.orderNo == viewingOrderNo }) viewingOrderNo = null
        when {
            // first cannot throw here, because the line above nulls viewingOrderNo when no cached
            // order matches it.
            viewingOrderNo != null -> PointsShopCache.orders.first { it.orderNo == viewingOrderNo }.let { buildQrDialog(it) }
            orderListOpen -> buildOrdersDialog()
            else -> buildMain()
        }
    }

    /** 主界面：返回按钮、「充值订单」入口、面额档位按钮。 */
    private fun buildMain() {
        // The background rectangle and its border inset are recomputed from the current screen
        // size on every build.
        val bg = PointsMarketBackground.rect(width, height)
        val inset = PointsMarketBackground.borderInset(width, height)
        val cx = bg.x + bg.w / 2

        backButton = addRenderableWidget(
            NineSliceButton(
                x = cx - BACK_W / 2, y = backButtonY(bg), width = BACK_W, height = BACK_H, message = Component.empty(),
                onPress = { minecraft?.setScreen(PointsMarketScreen()) },
                iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
                iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
                tooltip = Component.translatable("cobblemarket.gui.back"),
            )
        )
        // 右上角「充值订单」入口。
        val ordersLeft = bg.x + bg.w - inset - ORDERS_W
        // Aligned with the top inner border plus a small offset, in the same row that dividerTopY
        // leaves room for.
        val ordersTop = bg.y + inset + ROW_TOP_OFFSET
        ordersEntryButton = addRenderableWidget(
            NineSliceButton(
                x = ordersLeft, y = ordersTop, width = ORDERS_W, height = ROW_H,
                message = Component.translatable("cobblemarket.points.recharge.orders_title"),
                onPress = { orderListOpen = true; rebuild() },
            )
        )

        val tiers = PointsShopCache.tiers
        // With no tiers only the back and orders buttons exist, and render draws the disabled
        // message instead of cards.
        if (tiers.isEmpty()) return
        val cardW = tierCardW(bg)
        // Building does not animate: the pixel offset snaps to the clamped row, recomputed with
        // the current stride because a resize can change the card size.
        scrollPx = scrollRow * tierRowStride(cardW).toFloat(); scrollTargetPx = scrollPx

        tiers.forEachIndexed { i, t ->
            val (cx0, yy) = tierCardPos(bg, i, cardW)
            val iconH = tierIconH(cardW)
            val btnW = tierBtnW(cardW)
            val btnX = cx0 + cardW - btnW
            val btnY = yy + iconH + TIER_ICON_V_GAP
            val btn = addRenderableWidget(
                NineSliceButton(
                    x = btnX, y = btnY, width = btnW, height = TIER_BTN_H,
                    message = Component.literal(fitText(moneyText(t.priceCents), btnW - 8)).withStyle(ChatFormatting.GOLD),
                    onPress = {
                        ordersBeforeCreate = PointsShopCache.orders.mapTo(mutableSetOf()) { it.orderNo }
                        sendToServer(CreatePointOrderPayload(i))  // 结果经 onShopInfo / onMarketResult 返回
                    },
                )
            )
            // 可见性 = 卡片是否在视口内。
            btn.visible = isRowVisible(i / TIER_COLS, cardW)
            tierButtons.add(btn)
        }
        // Sets clip rectangles and final positions; the constructor positions do not yet include
        // clipping.
        applyTierScroll()
    }

    /**
     * A button is created for every order, including hidden ones, so scrolling only toggles
     * visibility and moves buttons through applyOrderScroll.
     */
    private fun buildOrdersDialog() {
        val dx = ordersDialogX(); val dy = ordersDialogY()
        val btnX = dx + ORDERS_DIALOG_W - DIALOG_PAD - ORDER_VIEW_BTN_W
        PointsShopCache.orders.forEachIndexed { i, order ->
            val rel = i - orderScroll
            val rowY = dy + ORDERS_DIALOG_HEADER_H + rel * ORDER_ROW_H + (ORDER_ROW_H - ORDER_VIEW_BTN_H) / 2
            val btn = addRenderableWidget(
                NineSliceButton(
                    x = btnX, y = rowY, width = ORDER_VIEW_BTN_W, height = ORDER_VIEW_BTN_H,
                    message = Component.translatable("cobblemarket.points.recharge.view_order"),
                    onPress = { viewingOrderNo = order.orderNo; qrRequestedFor = null; rebuild() },
                )
            )
            btn.visible = rel in 0 until visibleOrderRows()
            orderButtons.add(btn)
        }
        // The close button sits 8 px above the popup's bottom edge; the popup height follows the
        // visible row count.
        val btnY = dy + ordersDialogH() - DIALOG_BTN_H - 8
        ordersCloseButton = addRenderableWidget(
            NineSliceButton(
                x = dx + ORDERS_DIALOG_W / 2 - DIALOG_BTN_W / 2, y = btnY, width = DIALOG_BTN_W, height = DIALOG_BTN_H,
                message = Component.translatable("cobblemarket.gui.close"),
                onPress = { orderListOpen = false; ScrollBar.shared.cancel(); rebuild() },
            )
        )
    }

    /**
     * Resetting PayQrTexture before the request keeps a previous order's QR from showing while the
     * new one loads.
     */
    private fun buildQrDialog(order: PointOrderInfo) {
        // 进入此屏且仍待支付 → 请求二维码（每单仅一次）
        if (statusOf(order) == PointOrderStatus.PENDING_PAYMENT && qrRequestedFor != order.orderNo) {
            PayQrTexture.reset()
            sendToServer(RequestPayQrPayload(order.orderNo))
            qrRequestedFor = order.orderNo
        }
        // The popup is centered, and its height, and so its y, depends on whether the order is
        // pending payment.
        val dx = orderDialogX(); val dy = orderDialogY(order)
        val btnY = dy + orderDialogH(order) - DIALOG_BTN_H - 8
        // Pending orders get mark-paid and cancel buttons. They only send a request and do not
        // change local state; the popup changes when new order data triggers a rebuild.
        if (statusOf(order) == PointOrderStatus.PENDING_PAYMENT) {
            dialogButtons.add(
                addRenderableWidget(
                    NineSliceButton(
                        x = dx + DIALOG_PAD + 2, y = btnY, width = DIALOG_BTN_W, height = DIALOG_BTN_H,
                        message = Component.translatable("cobblemarket.points.recharge.mark_paid"),
                        onPress = { sendToServer(MarkPointOrderPaidPayload(order.orderNo)) },
                    )
                )
            )
            dialogButtons.add(
                addRenderableWidget(
                    NineSliceButton(
                        x = dx + ORDER_DIALOG_W - DIALOG_PAD - DIALOG_BTN_W - 2, y = btnY, width = DIALOG_BTN_W, height = DIALOG_BTN_H,
                        message = Component.translatable("cobblemarket.points.recharge.cancel_order"),
                        onPress = { sendToServer(CancelPointOrderPayload(order.orderNo)) },
                    )
                )
            )
        } else {
            // Closing clears only viewingOrderNo, so if the list was open before, the list shows
            // again; otherwise the main grid does.
            dialogButtons.add(
                addRenderableWidget(
                    NineSliceButton(
                        x = dx + ORDER_DIALOG_W / 2 - DIALOG_BTN_W / 2, y = btnY, width = DIALOG_BTN_W, height = DIALOG_BTN_H,
                        message = Component.translatable("cobblemarket.gui.close"),
                        onPress = { viewingOrderNo = null; rebuild() },
                    )
                )
            )
        }
        // 右上角返回订单列表。
        dialogButtons.add(
            addRenderableWidget(
                NineSliceButton(
                    x = dx + ORDER_DIALOG_W - 56, y = dy + 8, width = 48, height = BACK_H,
                    message = Component.empty(),
                    onPress = { viewingOrderNo = null; orderListOpen = true; rebuild() },
                    iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
                    iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
                    tooltip = Component.translatable("cobblemarket.points.recharge.back_to_list"),
                )
            )
        )
    }

    /**
     * All popups are centered on the screen with integer halves.
     */
    private fun orderDialogX(): Int = width / 2 - ORDER_DIALOG_W / 2
    private fun orderDialogH(order: PointOrderInfo): Int = if (statusOf(order) == PointOrderStatus.PENDING_PAYMENT) ORDER_DIALOG_H else CONFIRM_DIALOG_H
    private fun orderDialogY(order: PointOrderInfo): Int = height / 2 - orderDialogH(order) / 2
    /**
     * Header, visible rows and footer, e.g. 3 orders give 24 + 60 + 32 = 116. With no orders one
     * row still counts, giving 76.
     */
    private fun ordersDialogH(): Int = ORDERS_DIALOG_HEADER_H + visibleOrderRows() * ORDER_ROW_H + ORDERS_DIALOG_FOOTER_H
    private fun ordersDialogX(): Int = width / 2 - ORDERS_DIALOG_W / 2
    private fun ordersDialogY(): Int = height / 2 - ordersDialogH() / 2

    /** 分（cents）→ 带货币文案；货币文案来自 [PointsShopCache.currencyLabel]。 */
    private fun moneyText(cents: Long): String {
        val label = PointsShopCache.currencyLabel
        return if (label.isEmpty()) PointShopService.formatCents(cents) else "${PointShopService.formatCents(cents)} $label"
    }

    /**
     * The dim mask and the popup skin are drawn in the background pass, so the widgets drawn
     * afterwards sit on top of the skin. The early return keeps the list skin from being drawn
     * under an order popup.
     */
    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        PointsMarketBackground.draw(graphics, width, height)
        // 订单 / 扫码弹窗：半透明遮罩 + 弹窗皮肤。
        if (viewingOrderNo != null) {
            drawScreenDimMask(graphics, width, height)
            PointsShopCache.orders.firstOrNull { it.orderNo == viewingOrderNo }?.let { order ->
                drawNineSlice(
                    graphics, DIALOG_BACKGROUND_TEXTURE, orderDialogX(), orderDialogY(order),
                    ORDER_DIALOG_W, orderDialogH(order), 0, 40,
                )
            }
            return
        }
        if (orderListOpen) {
            drawScreenDimMask(graphics, width, height)
            drawNineSlice(
                graphics, DIALOG_BACKGROUND_TEXTURE, ordersDialogX(), ordersDialogY(),
                ORDERS_DIALOG_W, ordersDialogH(), 0, 40,
            )
        }
    }

    /**
     * super.render draws the background and the widgets first, so the text drawn below appears
     * over them. The popup branches return early and skip the tier grid entirely.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(graphics, mouseX, mouseY, partialTick)
        val bg = PointsMarketBackground.rect(width, height)
        val cx = bg.x + bg.w / 2

        if (viewingOrderNo != null) {
            PointsShopCache.orders.firstOrNull { it.orderNo == viewingOrderNo }?.let { renderQrDialog(graphics, it) }
            renderResultToast(graphics, bg)
            return
        }

        if (orderListOpen) {
            renderOrdersDialog(graphics)
            renderResultToast(graphics, bg)
            return
        }

        // 标题（带点券图标）
        graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.title", CurrencyService.pointsTitleIcon()).withStyle(ChatFormatting.GOLD), cx, bg.y + texPx(TITLE_TOP), 0xFFFFFF)

        renderResultToast(graphics, bg)

        // The dividers span the texture-derived border position, extended 2 px on each side.
        val divL = bg.x + texPx(DIVIDER_BORDER_X) - DIVIDER_EXTEND
        val divR = bg.x + bg.w - texPx(DIVIDER_BORDER_X) + DIVIDER_EXTEND
        val divTopY = dividerTopY(bg); val divBotY = dividerBottomY(bg)
        graphics.fill(divL, divTopY, divR, divTopY + 1, GuiColors.DIVIDER)
        graphics.fill(divL, divBotY, divR, divBotY + 1, GuiColors.DIVIDER)

        // The easing step runs once per frame, so scrolling speed depends on frame rate; it also
        // repositions buttons, which take effect on the next frame.
        renderScrollbar(graphics, bg)
        stepTierScroll()

        val tiers = PointsShopCache.tiers
        if (tiers.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.disabled"), cx, bg.y + bg.h / 2, 0xFF5555)
            return
        }
        val cardW = tierCardW(bg)
        val iconH = tierIconH(cardW)
        // 面额区内容裁剪到两条分隔线之间。
        graphics.enableScissor(0, dividerTopY(bg), width, dividerBottomY(bg))
        // Only rows that overlap the band are drawn; the scissor trims partial rows.
        tiers.forEachIndexed { i, t ->
            if (!isRowVisible(i / TIER_COLS, cardW)) return@forEachIndexed
            val (cx0, yy) = tierCardPos(bg, i, cardW)
            // iconFile = 档位自定义图标文件名；空或未加载 → TIER_ICON 默认图标。
            val custom = t.iconFile.takeIf { it.isNotEmpty() }?.let(TierIconTextures::get)
            val texW = custom?.width ?: TIER_ICON_TEX_W
            val texH = custom?.height ?: TIER_ICON_TEX_H
            // Uniform fit into cardW × iconH. Example: card 80 × 50 with a 64 × 64 custom icon
            // gives min(1.25, 0.78125) = 0.78125, drawn 50 × 50 and centered with a 15 px left
            // offset.
            val scale = minOf(cardW.toFloat() / texW, iconH.toFloat() / texH)
            val drawW = (texW * scale).roundToInt(); val drawH = (texH * scale).roundToInt()
            graphics.pose().pushPose()
            graphics.pose().translate((cx0 + (cardW - drawW) / 2).toDouble(), (yy + (iconH - drawH) / 2).toDouble(), 0.0)
            graphics.pose().scale(scale, scale, 1f)
            val iconTex = custom?.id ?: TIER_ICON
            // The whole texture is blitted at its native size; the pose scale shrinks it to the
            // fitted size.
            graphics.blit(iconTex, 0, 0, 0f, 0f, texW, texH, texW, texH)
            graphics.pose().popPose()
            val btnW = tierBtnW(cardW)
            val labelW = cardW - btnW
            // Points are truncated to the label area minus padding and the gap before the unit
            // icon, never to a negative width.
            val label = Component.literal(fitText("${t.points}", (labelW - 8 - unitGap(font)).coerceAtLeast(0))).withStyle(ChatFormatting.GOLD)
                .append(" ").append(CurrencyService.pointsIcon())
            // Centered in the left part of the card, vertically aligned with the 16 px button via
            // (16 - 8) / 2.
            graphics.drawCenteredString(font, label, cx0 + labelW / 2, yy + iconH + TIER_ICON_V_GAP + (TIER_BTN_H - 8) / 2, 0xFFFFFF)
        }
        graphics.disableScissor()
    }

    /**
     * Rows come from the same orderScroll window as the buttons, so text lines and view buttons
     * stay in step.
     */
    private fun renderOrdersDialog(graphics: GuiGraphics) {
        val dx = ordersDialogX(); val dy = ordersDialogY()
        graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.orders_title_count", PointsShopCache.orders.size).withStyle(ChatFormatting.GOLD), dx + ORDERS_DIALOG_W / 2, dy + 10, 0xFFFFFF)
        PointsShopCache.orders.forEachIndexed { i, order ->
            val rel = i - orderScroll
            if (rel !in 0 until visibleOrderRows()) return@forEachIndexed
            val rowY = dy + ORDERS_DIALOG_HEADER_H + rel * ORDER_ROW_H
            // Vertically centers the 8 px font line in the 20 px row.
            val tY = rowY + (ORDER_ROW_H - 8) / 2
            graphics.drawString(font, Component.literal(fitText(order.tierName, COL_NAME_MAX_W)), dx + COL_NAME_X, tY, 0xFFFFFF)
            graphics.drawString(font, Component.literal(moneyText(order.payCents)).withStyle(ChatFormatting.GOLD), dx + COL_MONEY_X, tY, 0xFFFFFF)
            graphics.drawString(font, Component.literal(statusLine(order)), dx + COL_STATUS_X, tY, statusColor(order))
            graphics.drawString(font, Component.literal(PointOrderNumbers.format(order.orderNo)), dx + COL_ORDER_X, tY, 0xAAAAAA)
            // 时间取下单时（createdAt）；无时间 → 空串。
            graphics.drawString(font, Component.literal(orderTimeText(order.createdAt)), dx + COL_TIME_X, tY, 0xAAAAAA)
        }
        if (PointsShopCache.orders.isEmpty()) {
            // Drawn in the single placeholder row that visibleOrderRows keeps when the list is
            // empty.
            graphics.drawCenteredString(font, Component.translatable(loadState.emptyKey("cobblemarket.points.recharge.orders_empty")), dx + ORDERS_DIALOG_W / 2, dy + ORDERS_DIALOG_HEADER_H + (ORDER_ROW_H - 8) / 2, 0xAAAAAA)
        }
        // Track sits 3 px past a point 6 px in from the popup's right edge and spans exactly the
        // visible rows.
        ScrollBar.shared.draw(
            graphics, dx + ORDERS_DIALOG_W - 6 + 3, dy + ORDERS_DIALOG_HEADER_H,
            visibleOrderRows() * ORDER_ROW_H, PointsShopCache.orders.size, visibleOrderRows(), orderScroll,
        )
    }

    /** 列表「状态」列：作废给具体理由，否则「待支付 / 待确认 / 已发放」。 */
    private fun statusLine(order: PointOrderInfo): String {
        // Void orders show their reason text and skip the status branches.
        voidKey(order, dialog = false)?.let { return Component.translatable(it).string }
        return when (statusOf(order)) {
            PointOrderStatus.PENDING_PAYMENT -> {
                val head = Component.translatable("cobblemarket.points.recharge.status_unpaid").string
                // Pending orders show either the overdue text or a live m:ss countdown after the
                // unpaid label; unknown statuses give an empty string.
                if (isOverdue(order)) "$head ${Component.translatable("cobblemarket.points.recharge.status_overdue").string}"
                else "$head ${countdownText(order.expireAt)}"
            }
            PointOrderStatus.PENDING_CONFIRM -> Component.translatable("cobblemarket.points.recharge.status_confirm").string
            PointOrderStatus.GRANTED -> Component.translatable("cobblemarket.points.recharge.status_granted").string
            else -> ""
        }
    }

    /**
     * Only granted and void orders get their own colors; pending, confirming and unrecognised
     * statuses are white.
     */
    private fun statusColor(order: PointOrderInfo): Int = when (statusOf(order)) {
        PointOrderStatus.GRANTED -> 0x55FF55
        PointOrderStatus.VOID -> 0x888888
        else -> 0xFFFFFF
    }

    /**
     * 作废理由 → lang key；非作废返回 null。
     * [dialog] 为 true 时取弹窗用键（`dialog_void*`），否则取列表用键（`status_void*`）。
     */
    private fun voidKey(order: PointOrderInfo, dialog: Boolean): String? {
        // An unknown reason name makes valueOf throw, which runCatching turns into null so the
        // generic void key is used.
        if (statusOf(order) != PointOrderStatus.VOID) return null
        val reason = runCatching { PointOrderVoidReason.valueOf(order.voidReason) }.getOrNull()
        val key = when (reason) {
            // 理由缺失或无法识别 → 通用"已作废"。
            null -> if (dialog) "cobblemarket.points.recharge.dialog_void" else "cobblemarket.points.recharge.status_void"
            PointOrderVoidReason.PLAYER_CANCEL -> if (dialog) "cobblemarket.points.recharge.dialog_void_cancel" else "cobblemarket.points.recharge.status_void_cancel"
            PointOrderVoidReason.TIMEOUT -> if (dialog) "cobblemarket.points.recharge.dialog_void_timeout" else "cobblemarket.points.recharge.status_void_timeout"
            PointOrderVoidReason.OPERATOR -> if (dialog) "cobblemarket.points.recharge.dialog_void_operator" else "cobblemarket.points.recharge.status_void_operator"
        }
        return key
    }

    /**
     * Drawn 20 px above the back button. Both the expiry time and a non-null message are required.
     */
    private fun renderResultToast(graphics: GuiGraphics, bg: PointsMarketBackground.Rect) {
        if (System.currentTimeMillis() >= resultToastUntil) return
        val text = resultText ?: return
        graphics.drawCenteredString(font, text, bg.x + bg.w / 2, bg.y + bg.h - texPx(BACK_BOTTOM) - BACK_H - 20, if (resultOk) 0x55FF55 else 0xFF5555)
    }

    /** 订单是否已过支付期限（仅按时间判定显示）。 */
    private fun isOverdue(order: PointOrderInfo): Boolean = order.expireAt <= System.currentTimeMillis()

    /** 下单时间（MM-dd HH:mm）；createdAt<=0 → 空串。 */
    private fun orderTimeText(createdAt: Long): String =
        if (createdAt <= 0L) "" else ORDER_TIME_FORMAT.format(Date(createdAt))

    /** 截断文本到 [maxW]（可见像素）：超宽 → 砍字 + "…"。只按渲染宽度，不按字符数。 */
    private fun fitText(text: String, maxW: Int): String {
        // Measures rendered width, not characters. It shortens one character at a time until text
        // plus "…" fits. If nothing fits, end reaches 0 and the result is the ellipsis alone.
        if (font.width(text) <= maxW) return text
        var end = text.length
        while (end > 0 && font.width(text.substring(0, end) + "…") > maxW) end--
        return text.substring(0, end) + "…"
    }

    /**
     * A y cursor walks down the popup, each block adding its own height before the next line.
     */
    private fun renderQrDialog(graphics: GuiGraphics, order: PointOrderInfo) {
        val dx = orderDialogX(); val dy = orderDialogY(order)
        val status = statusOf(order)
        val cx = dx + ORDER_DIALOG_W / 2
        var y = dy + DIALOG_CONTENT_TOP

        if (status == PointOrderStatus.PENDING_PAYMENT) {
            when {
                // Three states: image ready, request failed, or still loading. Each advances y by
                // a different amount.
                PayQrTexture.available -> {
                    // 二维码保持宽高比缩放：宽不超过可用宽度，高不超过 QR_MAX_H。
                    val maxW = ORDER_DIALOG_W - 2 * DIALOG_PAD
                    // Example: available width 232 - 24 = 208 and a 256 × 256 QR give min(0.8125,
                    // 0.4297) = 0.4297, about 110 × 110, centered horizontally.
                    val s = minOf(maxW.toFloat() / PayQrTexture.width, QR_MAX_H.toFloat() / PayQrTexture.height)
                    val w = (PayQrTexture.width * s).roundToInt(); val h = (PayQrTexture.height * s).roundToInt()
                    graphics.pose().pushPose()
                    graphics.pose().translate((cx - w / 2).toDouble(), y.toDouble(), 0.0)
                    graphics.pose().scale(s, s, 1f)
                    graphics.blit(PayQrTexture.textureId(), 0, 0, 0f, 0f, PayQrTexture.width, PayQrTexture.height, PayQrTexture.width, PayQrTexture.height)
                    graphics.pose().popPose()
                    y += h + 8
                }
                PayQrTexture.isUnavailable -> {
                    graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.qr_unavailable"), cx, y, 0xFF5555)
                    y += 14
                }
                else -> {
                    graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.loading_qr"), cx, y, 0xAAAAAA)
                    y += 14
                }
            }
            graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.order_no", PointOrderNumbers.format(order.orderNo)), cx, y, 0xFFFFFF)
            y += 12
            graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.pay_amount", moneyText(order.payCents)).withStyle(ChatFormatting.GOLD), cx, y, 0xFFFFFF)
            y += 12
            // The overdue check uses only the local clock against expireAt; the line turns orange
            // once overdue.
            val overdue = isOverdue(order)
            val remain = if (overdue) Component.translatable("cobblemarket.points.recharge.remaining_overdue")
                         else Component.translatable("cobblemarket.points.recharge.remaining", countdownText(order.expireAt))
            graphics.drawCenteredString(font, remain, cx, y, if (overdue) 0xFFAA00 else 0xAAAAAA)
        } else {
            y = dy + DIALOG_CONTENT_TOP
            // 作废按理由显具体原因（红色），其余显「待确认」（金色）。
            val vk = voidKey(order, dialog = true)
            // The void text is red and every other non-pending status shows the waiting-confirm
            // text in gold, including granted orders.
            val head = vk ?: "cobblemarket.points.recharge.waiting_confirm"
            graphics.drawCenteredString(font, Component.translatable(head).withStyle(if (vk != null) ChatFormatting.RED else ChatFormatting.GOLD), cx, y, 0xFFFFFF)
            y += 16
            graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.order_no", PointOrderNumbers.format(order.orderNo)), cx, y, 0xFFFFFF)
            y += 12
            graphics.drawCenteredString(font, Component.translatable("cobblemarket.points.recharge.order_amount", moneyText(order.payCents)).withStyle(ChatFormatting.GOLD), cx, y, 0xFFFFFF)
        }
    }

    /**
     * Whole seconds left, clamped at 0. Minutes are not capped, e.g. 125000 ms gives "2:05" and
     * 3700 s gives "61:40".
     */
    private fun countdownText(expireAt: Long): String {
        val remain = ((expireAt - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
        return "%d:%02d".format(remain / 60, remain % 60)
    }

    /**
     * null for any status string that does not name a PointOrderStatus constant, so callers fall
     * into their else branches.
     */
    private fun statusOf(order: PointOrderInfo) = runCatching { PointOrderStatus.valueOf(order.status) }.getOrNull()
    // --- 素材坐标换算 ---

    private fun texPx(v: Int) = PointsMarketBackground.texPx(v, width, height)

    /**
     * The back button's top edge; the bottom divider and the toast position are measured from it.
     */
    private fun backButtonY(bg: PointsMarketBackground.Rect) = bg.y + bg.h - texPx(BACK_BOTTOM) - BACK_H

    /** 分隔线与面额卡片区的上下边界。 */
    private fun dividerTopY(bg: PointsMarketBackground.Rect) = bg.y + PointsMarketBackground.borderInset(width, height) + ROW_H + DIVIDER_GAP
    /**
     * The top divider sits below the entry-button row and the bottom one above the back button,
     * each DIVIDER_GAP away.
     */
    private fun dividerBottomY(bg: PointsMarketBackground.Rect) = backButtonY(bg) - DIVIDER_GAP
    private fun tierAreaTop(bg: PointsMarketBackground.Rect) = dividerTopY(bg) + TIERS_PADDING
    private fun tierAreaBottom(bg: PointsMarketBackground.Rect) = dividerBottomY(bg) - TIERS_PADDING

    // --- 面额卡片几何（卡片宽按 4 列均分；卡片 = 图标 + 按钮，固定高）---
    private fun tierCardW(bg: PointsMarketBackground.Rect): Int {
        // Four equal columns inside the border minus three gaps, e.g. bg.w 400 with inset 20 gives
        // (400 - 40 - 36) / 4 = 81, floored at 48.
        val inset = PointsMarketBackground.borderInset(width, height)
        val byWidth = (bg.w - 2 * inset - TIER_CARD_GAP * (TIER_COLS - 1)) / TIER_COLS
        return byWidth.coerceAtLeast(MIN_CARD_W)
    }
    /**
     * Integer math, e.g. 81 * 160 / 256 = 50.
     */
    private fun tierIconH(cardW: Int) = cardW * TIER_ICON_TEX_H / TIER_ICON_TEX_W
    /**
     * Continuing the example: card height 50 + 4 + 16 = 70 and row stride 82; the button is 40 px
     * wide.
     */
    private fun tierCardH(cardW: Int) = tierIconH(cardW) + TIER_ICON_V_GAP + TIER_BTN_H
    private fun tierBtnW(cardW: Int) = (cardW * TIER_BTN_W_RATIO).toInt()
    private fun tierRowStride(cardW: Int) = tierCardH(cardW) + TIER_CARD_GAP

    /** 卡片位置（左上角 x,y）：列由列步决定，行减去当前滚动像素。 */
    private fun tierCardPos(bg: PointsMarketBackground.Rect, index: Int, cardW: Int): Pair<Int, Int> {
        // Rows subtract the eased scrollPx, truncated to whole pixels, so cards move smoothly
        // between row targets.
        val inset = PointsMarketBackground.borderInset(width, height)
        val col = index % TIER_COLS; val row = index / TIER_COLS
        val x = bg.x + inset + col * tierColStride(bg, cardW)
        val y = tierAreaTop(bg) + (row * tierRowStride(cardW) - scrollPx).toInt()
        return x to y
    }

    /** 列步：按内容宽等分，列间隙不小于 [TIER_CARD_GAP]。 */
    private fun tierColStride(bg: PointsMarketBackground.Rect, cardW: Int): Int {
        // Spreads the first and last columns to the two inner borders when there is room, e.g.
        // avail 360 and cardW 81 give (360 - 81) / 3 = 93, equal to 81 + 12. When cardW is floored
        // at 48 on a narrow window, the minimum stride wins instead.
        val inset = PointsMarketBackground.borderInset(width, height)
        val avail = bg.w - 2 * inset
        val spread = (avail - cardW) / (TIER_COLS - 1)
        return maxOf(cardW + TIER_CARD_GAP, spread)
    }

    /** 趋近滚动目标（[SCROLL_EASE] 缓动）+ 重定位。 */
    private fun stepTierScroll() {
        // Once within 0.5 px it snaps to the target, so the loop ends and buttons stop being
        // repositioned every frame.
        if (scrollPx == scrollTargetPx) return
        val diff = scrollTargetPx - scrollPx
        // Each frame covers a quarter of the remaining distance, e.g. a gap of 82 becomes 61.5,
        // then 46.1.
        scrollPx = if (abs(diff) < 0.5f) scrollTargetPx else scrollPx + diff * SCROLL_EASE
        applyTierScroll()
    }

    /** 面额档位总行数 / 单屏可装行数 / 最大滚动行。 */
    private fun tierRows(): Int = (PointsShopCache.tiers.size + TIER_COLS - 1) / TIER_COLS
    /**
     * The trailing gap is added back because the last row needs none, e.g. avail 200 with stride
     * 82 gives 212 / 82 = 2 rows; at least 1. tierRows above rounds up, so 9 tiers make 3 rows.
     */
    private fun fittedTierRows(cardW: Int): Int {
        val bg = PointsMarketBackground.rect(width, height)
        val avail = tierAreaBottom(bg) - tierAreaTop(bg)
        return ((avail + TIER_CARD_GAP) / tierRowStride(cardW)).coerceAtLeast(1)
    }
    /**
     * Rows hidden below the fitted window, e.g. 5 rows with 2 fitting gives 3; 0 disables tier
     * scrolling.
     */
    private fun maxScrollRow(): Int {
        val cardW = tierCardW(PointsMarketBackground.rect(width, height))
        return (tierRows() - fittedTierRows(cardW)).coerceAtLeast(0)
    }
    /**
     * A row counts as visible when any part of its card overlaps the padded band, so partly
     * scrolled rows keep working buttons.
     */
    private fun isRowVisible(row: Int, cardW: Int): Boolean {
        val bg = PointsMarketBackground.rect(width, height)
        val yy = tierAreaTop(bg) + (row * tierRowStride(cardW) - scrollPx).toInt()
        return yy + tierCardH(cardW) > tierAreaTop(bg) && yy < tierAreaBottom(bg)
    }

    /**
     * Returning false keeps a singleplayer game running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false
}
