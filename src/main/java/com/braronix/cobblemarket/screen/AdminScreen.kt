/*
 * Builds the admin hub: a two-column, four-row grid of text buttons that open admin sub-screens, a
 * row of seven icon buttons below it, a finance header showing reserve pool and bad debt, and an
 * animated running sprite. init creates every widget and registers one lambda per gated button in
 * permRefreshers; refreshPermissionState reruns those lambdas to dim buttons from
 * ClientPermissionCache without rebuilding anything. onFinanceStats and onPointOrders only store
 * numbers, which render reads each frame. Turning the market off goes through a confirmation
 * dialog that hides the menu buttons, adds its own widgets and enforces a three-second wait.
 * Closing the dialog clears all widgets and reruns init, and resize reopens it.
 */
package com.braronix.cobblemarket.screen

import com.mojang.math.Axis
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.GuiColors
import com.braronix.cobblemarket.client.IdCardBackgroundTexture
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.POINTS_SYMBOL_TEXTURE
import com.braronix.cobblemarket.client.amountUnitWidth
import com.braronix.cobblemarket.client.currencyUnitWidth
import com.braronix.cobblemarket.client.drawAmountWithUnit
import com.braronix.cobblemarket.client.drawCurrencyUnit
import com.braronix.cobblemarket.client.formatPriceLong
import com.braronix.cobblemarket.client.formatPriceShortLong
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.network.FinanceStatsPayload
import com.braronix.cobblemarket.network.PointOrdersPayload
import com.braronix.cobblemarket.network.RequestFinanceStatsPayload
import com.braronix.cobblemarket.network.RequestPointOrdersPayload
import com.braronix.cobblemarket.network.SetMarketEnabledPayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.FormattedCharSequence

/**
 * Fields outlive repeated init calls from resize and from closing the dialog, so per-instance
 * flags such as statsLoaded and the cached stats keep their values across layouts.
 */
class AdminScreen : Screen(Component.translatable("cobblemarket.op.title")) {

    /**
     * Top y of the button grid, set in init; the title, stats rows, background, icon row and
     * divider are all placed relative to it.
     */
    private var btnStartY = 0
    /**
     * Height of the four grid rows, 4*20 + 3*6 = 98, recomputed on each init.
     */
    private var totalH = 0
    /** 资金池余额缓存，-1=待加载。 */
    private var reservePool: Long = -1L
    /** 坏账累计缓存，-1=待加载。 */
    private var badDebtTotal: Long = -1L
    /**
     * Ensures the finance stats request goes out once per screen instance rather than on every
     * init rerun.
     */
    private var statsLoaded: Boolean = false
    /** 菜单按钮：确认弹窗打开时统一隐藏。 */
    private val menuButtons: MutableList<AbstractWidget> = mutableListOf()
    /** 市场开关按钮。 */
    private var marketSwitchBtn: NineSliceButton? = null
    /** 待处理点券订单数。 */
    private var pendingOrderCount: Int = 0
    /**
     * Kept so render can resync this button's icon with the current ID card background every
     * frame.
     */
    private var overviewBtn: NineSliceButton? = null
    /**
     * While true, init hides the menu buttons, and render draws only the dialog text and countdown
     * instead of the normal header and sprite.
     */
    private var marketConfirmOpen: Boolean = false
    /**
     * Wall-clock time in ms when the dialog opened; both the confirm lockout and the countdown
     * label measure from it.
     */
    private var marketConfirmOpenedAt: Long = 0L
    /**
     * Non-null only while the dialog is open; closeMarketConfirmDialog resets both to null.
     */
    private var marketConfirmButton: NineSliceButton? = null
    private var marketCancelButton: NineSliceButton? = null

    /** 待处理订单数刷新：只统计未含已完成订单的响应。 */
    fun onPointOrders(payload: PointOrdersPayload) { if (!payload.includeFinished) pendingOrderCount = payload.orders.size }

    /** 统计响应包：资金池 + 坏账一次同步。 */
    fun onFinanceStats(payload: FinanceStatsPayload) {
        // Overwrites the -1 "not loaded" markers; a negative reservePool other than -1 is still
        // shown and turns the reserve line red.
        reservePool = payload.reservePool
        badDebtTotal = payload.badDebtTotal
    }

