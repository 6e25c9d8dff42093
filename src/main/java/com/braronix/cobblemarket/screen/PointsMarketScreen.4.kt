package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.ItemClaimFlyAnimation
import com.braronix.cobblemarket.client.PointMarketCache
import com.braronix.cobblemarket.client.PointsShopCache
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.network.ClaimCustomShopPayload
import com.braronix.cobblemarket.network.RequestPointsShopPayload
import com.braronix.cobblemarket.network.RequestShopCardDiscountPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 积分商店主界面：
 * - 普通宝可梦 / 持有物 分页标签
 * - 代码兑换与充值入口集中在标题栏下方一行（输入框 + 兑换/充值）
 * - 自定义商店的搜索框与领取按钮
 *
 * [fixedKind] 不为 null 时隐藏 Tab。
 */
class PointsMarketScreen(
    private val shopId: String = PointsShopConstants.DEFAULT_SHOP_ID,
    private val customShopName: String = "",
    private val returnToAdmin: Boolean = false,
    private val fixedKind: String? = null
) : Screen(Component.literal("")), CustomCloseAnimationScreen {

    private var cardDiscountRequested = false
    private var codeField: EditBox? = null
    private var pendingCodeText = ""
    private var pokemonTabButton: NineSliceButton? = null
    private var itemTabButton: NineSliceButton? = null
    private var prevButton: NineSliceButton? = null
    private var nextButton: NineSliceButton? = null
    private var claimButton: NineSliceButton? = null
    private var openAnimStarted = false
    private var openAnimStart = 0L
    private var closeAnimStarted = false
    private var editSlot = -1
    private var buySlot = -1
    private var shopSearchField: EditBox? = null
    private var searchText = ""
    private var snapshotDialog = false
    private var optionListKind: String? = null
    private var editWidgetBase = 0
    private var shopInfoRequested = false
    private var buyEntryButton: NineSliceButton? = null
    private var recordButton: NineSliceButton? = null
    private var backButton: NineSliceButton? = null
    private var redeemButton: NineSliceButton? = null
    private var shopHistoryButton: NineSliceButton? = null

    override fun init() {
        super.init()
        PointMarketCache.viewingShopId = shopId
        // 首次进入时请求一次该店的卡片折扣。
        if (!cardDiscountRequested) {
            // These flags are fields, so they survive the repeated init calls that a resize
            // triggers on the same screen instance and each request goes out once per screen.
            cardDiscountRequested = true
            sendToServer(RequestShopCardDiscountPayload(shopId))
        }
        // Switching to a different shop drops the cached listing so entries from the previous shop
        // are never shown under this one.
        if (PointMarketCache.shopId != shopId) PointMarketCache.clear()
        // 自定义商店的开屏动画只在首次 init 时起算。
        if (isCustomShop() && !openAnimStarted) {
            openAnimStarted = true
            openAnimStart = System.currentTimeMillis()
        }
        val bg = bgRect()
        val s = borderInset()
        val cx = bg.x + bg.w / 2

        // 返回按钮（自定义商店在顶部右侧，其余在底部居中）
        backButton = NineSliceButton(
            if (isCustomShop()) bg.x + bg.w - s - 50 else cx - 25,
            if (isCustomShop()) redeemRowY(bg) else backButtonY(bg),
            50, 16, Component.literal(""),
            onClick = {
                if (!isCustomShop()) {
                    // 公共商店返回市场入口界面。
                    minecraft?.setScreen(MarketEntryScreen(true))
                } else {
                    // 自定义商店：返回管理面板或关闭；开启动画时先播放关闭动画。
                    val target: Screen? = if (returnToAdmin) CustomShopAdminScreen() else null
                    // If the close animation does not start, the screen switches straight away
                    // instead.
                    if (ClientConfig.marketAnimation && startCustomClose(target)) CloseAnimation.playCloseSound()
                    else minecraft?.setScreen(target)
                }
            },
            textureLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            texWidth = 48, texHeight = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back")
        )
        addRenderableWidget(backButton!!)
        // 领取按钮：居中于翻页行，点击后提交领取请求。
        if (isClaimShop()) {
            claimButton = NineSliceButton(
                cx - 40, pageRowY(bg), 80, 20, Component.literal(""),
                onClick = {
                    // 记录各物品图标当前坐标，供领取后的飞入背包动画使用。
                    ItemClaimFlyAnimation.setPending(shopId, claimIconOrigins())
                    sendToServer(ClaimCustomShopPayload(shopId))
                },
                textureLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/claim.png"),
                texWidth = 48, texHeight = 48, iconScale = 0.33333334f,
                tooltip = Component.translatable("cobblemarket.points.store.claim")
            )
            addRenderableWidget(claimButton!!)
        }

        // 非自定义商店首次进入时请求一次商店信息。
        if (!isCustomShop() && !shopInfoRequested) {
            sendToServer(RequestPointsShopPayload(openUi = true))
            shopInfoRequested = true
        }

        // 顶部一行：兑换码输入框、兑换按钮、标签页、记录与充值按钮。
        val y = redeemRowY(bg)
        val x0 = bg.x + s
        val chargeX = bg.x + bg.w - s - 44
        // 自定义商店无输入框/兑换/充值/记录，标签组直接居中。
        var tabStartX = 0
        if (isCustomShop()) {
            tabStartX = cx - (56 * 2 + 4) / 2
        } else {
            // Width the rest of the row needs: 52 for the redeem button and gap, 116 for the two
            // tabs, 52 for the record button, 44 for recharge, plus gaps. That adds up to 280.
            // With bg.w 400 and an inset of 8, 384 - 280 leaves a 104-wide field. The field is
            // capped at 120 and never narrower than 24.
            val rowNeed = 52 + (56 * 2 + 4) + 4 + 52 + 4 + 44 + 8
            val fieldW = minOf(120, bg.w - 2 * s - rowNeed).coerceAtLeast(24)
            codeField = EditBox(font, x0, y, fieldW, 16, Component.literal("")).apply {
                setMaxLength(48)
                // 窄输入框放不下完整提示时降级短句，保持整洁单行。
                setHint(
                    listOf("cobblemarket.points.market.code_hint", "cobblemarket.points.market.code_hint_short")
                        .asSequence()
                        .map { Component.translatable(it) }
                        .firstOrNull { font.width(it) <= fieldW - 8 }
                )
                // The responder is set before the value, so text restored from pendingCodeText
                // after a resize is written back through it and kept.
                setResponder { pendingCodeText = it }
                value = pendingCodeText
            }
            addWidget(codeField!!)
            addRenderableWidget(codeField!!)
            redeemButton = NineSliceButton(
                x0 + fieldW + 4, y, 48, 16,
                Component.translatable("cobblemarket.points.market.redeem_button"),
                onClick = { doRedeem() }
            )
            addRenderableWidget(redeemButton!!)
            // 积分充值入口：仅在有充值档位时显示。
            buyEntryButton = NineSliceButton(
                chargeX, y, 44, 16,
                Component.translatable("cobblemarket.points.recharge.entry", CurrencyService.pointsIcon()),
                onClick = { minecraft?.setScreen(PointsRechargeScreen()) }
            ).also { it.visible = PointsShopCache.tiers.isNotEmpty(); addRenderableWidget(it) }
            // 记录按钮位于充值按钮左侧。
            recordButton = NineSliceButton(
                chargeX - 4 - 52, y, 52, 16,
                Component.translatable("cobblemarket.points.market.record_entry"),
                onClick = { minecraft?.setScreen(PointsRecordScreen()) }
            ).also { addRenderableWidget(it) }
            layoutRecordButton()
            // 标签组尽量居中，夹在兑换按钮与记录按钮之间。
            val groupX = cx - (56 * 2 + 4) / 2
            val inStart = x0 + fieldW + 4 + 48 + 4
            val inEnd = chargeX - 4 - 52 - 4 - (56 * 2 + 4)
            // The centred tab group is clamped between the end of the redeem button and the start
            // of the record button. If that range is empty, the tabs start right after the redeem
            // button.
            tabStartX = if (inStart <= inEnd) groupX.coerceIn(inStart, inEnd) else inStart
        }

        // Tab（固定类型商店不显示）——与兑换/充值/记录同一行。
        if (fixedKind == null) {
            pokemonTabButton = NineSliceButton(
                tabStartX, y, 56, 16, Component.literal(""),
                onClick = { switchTab(0) }
            )
            itemTabButton = NineSliceButton(
                tabStartX + 56 + 4, y, 56, 16, Component.literal(""),
                onClick = { switchTab(1) }
            )
            addRenderableWidget(pokemonTabButton!!)
            addRenderableWidget(itemTabButton!!)
            updateTabButtons()
        }

        // 自定义普通商店的搜索框：位于标签组左侧，并为商店记录按钮留出位置。
        val showTabs = isCustomNormalShop()
        val shopHistoryLabel = if (canEditShop()) {
            Component.translatable(if (isClaimShop()) "cobblemarket.shop_history.claim_button" else "cobblemarket.shop_history.sale_button")
        } else null
        // The history button is sized to its label plus 12 of padding and is never narrower than
        // 76. A width of 0 means it is absent.
        val shopHistoryW = shopHistoryLabel?.let { (font.width(it) + 12).coerceAtLeast(76) } ?: 0
        val sabx = if (showTabs) {
            val avail = tabStartX - (bg.x + s) - 12 - (if (shopHistoryW > 0) shopHistoryW + 6 else 0)
            // The search field takes whatever space is left of the tabs, after a 12 gap and room
            // for the history button, and is kept between 56 and 120.
            avail.coerceIn(56, 120)
        } else 0
        if (showTabs) {
            shopSearchField = EditBox(font, bg.x + s, y, sabx, 16, Component.literal("")).apply {
                setMaxLength(32)
                setResponder { searchText = it }
                value = searchText
                // 窄搜索框放不下完整提示时降级短句。
                setHint(TextUtil.fieldHint(this, "cobblemarket.points.market.search_hint", "cobblemarket.points.market.search_hint_short"))
            }
            addWidget(shopSearchField!!)
            addRenderableWidget(shopSearchField!!)
        } else shopSearchField = null

        // 可编辑商店时显示商店记录按钮，紧贴搜索框右侧。
        if (shopHistoryLabel != null) {
            // The title is computed once here and passed to the history screen.
            val title = if (isCustomShop()) Component.literal(customShopName.ifEmpty { shopId })
            else Component.translatable("cobblemarket.points.market.title", CurrencyService.pointsTitleIcon())
            shopHistoryButton = NineSliceButton(
                bg.x + s + (if (sabx > 0) sabx + 6 else 0),
                if (isCustomShop()) y else backButtonY(bg), shopHistoryW, 16, shopHistoryLabel,
                onClick = {
                    minecraft?.setScreen(
                        HistoryScreen(
                            viewingShopShop = true, viewingShopId = shopId,
                            claimMode = isClaimShop(),
                            viewingShopTitle = title, underlying = this
                        )
                    )
                }
            ).also { addRenderableWidget(it) }
        } else shopHistoryButton = null

        // 翻页（高度与领取按钮一致，形成一整排）
        val pageY = pageRowY(bg)
        // Each page button is centred in its outer third. With bg.w 300 the third is 100, so prev
        // starts at bg.x + 50 - 40 = bg.x + 10.
        val pageThird = bg.w / 3
        prevButton = NineSliceButton(
            bg.x + pageThird / 2 - 40, pageY, 80, 20, Component.literal(""),
            onClick = { prevPage() },
            textureLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/previous.png"),
            texWidth = 48, texHeight = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.prev")
        )
        nextButton = NineSliceButton(
            bg.x + bg.w - pageThird / 2 - 40, pageY, 80, 20, Component.literal(""),
            onClick = { nextPage() },
            textureLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/next.png"),
            texWidth = 48, texHeight = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.next")
        )
        addRenderableWidget(prevButton!!)
        addRenderableWidget(nextButton!!)

        // resize / 重新打开 init：若编辑中则重建各控件实例并恢复可见性。
        if (editSlot >= 0) {
            // Main controls are hidden before the dialog widgets are rebuilt. editWidgetBase
            // records the child count first, so the dialog's widgets begin at that index.
            hideMainControls()
            editWidgetBase = children().size
            buildEditDialog()
        }
        if (buySlot >= 0) {
            hideMainControls()
            buildBuyDialog()
        }
        // The snapshot dialog and option list depend on the edit dialog, so they are rebuilt only
        // after it.
        if (editSlot >= 0 && snapshotDialog) {
            rebuildSnapshotDialog()
            updateEditControlsVisibility()
        }
        if (editSlot >= 0 && optionListKind != null) {
            buildOptionSearchField()
            rebuildOptionList()
        }
    }

    private fun redeemRowY(bg: BgRect): Int = bg.y + borderInset() + 3
    private fun backButtonY(bg: BgRect): Int = bg.y + bg.h - texPx(75) - 16
    /**
     * The 20-tall page and claim buttons start 2 above the 16-tall back button row, so both rows
     * share one vertical centre.
     */
    private fun pageRowY(bg: BgRect): Int = backButtonY(bg) - 2
    // 分割线：上方位于顶部按钮行之下，下方位于底部按钮行之上。
    private fun dividerTopY(bg: BgRect): Int = bg.y + borderInset() + 16 + 6
    private fun dividerBottomY(bg: BgRect): Int = backButtonY(bg) - 6

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // 打开/关闭动画播放期间吞掉点击，避免误触标签/翻页等控件。
        if (openAnimActive() || (isCustomShop() && closeAnimStarted)) return true
        // 编辑/购买弹窗打开时由弹窗处理点击。
        if (editSlot >= 0) return handleEditDialogClick(mouseX, mouseY, button)
        if (buySlot >= 0) return handleBuyDialogClick(mouseX, mouseY, button)
        // 输入框聚焦时点击其外部则取消焦点。
        val hadEditFocus = focused != null && (focused === codeField || focused === shopSearchField)
        val handled = super.mouseClicked(mouseX, mouseY, button)
        if (hadEditFocus && codeField?.isMouseOver(mouseX, mouseY) != true &&
            shopSearchField?.isMouseOver(mouseX, mouseY) != true
        ) {
            setFocused(null)
        }
        // 格子点击：左键有商品则购买（领取店仅管理员可编辑），空格由管理员编辑；右键由管理员编辑普通商店的商品。
        if (!handled && (button == 0 || button == 1)) {
            val layout = gridLayout(bgRect())
            val cell = cellAt(mouseX, mouseY, layout)
            if (cell >= 0) {
                val slot = slotOfCell(cell)
                // A cell that maps to no slot still consumes the click.
                if (slot < 0) return true
                val hasPrice = entryAt(slot) != null
                val admin = canEditShop()
                if (button == 0) {
                    when {
                        // On a claim shop, a left click on a priced cell does nothing for
                        // non-admins, but the click is still consumed.
                        hasPrice && isClaimShop() -> { if (admin) openEditDialog(slot); return true }
                        hasPrice -> { openBuyDialog(slot); return true }
                        admin -> { openEditDialog(slot); return true }
                    }
                } else if (admin) {
                    if (hasPrice && !isClaimShop()) { openEditDialog(slot); return true }
                }
            }
        }
        // Right clicks on empty cells, and left clicks by non-admins on empty cells, fall through
        // with the widget result.
        return handled
    }

}