    /** 金额浮框：自画小框显示完整金额。 */
    private fun renderAmountTooltip(context: GuiGraphics, mx: Int, my: Int, amount: String) {
        // Box width is the amount-plus-unit width plus 4px padding on each side.
        val pad = 4
        val w = amountUnitWidth(font, amount, false) + pad * 2
        val h = 14
        // Keeps the box inside the screen: with width 400, w 60 and mx 350, mx+12 = 362 exceeds
        // 400-60-4 = 336, so tx becomes 336.
        val tx = minOf(mx + 12, width - w - 4)
        // Places the box 18px above the cursor, clamped to the top edge at 0.
        val ty = maxOf(my - h - 4, 0)
        context.pose().pushPose()
        // Moves the box to z 400 so it covers widgets drawn at lower depth; the push/pop pair
        // restores the pose for later drawing.
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, tx, ty, w, h, 1, 120)
        drawAmountWithUnit(context, font, amount, false, tx + pad, ty + 3, 0xFFD700)
        context.pose().popPose()
    }

    /** 创建菜单按钮并登记到菜单按钮列表。 */
    private fun addMenuButton(
        x: Int, y: Int, w: Int, h: Int, text: Component,
        action: Button.OnPress, iconLeft: ResourceLocation? = null,
        iconTexSize: Int = 24, iconDisplaySize: Int = 12,
        tooltip: Component? = null,
    ): TextureButton {
        // Every grid button and the back button pass through here, so the confirmation dialog can
        // hide them all by iterating menuButtons.
        return TextureButton(x, y, w, h, text, action, iconLeft, iconTexSize = iconTexSize, iconDisplaySize = iconDisplaySize, tooltip = tooltip)
            .also { addRenderableWidget(it); menuButtons.add(it) }
    }

    /** 权限灰度刷新项(init + refreshPermissionState 统一刷新)。 */
    private val permRefreshers = mutableListOf<() -> Unit>()

    /**
     * 创建带权限灰度的菜单按钮:
     * - 无权限:按钮灰度显示;
     * - 无权限点击:失败音效 + 提示,不打开页面。
     * tooltipKey:按钮提示文案(null=用 node.xxx.desc 通用)。
     */
    private fun addPermButton(
        x: Int, y: Int, w: Int, h: Int, text: Component,
        node: String, tooltipKey: String? = null, open: () -> Unit,
    ): TextureButton {
        // Permission is checked at click time; dimming is only visual, so a dimmed button still
        // runs and reports denial.
        val btn = addMenuButton(x, y, w, h, text, { openIfPermitted(node, open) })
        // Without an explicit key the tooltip comes from the node: "cobblemarket.admin.ban"
        // becomes "cobblemarket.perm.node.ban.desc"; a node without that prefix is used unchanged.
        val key = tooltipKey ?: ("cobblemarket.perm.node.${node.removePrefix("cobblemarket.admin.")}.desc")
        btn.tooltip = Tooltip.create(Component.translatable(key))
        // The lambda captures this button and is rerun by refreshPermissionState whenever dimming
        // must follow the cache.
        permRefreshers += { btn.dimmed = !ClientPermissionCache.has(node) }
        return btn
    }

    /** 有权限才执行,否则失败音效 + 提示。 */
    private fun openIfPermitted(node: String, open: () -> Unit) {
        // Gate shared by grid buttons and most icon buttons; the open action runs only when the
        // cached node is present.
        if (ClientPermissionCache.has(node)) open() else denyFeedback()
    }

    /** 无权限反馈:失败音效 + 动作栏红字提示(默认无权限文案)。 */
    private fun denyFeedback(key: String = "cobblemarket.perm.no_permission") {
        playFailSound()
        // Passing true shows the red text on the action bar rather than in chat; with no player
        // only the fail sound plays.
        minecraft?.player?.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true)
    }

    /** 仅服主可执行,否则提示 owner_only。 */
    private fun openIfOwner(open: () -> Unit) {
        // Owner-only actions check isServerOwner instead of a permission node, and report the
        // owner_only message on denial.
        if (ClientPermissionCache.isServerOwner) open() else denyFeedback("cobblemarket.perm.owner_only")
    }

    /** 按当前权限刷新所有按钮的灰度。 */
    fun refreshPermissionState() {
        // Runs only the lambdas registered by the latest init, because init clears the list before
        // rebuilding, so widgets from an older layout are never touched.
        permRefreshers.forEach { it() }
    }

    /**
     * Screen reruns init after resize and clearWidgets, so both lists are cleared first to avoid
     * duplicate entries pointing at dropped widgets.
     */
    override fun init() {
        super.init()
        menuButtons.clear()
        permRefreshers.clear()
        val centerX = width / 2
        // 两列居中：btnW=102, colGap=2(比通用 gap 窄,两列更紧凑), leftX, rightX
        val btnW = 102
        val btnH = 20
        val gap = 6
        val colGap = 2
        // Two 102px columns plus a 2px gap give 206px; with width 480, centerX 240 gives leftX 137
        // and rightX 241.
        val totalW = btnW * 2 + colGap
        val leftX = centerX - totalW / 2
        val rightX = leftX + btnW + colGap

        // 2列4行：按5行高度垂直居中后下移5px
        val rowCount = 4
        // 4*20 + 3*6 = 98.
        totalH = btnH * rowCount + gap * (rowCount - 1)
        // Centers a five-row block (5*20 + 4*6 = 124) and then shifts down 5px; with height 270,
        // startY = 135 - 62 + 5 = 78.
        val startY = (height / 2) - ((btnH * 5 + gap * 4) / 2) + 5
        btnStartY = startY

        // 首次打开时请求资金池与坏账统计
        if (!statsLoaded) {
            // The flag is set right after sending, so a later init rerun never sends the request
            // again even before the reply arrives.
            sendToServer(RequestFinanceStatsPayload())
            statsLoaded = true
        }

        // 第1行：宝可梦条目 · 物品条目
        val pokemonTitle = Component.translatable("cobblemarket.op.pokemon")
        // The Pokémon and item buttons share the admin.market node but take distinct panel
        // tooltips.
        addPermButton(leftX, startY, btnW, btnH, pokemonTitle, "cobblemarket.admin.market", "cobblemarket.perm.panel.pokemon") {
            minecraft?.setScreen(AdminPokemonScreen())
        }
        val itemTitle = Component.translatable("cobblemarket.op.item")
        addPermButton(rightX, startY, btnW, btnH, itemTitle, "cobblemarket.admin.market", "cobblemarket.perm.panel.item") {
            minecraft?.setScreen(AdminItemScreen())
        }

        // 第2行：封禁管理 · 全部历史
        val banTitle = Component.translatable("cobblemarket.ban.title")
        // No tooltip key is given here, so the text comes from the derived node.ban.desc key.
        addPermButton(leftX, startY + btnH + gap, btnW, btnH, banTitle, "cobblemarket.admin.ban") {
            minecraft?.setScreen(AdminBanScreen())
        }
        val historyTitle = Component.translatable("cobblemarket.entry.all_history")
        addPermButton(rightX, startY + btnH + gap, btnW, btnH, historyTitle, "cobblemarket.admin.history") {
            minecraft?.setScreen(HistoryScreen(isAdmin = true))
        }

        // 第3行：黑名单 · 价格限制
        val blacklistTitle = Component.translatable("cobblemarket.op.blacklist")
        addPermButton(leftX, startY + (btnH + gap) * 2, btnW, btnH, blacklistTitle, "cobblemarket.admin.blacklist") {
            minecraft?.setScreen(BlacklistScreen())
        }
        val priceLimitTitle = Component.translatable("cobblemarket.op.price_limit")
        addPermButton(rightX, startY + (btnH + gap) * 2, btnW, btnH, priceLimitTitle, "cobblemarket.admin.pricelimit") {
            minecraft?.setScreen(PriceLimitScreen())
        }

        // 第4行：拍卖条目 · 收购条目(管理模式)
        val auctionTitle = Component.translatable("cobblemarket.op.auction")
        addPermButton(leftX, startY + (btnH + gap) * 3, btnW, btnH, auctionTitle, "cobblemarket.admin.auction") {
            minecraft?.setScreen(AdminAuctionScreen())
        }
        val buyOrderTitle = Component.translatable("cobblemarket.op.buy_order")
        addPermButton(rightX, startY + (btnH + gap) * 3, btnW, btnH, buyOrderTitle, "cobblemarket.admin.buyorder") {
            minecraft?.setScreen(BuyOrderScreen(isAdminMode = true))
        }

        // ── 右上角返回按钮(44x16) ──
        val backY = btnStartY - 40
        // x = centerX + 103 - 44 aligns the back button's right edge with the divider's right end;
        // its 48px icon texture is shown at 12px.
        addMenuButton(
            centerX + DIVIDER_HALF - 44, backY, 44, 16,
            Component.literal(""),
            { minecraft?.setScreen(MarketEntryScreen(isAdmin = true)) },
            ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            48, 12, tooltip = Component.translatable("cobblemarket.gui.back")
        )

        // ── 图标按钮布局(icon-only,22x22,间距 8):
        //     权限 · 点券订单 · 点券码 · [居中: 市场开关] · 定制商店 · 总览 · 服务器配置 ──
        val iconSize = 22
        // bgBottom() is btnStartY + 131, so the icon row sits at btnStartY + 104; with btnStartY
        // 78 that is y 182, and the divider drawn in render at bgBottom() - 30 = btnStartY + 101
        // lies 3px above it.
        val iconY = bgBottom() - iconSize - 5
        // Half-width of 103 matches DIVIDER_HALF, so the rightmost icon ends flush with the
        // divider.
        val iconRowHalf = 103          // 图标行半宽,右侧按钮贴此边缘
        val iconGap = 8
        // One slot is 22 + 8 = 30px wide.
        val iconStep = iconSize + iconGap
        // Positions relative to centerX: permission -101, point orders -71, redeem codes -41,
        // market switch -11, custom shop +19, overview +51, server config +81, giving evenly
        // spaced 30px steps across 206px.
        val iconLeftX = centerX - iconSize / 2 - (iconStep * 3)   // 从居中格向左数 3 格
        // 市场开关(居中,关闭市场时需确认)
        val switchX = centerX - iconSize / 2
        // The click passes through the marketswitch node gate, and the initial icon reflects
        // MarketStateCache.enabled.
        val marketSwitch = NineSliceButton(
            switchX, iconY, iconSize, iconSize, Component.literal(""),
            { openIfPermitted("cobblemarket.admin.marketswitch") { toggleMarketEnabled() } },
            iconLeft = marketSwitchIcon(),
            iconTexW = 48, iconTexH = 48, iconScale = 0.375f, texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        // Stored so updateMarketSwitchIcon and its permission refresher can reach the button after
        // init.
        this.marketSwitchBtn = marketSwitch
        marketSwitch.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.entry.market_switch")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.need_node", Component.translatable("cobblemarket.perm.node.marketswitch")))
        )
        // addRenderableWidget returns its argument, so the same button is both on screen and in
        // menuButtons for hiding.
        menuButtons.add(addRenderableWidget(marketSwitch))
        // 定制商店(居中右一格)
        val shopX = centerX + iconSize / 2 + iconGap
        val shopBtn = NineSliceButton(
            shopX, iconY, iconSize, iconSize, Component.literal(""),
            { openIfPermitted("cobblemarket.admin.points.shop") { minecraft?.setScreen(CustomShopAdminScreen()) } },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/custom_shop.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.33333334f, texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        shopBtn.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.op.custom_shops")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.need_node", Component.translatable("cobblemarket.perm.node.points.shop", CurrencyService.pointsIcon())))
        )
        menuButtons.add(addRenderableWidget(shopBtn))
        // Icon buttons are built directly rather than through addPermButton, so each gated one
        // registers its own dimming lambda.
        permRefreshers += { shopBtn.dimmed = !ClientPermissionCache.has("cobblemarket.admin.points.shop") }
        // 玩家总览(服务器配置左侧,图标为身份证背景)
        val overviewX = centerX + iconRowHalf - iconSize - iconGap - iconSize
        // Scale 0.0109375 * 1280 = 14, equal to OVERVIEW_CARD_W; render later recomputes the scale
        // for whatever texture is current.
        val overviewBtn = NineSliceButton(
            overviewX, iconY, iconSize, iconSize, Component.literal(""),
            { openIfPermitted("cobblemarket.admin.overview") { minecraft?.setScreen(PlayerOverviewScreen()) } },
            iconLeft = IdCardBackgroundTexture.BUILTIN_TEX,
            iconTexW = 1280, iconTexH = 940, iconScale = 0.0109375f, insetT = 3, insetB = 2,
            texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        overviewBtn.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.perm.node.overview")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.node.overview.desc"))
        )
        menuButtons.add(addRenderableWidget(overviewBtn))
        this.overviewBtn = overviewBtn
        // Requests a fresh ID card background on each init; render adopts whatever
        // IdCardBackgroundTexture.get() returns on later frames.
        IdCardBackgroundTexture.requestRefresh()  // 刷新身份证背景贴图
        // 服务器配置(最右,仅服主)
        val svrCfgBtn = NineSliceButton(
            centerX + iconRowHalf - iconSize, iconY, iconSize, iconSize, Component.literal(""),
            { openIfOwner { minecraft?.setScreen(ServerConfigScreen()) } },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/server_config_icon.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.375f, texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        // The server config and permission buttons use the owner-only hint instead of a node
        // requirement, matching their openIfOwner gate.
        svrCfgBtn.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.op.server_config")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.owner_only_hint"))
        )
        menuButtons.add(addRenderableWidget(svrCfgBtn))
        // 权限(最左,仅服主)
        val permissionBtn = NineSliceButton(
            iconLeftX, iconY, iconSize, iconSize, Component.literal(""),
            { openIfOwner { minecraft?.setScreen(PermissionScreen()) } },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/permission.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.375f, texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        permissionBtn.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.op.permission")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.owner_only_hint"))
        )
        menuButtons.add(addRenderableWidget(permissionBtn))
        // 点券订单
        val pointOrdersBtn = NineSliceButton(
            iconLeftX + iconStep, iconY, iconSize, iconSize, Component.literal(""),
            { openIfPermitted("cobblemarket.admin.points.order") { minecraft?.setScreen(AdminPointOrdersScreen()) } },
            iconLeft = POINT_ORDERS_ICON,
            iconTexW = 48, iconTexH = 48, iconScale = 0.375f, texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        pointOrdersBtn.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.op.point_orders")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.need_node", Component.translatable("cobblemarket.perm.node.points.order", CurrencyService.pointsIcon())))
        )
        // Besides joining the menu list, this button is stored in orderEntryBtn just below so
        // render can draw the pending badge at its corner.
        menuButtons.add(addRenderableWidget(pointOrdersBtn))
        // 订单按钮同时作为待处理提醒的挂载点
        this.orderEntryBtn = pointOrdersBtn
        // Right after this, a pending-only order request is sent on every init, unlike the
        // one-time stats request; since includeFinished is false, its reply passes onPointOrders'
        // filter and updates the badge count.
        permRefreshers += { pointOrdersBtn.dimmed = !ClientPermissionCache.has("cobblemarket.admin.points.order") }
        // 进页请求一次未完成的点券订单,用于待处理提醒
        sendToServer(RequestPointOrdersPayload(includeFinished = false, query = ""))
        // 点券码
        val pointCodesBtn = NineSliceButton(
            iconLeftX + iconStep * 2, iconY, iconSize, iconSize, Component.literal(""),
            { openIfPermitted("cobblemarket.admin.points.code") { minecraft?.setScreen(PointsCodeScreen()) } },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/redeem_code_icon.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.375f, texture = BUTTON_TEXTURE_S, iconGapDp = 80
        )
        pointCodesBtn.tooltip = Tooltip.create(
            Component.translatable("cobblemarket.op.redeem_codes")
                .append(Component.literal("\n"))
                .append(Component.translatable("cobblemarket.perm.need_node", Component.translatable("cobblemarket.perm.node.points.code", CurrencyService.pointsIcon())))
        )
        menuButtons.add(addRenderableWidget(pointCodesBtn))
        permRefreshers += { pointCodesBtn.dimmed = !ClientPermissionCache.has("cobblemarket.admin.points.code") }

        // 其余图标按钮的灰度刷新项,init 末尾先刷一次
        permRefreshers += { marketSwitchBtn?.dimmed = !ClientPermissionCache.has("cobblemarket.admin.marketswitch") }
        // The two owner-only buttons dim by owner status, not by a node.
        permRefreshers += { svrCfgBtn.dimmed = !ClientPermissionCache.isServerOwner }
        permRefreshers += { permissionBtn.dimmed = !ClientPermissionCache.isServerOwner }
        permRefreshers += { overviewBtn.dimmed = !ClientPermissionCache.has("cobblemarket.admin.overview") }
        // Applied once at the end of init so the first frame already shows the right dimming.
        refreshPermissionState()

        // Keeps the menu hidden if init runs while the flag is still set, as happens inside resize
        // before the dialog is rebuilt.
        if (marketConfirmOpen) {
            menuButtons.forEach { it.visible = false }
        }

    }

    /** 背景框底部y(分隔线与图标行定位用)。 */
    private fun bgBottom() = btnStartY + 131

    /** 尺寸变化会重建控件：确认弹窗开着时重新打开。 */
    override fun resize(client: Minecraft, width: Int, height: Int) {
        // Rebuilding widgets on resize discards the dialog's buttons and background renderable, so
        // the flag is saved first and the dialog is built again at the new size; reopening also
        // restarts the three-second wait.
        val wasMarketConfirmOpen = marketConfirmOpen
        super.resize(client, width, height)
        if (wasMarketConfirmOpen) {
            marketConfirmOpen = false
            openMarketConfirmDialog()
        }
    }

    /** 市场开关图标(开/关双态,跟随 MarketStateCache.enabled)。 */
    private fun marketSwitchIcon(): ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket",
        if (MarketStateCache.enabled) "textures/gui/button/emergency_button_on.png" else "textures/gui/button/emergency_button_off.png")

    /** 市场开关状态变更后刷新图标(开↔关双态)。 */
    fun updateMarketSwitchIcon() {
        // Changes only the icon field, so no widget rebuild is needed.
        marketSwitchBtn?.iconLeft = marketSwitchIcon()
    }

    /** The overview button shows the ID card background the server sent (else the built-in one), [cardW] wide. */
    private fun syncIdCardIcon(btn: NineSliceButton, cardW: Int) {
        // Uses the server-sent background when present, otherwise the built-in texture and its
        // dimensions.
        val bg = IdCardBackgroundTexture.get()
        btn.iconLeft = bg?.id ?: IdCardBackgroundTexture.BUILTIN_TEX
        btn.iconTexW = bg?.width ?: IdCardBackgroundTexture.BUILTIN_WIDTH
        btn.iconTexH = bg?.height ?: IdCardBackgroundTexture.BUILTIN_HEIGHT
        // Scale maps the texture width to cardW pixels: the built-in 1280-wide texture gives
        // 14/1280 = 0.0109375, and a 640-wide one would give 0.021875.
        btn.iconScale = cardW.toFloat() / btn.iconTexW
    }

    private fun toggleMarketEnabled() {
        // Disabling needs confirmation; enabling is sent at once.
        if (MarketStateCache.enabled) {
            openMarketConfirmDialog()
        } else {
            sendMarketEnabled(true)
        }
    }

    private fun sendMarketEnabled(target: Boolean) {
        // Sets the cache before any server reply, so the icon flips immediately.
        MarketStateCache.enabled = target
        sendToServer(SetMarketEnabledPayload(enabled = target))
        updateMarketSwitchIcon()
    }

    private fun openMarketConfirmDialog() {
        // The flag is set before widgets are added, so an init rerun during the dialog keeps the
        // menu hidden.
        marketConfirmOpen = true
        marketConfirmOpenedAt = System.currentTimeMillis()
        menuButtons.forEach { it.visible = false }
        // Renderables draw in the order added, so this background covers the earlier menu widgets
        // and the confirm and cancel buttons added next draw over it.
        addRenderableOnly(Renderable { context, _, _, _ ->
            renderMarketConfirmBackground(context)
        })
        val centerX = width / 2
        // Same top as the 150px-tall dialog centered vertically in renderMarketConfirmBackground.
        val dialogY = height / 2 - 75
        // Two 80px buttons with a 10px gap centered on the screen, placed 116px below the dialog
        // top.
        marketConfirmButton = NineSliceButton(
            centerX - 85, dialogY + 116, 80, 20,
            Component.translatable("cobblemarket.market.confirm_yes"),
            { confirmMarketClose() },
        ).also { addRenderableWidget(it) }
        marketCancelButton = NineSliceButton(
            centerX + 5, dialogY + 116, 80, 20,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeMarketConfirmDialog() },
        ).also { addRenderableWidget(it) }
    }

    /**
     * The flag is cleared before init so the rebuilt menu stays visible; clearWidgets also drops
     * the dialog renderable and its buttons.
     */
    private fun closeMarketConfirmDialog() {
        marketConfirmOpen = false
        marketConfirmButton = null
        marketCancelButton = null
        clearWidgets()
        init()
    }

    private fun confirmMarketClose() {
        // Clicks within 3000 ms of opening only play the fail sound and leave the dialog open.
        if (System.currentTimeMillis() - marketConfirmOpenedAt < 3_000L) {
            playFailSound()
            return
        }
        // Sends the disable first, then closes the dialog and rebuilds the menu.
        sendMarketEnabled(false)
        closeMarketConfirmDialog()
    }

    private fun renderMarketConfirmBackground(context: GuiGraphics) {
        val centerX = width / 2
        val dialogW = 280
        val dialogH = 150
        val dialogX = centerX - dialogW / 2
        val dialogY = height / 2 - dialogH / 2
        // Dims the whole screen, then draws the 280x150 panel and the gold title 14px below its
        // top.
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.market.confirm_title").withStyle(ChatFormatting.GOLD),
            centerX, dialogY + 14, 0xFFFFFF,
        )
    }

    private fun renderMarketConfirmText(context: GuiGraphics) {
        val centerX = width / 2
        val dialogX = centerX - 140
        val dialogY = height / 2 - 75
        // Six lines, each a red warning segment followed by a white text segment, keyed by line
        // number 1 to 6.
        val lines = (1..6).map { i ->
            listOf(
                "cobblemarket.market.confirm_l${i}_warn" to 0xFF5555,
                "cobblemarket.market.confirm_l${i}_text" to 0xFFFFFF,
            )
        }
        // The first line starts 32px below the dialog top.
        var ty = dialogY + 32
        lines.forEachIndexed { li, line ->
            // 粗体行转为带样式的绘制文本
            fun display(bold: Boolean, text: String): FormattedCharSequence =
                if (bold) Component.literal(text).withStyle(ChatFormatting.BOLD).visualOrderText
                else Component.literal(text).visualOrderText

            val segs = line.mapNotNull { (key, color) ->
                val text = Component.translatable(key).string
                // Segments whose translation is empty are dropped, and a line left with no
                // segments is skipped without advancing ty.
                if (text.isEmpty()) null else text to color
            }
            if (segs.isEmpty()) return@forEachIndexed
            // Indices 4 and 5 are the l5 and l6 lines, drawn bold.
            val bold = li == 4 || li == 5
            val ordered = segs.map { (text, color) ->
                display(bold, text) to color
            }
            // Bold text is measured after styling, so centering accounts for the wider glyphs.
            val lineWidth = ordered.sumOf { font.width(it.first) }
            // Centers the line within a 240px band starting 20px inside the dialog; a 200px line
            // starts at dialogX + 40.
            var tx = dialogX + 20 + (240 - lineWidth) / 2
            ordered.forEach { (text, color) ->
                context.drawString(font, text, tx, ty, color)
                // Segments are drawn back to back, each starting where the previous one ended.
                tx += font.width(text)
            }
            // Fixed 9px line step, so the sixth line sits at dialogY + 77 when none are skipped.
            ty += 9
        }
    }

    private fun updateMarketConfirmButtons() {
        // Whole seconds remaining by integer division: 0-999 ms elapsed gives 3, 1000-1999 gives
        // 2, 2000-2999 gives 1, and 3000 or more gives 0 or less, matching the 3000 ms check in
        // confirmMarketClose.
        val cooldownLeft = 3 - ((System.currentTimeMillis() - marketConfirmOpenedAt) / 1_000L)
        val canConfirm = cooldownLeft <= 0L
        // The confirm button is dimmed and shows the countdown until the wait ends.
        marketConfirmButton?.dimmed = !canConfirm
        marketConfirmButton?.message = if (canConfirm) {
            Component.translatable("cobblemarket.market.confirm_yes")
        } else {
            Component.translatable("cobblemarket.market.confirm_yes_countdown", cooldownLeft)
        }
    }

    /**
     * Draws only the textured panel and does not call super, so the default screen background is
     * not drawn.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val modId = "cobblemarket"
        val bg = ResourceLocation.fromNamespaceAndPath(modId, "textures/gui/background/market_entry_background.png")
        val bgW = 256
        val bgH = 213
        val bgX = width / 2 - bgW / 2
        val bgY = btnStartY - 29
        // The panel top is btnStartY - 29 + 160 - 213 + 20 = btnStartY - 62; with btnStartY 78
        // that is y 16.
        context.blit(bg, bgX, bgY + 160 - 213 + 20, 0f, 0f, bgW, bgH, bgW, bgH)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // 总览按钮同步身份证图标
        overviewBtn?.let { syncIdCardIcon(it, OVERVIEW_CARD_W) }
        super.render(context, mouseX, mouseY, delta)

        // During the dialog, its text and countdown are drawn after the widgets, and the title,
        // badge, stats and sprite are skipped.
        if (marketConfirmOpen) {
            renderMarketConfirmText(context)
            updateMarketConfirmButtons()
            return
        }

        // 标题
        val title = Component.translatable("cobblemarket.op.title")
        // Title sits 33px above the grid.
        context.drawCenteredString(
            font,
            title.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            width / 2, btnStartY - 33, 0xFFFFFF
        )

        // 有待处理订单时,在订单按钮右上角画 8x8 点券符号
        if (pendingOrderCount > 0) orderEntryBtn?.let { btn ->
            context.pose().pushPose()
            // Anchors the badge near the button's top-right corner, 6px in from the right edge and
            // 2px above it.
            context.pose().translate(btn.x + btn.width - 6.0, btn.y - 2.0, 0.0)
            // Scaling by 1/6 shrinks the 48px symbol texture to 8px.
            context.pose().scale(1f / 6f, 1f / 6f, 1f)
            context.blit(POINTS_SYMBOL, 0, 0, 0f, 0f, 48, 48, 48, 48)
            context.pose().popPose()
        }

        // 未配置服主时显示红字提示
        if (ClientPermissionCache.isOwnerListEmpty) {
            // Placed 22px below the panel bottom but capped at height - 11 so it stays on screen.
            context.drawCenteredString(font,
                Component.translatable("cobblemarket.perm.no_owner_hint").string,
                width / 2, (bgBottom() + 22).coerceAtMost(height - 11), 0xFF5555)
        }
        // 分隔线；资金池/坏账行：资金池为负时转红预警
        context.fill(width / 2 - 103, bgBottom() - 30, width / 2 + 103, bgBottom() - 29, GuiColors.DIVIDER)
        // The block runs once either stat has arrived; each line is then checked on its own
        // against the -1 marker.
        if (reservePool >= 0L || badDebtTotal >= 0L) {
            // Only a negative reserve pool turns its amount and unit red; bad debt always stays
            // gold.
            val alert = reservePool < 0
            // 分行:上=资金池 下=坏账
            val rpY = btnStartY - 20
            val bdY = btnStartY - 10
            if (reservePool != -1L) {
                // The third argument is blank because the currency unit is drawn separately right
                // after the text.
                val rpLine = Component.translatable("cobblemarket.op.reserve_line", Component.literal(formatPriceShortLong(reservePool)).withStyle(if (alert) ChatFormatting.RED else ChatFormatting.GOLD), Component.literal(""))
                // Width includes the unit so text and unit together are centered.
                val rpW = font.width(rpLine) + currencyUnitWidth(font, false)
                val rpX = width / 2 - rpW / 2
                context.drawString(font, rpLine, rpX, rpY, 0xFFFFFF)
                drawCurrencyUnit(context, font, false, rpX + font.width(rpLine), rpY, if (alert) 0xFF5555 else 0xFFAA00)
                // Hover hit-test over the 9px-tall centered line; the tooltip shows the full
                // amount because the line uses the short format.
                if (rpY <= mouseY && mouseY <= rpY + 9 && kotlin.math.abs(mouseX - width / 2) <= rpW / 2)
                    renderAmountTooltip(context, mouseX, mouseY, formatPriceLong(reservePool))
            }
            if (badDebtTotal != -1L) {
                // Same layout as the reserve line, always in gold.
                val bdLine = Component.translatable("cobblemarket.op.bad_debt_line", Component.literal(formatPriceShortLong(badDebtTotal)).withStyle(ChatFormatting.GOLD), Component.literal(""))
                val bdW = font.width(bdLine) + currencyUnitWidth(font, false)
                val bdX = width / 2 - bdW / 2
                context.drawString(font, bdLine, bdX, bdY, 0xFFFFFF)
                drawCurrencyUnit(context, font, false, bdX + font.width(bdLine), bdY, 0xFFAA00)
                // Same hover test as the reserve line, using this line's width.
                if (bdY <= mouseY && mouseY <= bdY + 9 && kotlin.math.abs(mouseX - width / 2) <= bdW / 2)
                    renderAmountTooltip(context, mouseX, mouseY, formatPriceLong(badDebtTotal))
            }
        }

        // 跑动皮卡丘：4 帧循环,每帧 100ms
        val frame = ((System.currentTimeMillis() / 100L) % 4).toInt()
        // Frame index is (ms / 100) % 4, stepping through four textures every 100 ms.
        val pikachuTex = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/pikachu/pikachu_move_${frame}.png"
        )
        // The config flag chooses between circling the panel and a one-way run above it.
        if (ClientConfig.pikachuRunLoop) {
            // 环绕背景框一圈 8s：四条边 + 四段圆角弧
            val trkL = (width / 2 - 128).toFloat()
            // Track top equals the panel top: height/2 - 119 is btnStartY - 62 when btnStartY is
            // height/2 - 57, and the 256x213 track matches the panel size.
            val trkT = (height / 2 - 119).toFloat()
            val W = 256f; val H = 213f; val R = 29f; val K = 22f      // R=圆角半径, K=脚下离框距离
            // Each corner arc has radius R + K = 51, so its quarter length is about 80.1.
            val arc = (Math.PI / 2 * (R + K)).toFloat()
            val vW = W - 2 * R; val vH = H - 2 * R            // 198,155
            // Perimeter is 2*198 + 2*155 + 4*80.1, about 1026.4 px.
            val total = 2 * vW + 2 * vH + 4 * arc
            // Converts time into distance along the loop; at 2000 ms into the 8000 ms cycle, p is
            // about 256.6.
            val p = (System.currentTimeMillis() % PIKA_LOOP_MS) * total / PIKA_LOOP_MS
            var cx: Float; var cy: Float; var rot: Float
            // Boundaries are about 198, 278.1, 433.1, 513.2, 711.2, 791.4 and 946.4, so p = 256.6
            // falls on the top-right arc.
            val b1 = vW; val b2 = b1 + arc; val b3 = b2 + vH; val b4 = b3 + arc
            val b5 = b4 + vW; val b6 = b5 + arc; val b7 = b6 + vH
            // Top edge, moving right at K above the panel with no rotation.
            if (p < b1) {
                cx = trkL + R + p; cy = trkT - K; rot = 0f
            } else if (p < b2) {
                // Top-right arc: t runs from -π/2 to 0 around the corner center, and rot = 90 +
                // degrees(t) turns the sprite from 0 to 90.
                val t = -(Math.PI / 2).toFloat() + (p - b1) / (R + K)
                cx = trkL + W - R + (R + K) * kotlin.math.cos(t); cy = trkT + R + (R + K) * kotlin.math.sin(t)
                rot = 90f + t * 180f / Math.PI.toFloat()
            } else if (p < b3) {
                // Right edge, moving down at K outside the panel, rotated 90.
                cx = trkL + W + K; cy = trkT + R + (p - b2); rot = 90f
            } else if (p < b4) {
                // Bottom-right arc: t goes from 0 to π/2 and rot from 90 to 180.
                val t = (p - b3) / (R + K)
                cx = trkL + W - R + (R + K) * kotlin.math.cos(t); cy = trkT + H - R + (R + K) * kotlin.math.sin(t)
                rot = 90f + t * 180f / Math.PI.toFloat()
            } else if (p < b5) {
                // Bottom edge, moving left, upside down at 180.
                cx = trkL + W - R - (p - b4); cy = trkT + H + K; rot = 180f
            } else if (p < b6) {
                // Bottom-left arc: t goes from π/2 to π and rot from 180 to 270.
                val t = (Math.PI / 2).toFloat() + (p - b5) / (R + K)
                cx = trkL + R + (R + K) * kotlin.math.cos(t); cy = trkT + H - R + (R + K) * kotlin.math.sin(t)
                rot = 90f + t * 180f / Math.PI.toFloat()
            } else if (p < b7) {
                // Left edge, moving up, rotated 270.
                cx = trkL - K; cy = trkT + H - R - (p - b6); rot = 270f
            } else {
                // Top-left arc: t goes from π to 3π/2 and rot from 270 back to a full turn.
                val t = Math.PI.toFloat() + (p - b7) / (R + K)
                cx = trkL + R + (R + K) * kotlin.math.cos(t); cy = trkT + R + (R + K) * kotlin.math.sin(t)
                rot = 90f + t * 180f / Math.PI.toFloat()
            }
            context.pose().pushPose()
            // Translates to the track point and rotates about the z axis; drawing at -24 centers
            // the 48px sprite on that point.
            context.pose().translate(cx.toDouble(), cy.toDouble(), 0.0)
            context.pose().mulPose(Axis.ZP.rotationDegrees(rot))
            context.blit(pikachuTex, -24, -24, 0f, 0f, 48, 48, 48, 48)
            context.pose().popPose()
        } else {
            // 沿背景框上方从左向右跑,3s 一趟
            val pikaW = 48
            val pikaH = 48
            // Track runs from centerX - 120 to centerX + 72, so trackW is 192.
            val trackLeft = width / 2 - 128 + 8
            val trackRight = width / 2 + 128 - pikaW - 8
            val trackW = trackRight - trackLeft
            val prog = System.currentTimeMillis() % PIKA_CYCLE_MS
            // Integer progress in px: 1500 ms into the 3000 ms cycle gives 1500 * 192 / 3000 = 96.
            val f = (prog * trackW) / PIKA_CYCLE_MS
            val px = trackLeft + f.toInt()
            // Fixed height above the panel, which is 46px above the panel top at height/2 - 119.
            val py = height / 2 - 165

            context.blit(pikachuTex, px, py, 0f, 0f, pikaW, pikaH, pikaW, pikaH)
        }
    }

    // 打开时不暂停游戏
    override fun isPauseScreen(): Boolean = false

    /**
     * Timing and size constants for the sprite, icons and layout.
     */
    companion object {
        /** 单向跑动一趟的周期。 */
        private const val PIKA_CYCLE_MS = 3000L
        /** 帧间隔(4帧循环,每帧多久)。 */
        private const val PIKA_FRAME_MS = 100L
        /** 环绕模式跑一圈的周期。 */
        private const val PIKA_LOOP_MS = 8000L
        /** 居中分隔线半宽(屏幕正中向两侧各 DIVIDER_HALF)。 */
        private const val DIVIDER_HALF = 103
        /** 点券订单按钮图标。 */
        val POINT_ORDERS_ICON = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/icon/point_orders_icon.png",
        )
        /** 点券符号贴图(待处理订单提醒用)。 */
        val POINTS_SYMBOL: ResourceLocation = POINTS_SYMBOL_TEXTURE
        /**
         * Display width in px of the ID card icon on the overview button; syncIdCardIcon derives
         * the icon scale from it.
         */
        private const val OVERVIEW_CARD_W = 14
        private const val OVERVIEW_LAYER_STEP = 2
    }

    /** 点券订单入口按钮,兼作待处理提醒的挂载点。 */
    private var orderEntryBtn: NineSliceButton? = null
}
