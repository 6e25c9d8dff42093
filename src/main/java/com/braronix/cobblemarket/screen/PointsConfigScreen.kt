package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.client.POINTS_ICON_TEXTURE
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PointsConfigPayload
import com.braronix.cobblemarket.network.PointsTierConfig
import com.braronix.cobblemarket.network.RequestPointsConfigPayload
import com.braronix.cobblemarket.network.SavePointsConfigPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.roundToInt

/**
 * OP-facing points config screen: a scrollable list of config rows (points system,
 * points market, RP as quest currency, fees, shop, pay QR path, default icon, order
 * timeout, currency label, rewards), followed by one row per shop tier and an add
 * button. The tier form, the fee settings and the enable confirmations open as a
 * centred popup.
 *
 * Reads come from [PointsConfigPayload]; saves go out as [SavePointsConfigPayload].
 */
class PointsConfigScreen :
    Screen(Component.translatable("cobblemarket.points.config.title", CurrencyService.pointsTitleIcon())) {

    private var pointsEnabled = false
    private var pointsMarketEnabled = false
    private var rpAsQuestCurrency = false
    private var pointsRewardsEnabled = false
    private var mainShopEnabled = true
    private var pointsPokemonFee = 0.0
    private var pointsItemFee = 0.0
    private var pointsAuctionFee = 0.0
    private var pointsBuyOrderFee = 0.0
    private var shopEnabled = false
    private var payQr = ""
    private var defaultIcon = ""
    private var timeoutMinutes = 15L
    private var currencyLabel = ""
    private val tiers = mutableListOf<PointsTierConfig>()
    private var loaded = false

    private val toggleButtons = mutableMapOf<String, NineSliceButton>()
    private var qrField: EditBox? = null
    private var defaultIconField: EditBox? = null
    private var timeoutField: EditBox? = null
    private var currencyField: EditBox? = null
    /** Per-tier edit + delete buttons, one pair per tier row; hidden when the row is
     *  scrolled out of the viewport or a dialog is open. */
    private val tierEditButtons = mutableListOf<NineSliceButton>()
    private val tierDeleteButtons = mutableListOf<NineSliceButton>()
    private var addTierButton: NineSliceButton? = null
    private var saveButton: NineSliceButton? = null
    /** Leave without saving — returns to the Server Config screen. */
    private var cancelButton: NineSliceButton? = null
    /** Title-bar back button, returns to the Server Config screen. */
    private var backButton: NineSliceButton? = null
    /** Title-bar info icon: no click action, shows the paths hint as tooltip. */
    private var infoButton: NineSliceButton? = null

    private var editingIndex = -1
    private var editing = false
    private var savedToastUntil = 0L
    private var editError: String? = null
    private var saveResultOk = true
    /** Set when save is pressed before the server config arrived; the toast then
     *  says so instead of sending placeholder values. */
    private var saveBlocked = false
    /** Top content row at the current scroll position. Rows below [FIXED_ROWS] are
     *  the fixed settings, then one row per shop tier. */
    private var scrollRow = 0

    private var editNameField: EditBox? = null
    private var editPriceField: EditBox? = null
    private var editPointsField: EditBox? = null
    private var editQrField: EditBox? = null
    private var editIconField: EditBox? = null
    private val editButtons = mutableListOf<NineSliceButton>()
    private val pendingText = HashMap<String, String>()
    /** True while [fillField] loads a field — its EditBox responder must not write
     *  the loaded value back to [pendingText]. */
    private var programmaticText = false
    private var configRequested = false

    /** Size of the points icon texture drawn on the default-icon row. */
    private val BUILTIN_ICON_TEX_W = 256
    private val BUILTIN_ICON_TEX_H = 160
    /** Drawn icon height; width keeps the texture aspect. */
    private val BUILTIN_ICON_H = 16
    /** Gap between the parentheses and the icon. */
    private val BUILTIN_ICON_PAREN_GAP = 2
    /** Height of a tier row; the fixed settings use [ROW_H] rows. */
    private val TIER_ROW_H = 18
    private val TIER_BTN_H = 14
    /** Size of the centred popup (tier form, fee dialog, confirmations). */
    private val EDIT_W = 220 // popup width
    private val EDIT_H = 182 // popup height
    private fun anyFee() = pointsPokemonFee > 0 || pointsItemFee > 0 || pointsAuctionFee > 0 || pointsBuyOrderFee > 0
    /** Offsets from the right-column anchor and widths of the per-tier edit / delete buttons. */
    private val TIER_EDIT_DX = -60
    private val TIER_EDIT_W = 32
    private val TIER_DELETE_DX = -24
    private val TIER_DELETE_W = 46
    /** Delay before the confirm button of an enable confirmation accepts a click. */
    private val GRANT_CONFIRM_COOLDOWN_MS = 5_000L

    /** Height of a fixed settings row. */
    private val ROW_H = 20
    /** Content-row indices for the fixed settings (one row each, in this order). */
    private val ROW_POINTS = 0
    private val ROW_POINTS_MARKET = 1
    private val ROW_RP_QUEST = 2
    private val ROW_FEE = 3
    private val ROW_SHOP = 4
    private val ROW_QR = 5
    private val ROW_ICON = 6
    private val ROW_TIMEOUT = 7
    private val ROW_CURRENCY = 8
    private val ROW_REWARDS = 9
    private val FIXED_ROWS = 10

    /** Rows whose label takes the points icon as an argument. */
    private val ICON_LABEL_ROWS = setOf(0, 1, 2, 3, 9)
    /** Empty band (px) between the fixed rows and the tier list. */
    private val TIER_SECTION_H = 2
    /** Footer space below the content: save/cancel band, gaps and the add-tier button. */
    private val BOTTOM_BUTTON_BOTTOM = 24
    private val TIER_ADD_H = 16
    private val BOTTOM_GAP = 4
    /** Whether the fee dialog is open, and its four fee % fields. */
    private var feeDialog = false
    private var feeCfgButton: NineSliceButton? = null
    private val feeFields = mutableListOf<EditBox>()
    /** Reset and save/cancel buttons inside the fee dialog. */
    private val feeDialogButtons = mutableListOf<NineSliceButton>()
    private val DIALOG_H = 388
    /** Open enable confirmation: "market", "grant", "rewards", or "" (closed). */
    private var confirmKind = ""
    /** Wall-clock ms at which the confirm button accepts a click — set when the popup opens. */
    private var confirmReadyAt = 0L
    /** Confirm and cancel buttons of the confirmation popup; the first is the confirm. */
    private val confirmDialogButtons = mutableListOf<NineSliceButton>()

    /** Main popup geometry: 300px wide, at most [DIALOG_H] tall, kept 8px from the
     *  screen edges, centred. */
    private fun dialogW() = 300
    private fun dialogH() = DIALOG_H.coerceAtMost(height - 16)
    private fun dialogX() = width / 2 - dialogW() / 2
    private fun dialogY() = height / 2 - dialogH() / 2

    private fun anyDialogOpen() = editing || feeDialog || confirmKind.isNotEmpty()

    /** Hides every main-page control so nothing shows through a popup. */
    private fun hideMainControls() {
        listOfNotNull<AbstractWidget>(backButton, infoButton, addTierButton, saveButton, cancelButton,
            qrField, defaultIconField, timeoutField, currencyField, feeCfgButton).forEach { it.visible = false }
        toggleButtons.values.forEach { it.visible = false }
        tierEditButtons.forEach { it.visible = false }
        tierDeleteButtons.forEach { it.visible = false }
    }

    private fun listStartY() = dialogY() + 26
    private fun contentTop() = listStartY()
    private fun viewportH() =
        dialogY() + dialogH() - BOTTOM_BUTTON_BOTTOM - BOTTOM_GAP - TIER_ADD_H - BOTTOM_GAP - listStartY()
    private fun contentRowCount() = FIXED_ROWS + tiers.size
    private fun rowHeightOf(row: Int) = if (row < FIXED_ROWS) ROW_H else TIER_ROW_H
    private fun rowTop(row: Int) =
        if (row < FIXED_ROWS) row * ROW_H else FIXED_ROWS * ROW_H + TIER_SECTION_H + (row - FIXED_ROWS) * TIER_ROW_H

    /** Smallest top row that still fills the viewport when scrolled to the end. */
    private fun maxScrollRow(): Int {
        var h = 0
        var row = contentRowCount()
        while (row > 0) {
            val prev = row - 1
            // Stepping onto the first tier row also adds the band between the fixed rows and the
            // tiers, matching rowTop.
            val add = rowHeightOf(prev) + (if (prev == FIXED_ROWS) TIER_SECTION_H else 0)
            // Walk up from the bottom and stop at the first row that would overflow, so the last
            // row ends flush with the viewport bottom.
            if (h + add > viewportH()) break
            h += add
            row = prev
        }
        // Returning at least 0 and at most the last row keeps the result usable as a scroll index
        // even when the list is empty or every row already fits.
        return row.coerceIn(0, (contentRowCount() - 1).coerceAtLeast(0))
    }

    /**
     * Screen y of a row: the content top plus the row offset, minus the offset of the current top
     * row.
     */
    private fun rowY(row: Int) = contentTop() + rowTop(row) - rowTop(scrollRow)

    private fun rowFits(row: Int): Boolean {
        // Offset in pixels from the top row shown. The row counts as visible only when it lies
        // fully inside the viewport; partly visible rows are hidden.
        val y = rowTop(row) - rowTop(scrollRow)
        return y >= 0 && y + rowHeightOf(row) <= viewportH()
    }

    override fun init() {
        super.init()
        // Save stays dimmed until this is set again, either when the payload arrives or by the
        // else branch below.
        loaded = false
        buildMain()
        // The config is requested only once per screen instance. A later init, such as after a
        // window resize, keeps the values already received and treats them as loaded.
        if (!configRequested) {
            sendToServer(RequestPointsConfigPayload(true))
            configRequested = true
        } else {
            loaded = true
        }
        // A resize clears every widget; an open popup adds its own widgets again.
        when {
            editing -> buildEditDialog()
            feeDialog -> openFeeDialog()
            confirmKind.isNotEmpty() -> openConfirmDialog(confirmKind)
        }
    }

    fun onConfig(payload: PointsConfigPayload) {
        pointsEnabled = payload.pointsEnabled
        pointsMarketEnabled = payload.pointsMarketEnabled
        rpAsQuestCurrency = payload.rpAsQuestCurrency
        pointsRewardsEnabled = payload.pointsRewardsEnabled
        mainShopEnabled = payload.mainShopEnabled
        pointsPokemonFee = payload.pointsPokemonFee
        pointsItemFee = payload.pointsItemFee
        pointsAuctionFee = payload.pointsAuctionFee
        pointsBuyOrderFee = payload.pointsBuyOrderFee
        shopEnabled = payload.shopEnabled
        payQr = payload.payQrImage
        defaultIcon = payload.defaultIcon
        timeoutMinutes = payload.orderTimeoutMinutes
        currencyLabel = payload.currencyLabel
        // The tier list is replaced, not merged, so deleted tiers do not linger.
        tiers.clear(); tiers.addAll(payload.tiers)
        loaded = true
        rebuild()
    }

    /** Full rebuild of the main page; field text typed but not saved is kept in
     *  [pendingText] and restored by [fillField]. */
    private fun rebuild() {
        // Clamp before clearing the widgets; a shorter tier list can make the old top row lie past
        // the new maximum.
        scrollRow = scrollRow.coerceIn(0, maxScrollRow())
        // Clearing all widgets also drops any popup widgets. Because of this, the popups call
        // rebuild first and then add their own widgets.
        clearWidgets(); toggleButtons.clear(); editing = false
        buildMain()
    }

    private val ON_ICON = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/button/switch_icon_on.png")
    private val OFF_ICON = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/button/switch_icon_off.png")

    private fun buildMain() {
        // The tier button lists map one to one onto tiers by index. They must be rebuilt together
        // with the tier list, or the delete lambdas would point at the wrong rows.
        tierEditButtons.clear(); tierDeleteButtons.clear()
        val dx = dialogX(); val dy = dialogY()

        // Right-column controls (toggles + the editable fields) hug the popup's right edge.
        val rightX = dx + dialogW() - 10 - 22

        // Title-bar back button with hover tooltip; returns to the Server Config screen.
        val backX = dx + dialogW() - 58
        backButton = addRenderableWidget(NineSliceButton(
            backX, dy + 8, 50, 16,
            Component.literal(""), { _ -> minecraft?.setScreen(ServerConfigScreen()) },
            iconLeft = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))

        // Title-bar info icon — no click action, just a hover tooltip.
        val info = NineSliceButton(
            dx + 8, dy + 8, 16, 16,
            Component.literal(""), { _ -> },
            iconLeft = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "cobblemarket", "textures/gui/icon/info.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
        )
        info.setTooltip(Tooltip.create(Component.translatable("cobblemarket.points.config.paths_hint")))
        infoButton = info
        addRenderableWidget(info)

        // Toggles; enabling the points market, quest currency or rewards goes through a confirmation.
        addToggle(rightX, "points", pointsEnabled) { pointsEnabled = !pointsEnabled; markDirtyAndRebuild() }
        addToggle(rightX, "points_market", pointsMarketEnabled) { onMarketToggle() }
        addToggle(rightX, "rp_quest", rpAsQuestCurrency) { onGrantToggle() }
        // Fee row: opens a dialog with the four fee categories.
        feeCfgButton = addRenderableWidget(NineSliceButton(
            rightX - 18, listStartY(), 40, 18,
            Component.translatable("cobblemarket.points.config.fee_cfg_btn"), { _ -> openFeeDialog() },
        ))
        addToggle(rightX, "shop", shopEnabled) { shopEnabled = !shopEnabled; markDirtyAndRebuild() }
        addToggle(rightX, "rewards", pointsRewardsEnabled) { onRewardsToggle() }

        // Fields. The path fields span [rightX-130, rightX+22] and reject path separators.
        EditBox(font, rightX - 130, listStartY(), 152, 16, Component.literal("")).also {
            qrField = it; it.setMaxLength(64)
            // The filter rejects any edit that would add a separator, so the value stays a bare
            // file name.
            it.setFilter { s -> s.none { c -> c == '/' || c == '\\' } }
            it.setHint(Component.translatable("cobblemarket.points.config.qr_hint"))
            it.setResponder { v -> if (!programmaticText) pendingText["qr"] = v }
            fillField(it, "qr", payQr); addWidget(it); addRenderableWidget(it)
        }
        EditBox(font, rightX - 130, listStartY(), 152, 16, Component.literal("")).also {
            defaultIconField = it; it.setMaxLength(64)
            it.setFilter { s -> s.none { c -> c == '/' || c == '\\' } }
            it.setHint(Component.translatable("cobblemarket.points.config.icon_hint"))
            it.setResponder { v -> if (!programmaticText) pendingText["defaultIcon"] = v }
            fillField(it, "defaultIcon", defaultIcon); addWidget(it); addRenderableWidget(it)
        }
        EditBox(font, rightX - 60, listStartY(), 82, 16, Component.literal("")).also {
            timeoutField = it
            it.setMaxLength(5)
            // Only digits are allowed, so the value never goes negative. Empty still gets through,
            // and save() falls back for it.
            it.setFilter { s -> s.all { c -> c.isDigit() } }
            it.setResponder { v -> if (!programmaticText) pendingText["timeout"] = v }
            fillField(it, "timeout", timeoutMinutes.toString()); addWidget(it); addRenderableWidget(it)
        }
        EditBox(font, rightX - 60, listStartY(), 82, 16, Component.literal("")).also {
            currencyField = it; it.setMaxLength(16)
            it.setHint(Component.translatable("cobblemarket.points.config.currency_hint"))
            it.setResponder { v -> if (!programmaticText) pendingText["currency"] = v }
            fillField(it, "currency", currencyLabel); addWidget(it); addRenderableWidget(it)
        }

        // Tier rows: per-row edit / delete buttons, positioned by layoutRows.
        tiers.forEachIndexed { i, _ ->
            val editB = addRenderableWidget(NineSliceButton(rightX + TIER_EDIT_DX, listStartY(), TIER_EDIT_W, TIER_BTN_H,
                Component.translatable("cobblemarket.price_limit.edit"), { _ -> openTierDialog(i) }))
            tierEditButtons.add(editB)
            val delB = addRenderableWidget(NineSliceButton(rightX + TIER_DELETE_DX, listStartY(), TIER_DELETE_W, TIER_BTN_H,
                Component.translatable("cobblemarket.price_limit.remove"), { _ -> tiers.removeAt(i); markDirtyAndRebuild() }))
            tierDeleteButtons.add(delB)
        }
        // All widgets are created at listStartY(); this call moves each one onto its row and hides
        // those out of view.
        layoutRows()

        // Fixed footer: tier-add on the left, save/cancel centred below it.
        addTierButton = addRenderableWidget(NineSliceButton(
            dx + 10, dialogY() + dialogH() - BOTTOM_BUTTON_BOTTOM - BOTTOM_GAP - TIER_ADD_H, 70, TIER_ADD_H,
            Component.translatable("cobblemarket.points.config.add_tier"), { _ -> openTierDialog(-1) }))
        saveButton = addRenderableWidget(NineSliceButton(
            width / 2 - 62, dialogY() + dialogH() - 26, 60, 20, Component.translatable("cobblemarket.op.scfg_save"), { _ -> save() }
        ).apply { isDimmed = !loaded })
        cancelButton = addRenderableWidget(NineSliceButton(
            width / 2 + 2, dialogY() + dialogH() - 26, 60, 20, Component.translatable("cobblemarket.op.scfg_cancel"), { _ -> minecraft?.setScreen(ServerConfigScreen()) }
        ))
    }

    /** Rebuild after a settings mutation. */
    private fun markDirtyAndRebuild() {
        rebuild()
    }

    // ---- Content scrolling ----

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // While a popup is open, or when nothing scrolls, the wheel goes to the default handling.
        if (editing || feeDialog || confirmKind.isNotEmpty() || maxScrollRow() <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        // A positive wheel delta scrolls up, so it is subtracted. One notch moves one row.
        val next = (scrollRow - scrollY.toInt()).coerceIn(0, maxScrollRow())
        return if (next != scrollRow) { scrollRow = next; layoutRows(); true } else super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    private fun renderScrollbar(context: GuiGraphics) {
        // The number of scroll positions is 0..maxScrollRow, so rows minus that maximum; at least
        // 1 to keep the bar drawable.
        val totalSteps = (contentRowCount() - maxScrollRow()).coerceAtLeast(1)
        ScrollBar.shared.draw(context, dialogX() + dialogW() - 5,
            contentTop(), viewportH(),
            contentRowCount(), totalSteps, scrollRow)
    }

    /** Positions every fixed-row widget + tier button for [scrollRow], hiding
     *  any that scrolled out of the viewport or while a dialog is open.
     *  [yOff] is the widget's offset from its row top. */
    private fun layoutRows() {
        scrollRow = scrollRow.coerceIn(0, maxScrollRow())
        val rightX = dialogX() + dialogW() - 10 - 22
        fun place(row: Int, w: net.minecraft.client.gui.components.AbstractWidget?, x: Int, yOff: Int) {
            w ?: return
            // Every widget is hidden while a popup is open, so main-page controls never take
            // clicks through the popup.
            val show = rowFits(row) && !anyDialogOpen()
            w.visible = show
            if (show) w.setPosition(x, rowY(row) + yOff)
        }
        place(ROW_POINTS, toggleButtons["points"], rightX, 0)
        place(ROW_POINTS_MARKET, toggleButtons["points_market"], rightX, 0)
        place(ROW_RP_QUEST, toggleButtons["rp_quest"], rightX, 0)
        place(ROW_FEE, feeCfgButton, rightX - 18, 0)
        place(ROW_SHOP, toggleButtons["shop"], rightX, 0)
        place(ROW_QR, qrField, rightX - 130, 2)
        place(ROW_ICON, defaultIconField, rightX - 130, 2)
        place(ROW_TIMEOUT, timeoutField, rightX - 60, 2)
        place(ROW_CURRENCY, currencyField, rightX - 60, 2)
        place(ROW_REWARDS, toggleButtons["rewards"], rightX, 0)
        tierEditButtons.forEachIndexed { i, b -> place(FIXED_ROWS + i, b, rightX + TIER_EDIT_DX, 2) }
        tierDeleteButtons.forEachIndexed { i, b -> place(FIXED_ROWS + i, b, rightX + TIER_DELETE_DX, 2) }
    }

    private fun openTierDialog(index: Int) {
        editingIndex = index
        editing = true
        editError = null
        // With index -1 there is no tier, so every field opens empty for a new tier.
        val t = tiers.getOrNull(index)
        pendingText["tier_name"] = t?.name ?: ""
        pendingText["tier_price"] = t?.let { trimPrice(it.priceCents) } ?: ""
        pendingText["tier_points"] = t?.points?.toString() ?: ""
        pendingText["tier_qr"] = t?.qr ?: ""
        pendingText["tier_icon"] = t?.icon ?: ""
        // Dropping focus first keeps a main-page field from keeping keyboard input behind the
        // popup.
        setFocused(null)
        buildEditDialog()
    }

    private fun buildEditDialog() {
        // Hide (don't clear) the main-page widgets so none show through the popup.
        hideMainControls()
        val dx = editDialogX()
        val fx = dx + 70
        var y = editDialogY() + 26
        editNameField = addRenderableWidget(EditBox(font, fx, y, 142, 16, Component.literal("")).apply { setMaxLength(32); setResponder { pendingText["tier_name"] = it }; value = pendingText["tier_name"] ?: "" })
        addWidget(editNameField!!); y += 20
        editPriceField = addRenderableWidget(EditBox(font, fx, y, 142, 16, Component.literal("")).apply { setMaxLength(10); setFilter { s -> s.all { it.isDigit() || it == '.' } }; setResponder { pendingText["tier_price"] = it }; value = pendingText["tier_price"] ?: "" })
        addWidget(editPriceField!!); y += 20
        editPointsField = addRenderableWidget(EditBox(font, fx, y, 142, 16, Component.literal("")).apply { setMaxLength(12); setFilter { s -> s.all { it.isDigit() } }; setResponder { pendingText["tier_points"] = it }; value = pendingText["tier_points"] ?: "" })
        addWidget(editPointsField!!); y += 20
        editQrField = addRenderableWidget(EditBox(font, fx, y, 142, 16, Component.literal("")).apply {
            setMaxLength(64); setFilter { s -> s.none { it == '/' || it == '\\' } }
            setHint(Component.translatable("cobblemarket.points.config.tier_qr_hint"))
            setResponder { pendingText["tier_qr"] = it }; value = pendingText["tier_qr"] ?: ""
        })
        addWidget(editQrField!!); y += 20
        editIconField = addRenderableWidget(EditBox(font, fx, y, 142, 16, Component.literal("")).apply {
            setMaxLength(64); setFilter { s -> s.none { it == '/' || it == '\\' } }
            setHint(Component.translatable("cobblemarket.points.config.tier_icon_hint"))
            setResponder { pendingText["tier_icon"] = it }; value = pendingText["tier_icon"] ?: ""
        }); addWidget(editIconField!!); y += 36
        editButtons.add(addRenderableWidget(NineSliceButton(dx + 22, y, 80, 16,
            Component.translatable("cobblemarket.op.scfg_save"), { _ -> commitTier() })))
        editButtons.add(addRenderableWidget(NineSliceButton(dx + EDIT_W - 102, y, 80, 16,
            Component.translatable("cobblemarket.op.scfg_cancel"), { _ -> closeTierDialog() })))
    }

    private fun commitTier() {
        val name = pendingText["tier_name"]?.trim().orEmpty()
        // A null price, from an empty or malformed entry, is caught by badPrice below.
        val price = pendingText["tier_price"]?.toDoubleOrNull()
        val points = pendingText["tier_points"]?.toLongOrNull()
        val qr = pendingText["tier_qr"]?.trim().orEmpty()
        val badName = name.isEmpty()
        val badPrice = price == null || price <= 0.0
        // An empty or overflowing points entry parses to null and counts as 0, so it is rejected.
        val badPoints = (points ?: 0L) <= 0L // a tier must grant points
        if (badName || badPrice || badPoints) {
            editError = when {
                badName -> "cobblemarket.points.config.err_name"
                badPrice -> "cobblemarket.points.config.err_price"
                else -> "cobblemarket.points.config.err_points"
            }
            // Log the raw and parsed values so the failing field is visible in the client log.
            CobbleMarket.LOGGER.warn("Shop tier rejected: name='{}' priceRaw='{}' pointsRaw='{}' qr='{}' → name={} price={} points={}",
                pendingText["tier_name"], pendingText["tier_price"], pendingText["tier_points"],
                pendingText["tier_qr"], name, price, points)
            playFailSound()
            return
        }
        // Price is stored in cents, rounded; 12.345 becomes 1235 and 5 becomes 500. The !!
        // operators are safe because the checks above reject nulls.
        val tier = PointsTierConfig(name, (price!! * 100).roundToInt().toLong(), points!!, qr,
            (pendingText["tier_icon"] ?: "").trim())
        // An index outside the list, including -1, appends a new tier; otherwise the tier is
        // replaced in place.
        if (editingIndex in tiers.indices) tiers[editingIndex] = tier else tiers.add(tier)
        closeTierDialog()
        // A tier commit saves at once; no separate press of Save is needed.
        save()
    }

    private fun closeTierDialog() {
        editing = false
        setFocused(null)
        rebuild()
    }

    private fun trimPrice(cents: Long) =
        if (cents % 100 == 0L) (cents / 100).toString() else "%.2f".format(java.util.Locale.ROOT, cents / 100.0)

    private fun save() {
        // Saving before the server config arrives would send the placeholder
        // defaults over the real config — block it and say why.
        if (!loaded) {
            saveBlocked = true
            savedToastUntil = System.currentTimeMillis() + 3_000
            return
        }
        saveBlocked = false
        // Typed timeout text wins over the server value. An empty value falls back to 15, and
        // values outside 1 to 1440 minutes are clamped; 0 becomes 1 and 99999 becomes 1440.
        val timeout = (pendingText["timeout"] ?: timeoutMinutes.toString())
            .toLongOrNull()?.coerceIn(1, 1440) ?: 15L
        sendToServer(SavePointsConfigPayload(
            pointsEnabled, shopEnabled,
            pendingText["qr"] ?: payQr, pendingText["defaultIcon"] ?: defaultIcon,
            timeout, tiers.toList(), pendingText["currency"] ?: currencyLabel,
            pointsMarketEnabled, rpAsQuestCurrency,
            pointsPokemonFee, pointsItemFee, pointsAuctionFee, pointsBuyOrderFee, pointsRewardsEnabled, mainShopEnabled))
    }

    /** Server answer to a save: shows the toast; on failure the reason also goes to chat in red. */
    fun onMarketResult(payload: MarketResultPayload) {
        saveResultOk = payload.success
        // Failures stay on screen longer, 4 s against 1.5 s, so the split message can be read.
        savedToastUntil = System.currentTimeMillis() + (if (payload.success) 1500 else 4000)
        if (!payload.success) {
            minecraft?.player?.displayClientMessage(payload.message.copy().withStyle(ChatFormatting.RED), false)
        }
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX(), dialogY(), dialogW(), dialogH(), 0, 40)
        // A popup has its own smaller bounds — paint its box over the main popup.
        if (anyDialogOpen()) drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, editDialogX(), editDialogY(), EDIT_W, EDIT_H, 0, 40)
    }

    /** Position of the centred [EDIT_W]×[EDIT_H] popup. */
    private fun editDialogX() = width / 2 - EDIT_W / 2
    private fun editDialogY() = height / 2 - EDIT_H / 2

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Widgets are drawn first, so the labels below paint on top of them.
        super.render(context, mouseX, mouseY, partialTick) // widgets render first
        // Each popup replaces the main page drawing completely; the early return skips the main
        // labels.
        if (editing) { renderEditDialog(context); return }
        if (feeDialog) { renderFeeDialog(context); return }
        if (confirmKind.isNotEmpty()) { updateConfirmButton(); renderConfirmDialog(context); return }

        val dx = dialogX()
        val cx = width / 2
        context.drawCenteredString(font,
            Component.translatable("cobblemarket.points.config.title", CurrencyService.pointsTitleIcon()).withStyle(ChatFormatting.GOLD), cx, dialogY() + 14, 0xFFFFFF)
        val labels = listOf(ROW_POINTS to "cobblemarket.points.config.points_enabled",
            ROW_POINTS_MARKET to "cobblemarket.points.config.points_market",
            ROW_RP_QUEST to "cobblemarket.points.config.rp_quest",
            ROW_FEE to "cobblemarket.points.config.points_fee", ROW_SHOP to "cobblemarket.points.config.shop_enabled",
            ROW_QR to "cobblemarket.points.config.pay_qr", ROW_ICON to "cobblemarket.points.config.default_icon",
            ROW_TIMEOUT to "cobblemarket.points.config.timeout", ROW_CURRENCY to "cobblemarket.points.config.currency_label",
            ROW_REWARDS to "cobblemarket.points.config.rewards_enabled")
        for ((row, key) in labels) {
            if (!rowFits(row)) continue
            val label = if (row in ICON_LABEL_ROWS)
                Component.translatable(key, CurrencyService.pointsIcon())
            else
                Component.translatable(key)
            context.drawString(font, label, dx + 10, rowY(row) + 7, 0xFFFFFF)
            // Default-icon row: append `(<icon>)` with the built-in points icon,
            // vertically centred on the label.
            if (row == ROW_ICON) {
                val h = BUILTIN_ICON_H
                // Ceiling division keeps the aspect: 16*256/160 = 25.6, which rounds up to 26 px.
                val w = (h * BUILTIN_ICON_TEX_W + BUILTIN_ICON_TEX_H - 1) / BUILTIN_ICON_TEX_H // keep aspect, ceil
                val iy = rowY(row) + 7
                var px = dx + 10 + font.width(label) + 4
                context.drawString(font, Component.literal(TextUtil.parenOpen()), px, iy, 0xFFFFFF)
                px += font.width(TextUtil.parenOpen()) + BUILTIN_ICON_PAREN_GAP
                context.pose().pushPose()
                // The scale factor 16/160 maps the full texture height onto 16 px, so the whole
                // 256×160 texture is drawn inside the icon box.
                context.pose().translate(px.toDouble(), (iy + 4 - h / 2).toDouble(), 0.0); context.pose().scale(h.toFloat() / BUILTIN_ICON_TEX_H, h.toFloat() / BUILTIN_ICON_TEX_H, 1f)
                // Draw the whole texture, scaled down to the icon box by the pose above.
                context.blit(POINTS_ICON_TEXTURE, 0, 0, 0f, 0f, BUILTIN_ICON_TEX_W, BUILTIN_ICON_TEX_H, BUILTIN_ICON_TEX_W, BUILTIN_ICON_TEX_H)
                context.pose().popPose()
                px += w + BUILTIN_ICON_PAREN_GAP
                context.drawString(font, Component.literal(TextUtil.parenClose()), px, iy, 0xFFFFFF)
            }
        }
        // Tier rows (one line each: name [+ QR mark], price [+ currency label], points), offset by scrollRow.
        tiers.forEachIndexed { i, t ->
            val row = FIXED_ROWS + i
            if (!rowFits(row)) return@forEachIndexed
            val qrMark = if (t.qr.isBlank()) t.name else "${t.name} ${Component.translatable("cobblemarket.points.config.tier_qr_mark").string}"
            val priceTag = "${trimPrice(t.priceCents)}" + (if (currencyLabel.isBlank()) "" else " $currencyLabel")
            val line = Component.literal("$qrMark  $priceTag  ")
                .append(Component.literal("${t.points} ").withStyle(ChatFormatting.GOLD))
                .append(CurrencyService.pointsIcon())
            context.drawString(font, line, dx + 10, rowY(row) + 5, 0xFFFFFF)
        }

        // Divider above the tier list (only while on-screen) and below the scroll area.
        val hL = dx + 6
        val hR = dx + dialogW() - 6
        val aboveY = rowY(FIXED_ROWS) - 2
        // The divider is drawn only while the tier list top lies within the viewport.
        if (aboveY >= contentTop() && aboveY < contentTop() + viewportH()) context.fill(hL, aboveY, hR, aboveY + 1, 0xFF555555.toInt())
        val belowY = contentTop() + viewportH()
        context.fill(hL, belowY, hR, belowY + 1, 0xFF555555.toInt())
        renderScrollbar(context)

        // Save result toast
        if (System.currentTimeMillis() < savedToastUntil) {
            val ty = dialogY() + dialogH() - BOTTOM_BUTTON_BOTTOM - BOTTOM_GAP - TIER_ADD_H - BOTTOM_GAP - 10
            val msg = when {
                saveBlocked -> Component.translatable("cobblemarket.points.config.not_loaded").withStyle(ChatFormatting.RED)
                // Failure is colour-split: green part, then red part.
                saveResultOk -> Component.translatable("cobblemarket.points.config.saved", CurrencyService.pointsIcon()).withStyle(ChatFormatting.GREEN)
                else -> Component.literal("").append(Component.translatable("cobblemarket.points.config.qr_problem_ok").withStyle(ChatFormatting.GREEN))
                    .append(Component.translatable("cobblemarket.points.config.qr_problem_short_bad").withStyle(ChatFormatting.RED))
            }
            context.drawCenteredString(font, msg, cx, ty, 0xFFFFFF)
        }
    }

    private fun renderEditDialog(context: GuiGraphics) {
        val dx = editDialogX()
        var y = editDialogY() + 8
        val title = if (editingIndex in tiers.indices) "cobblemarket.price_limit.edit" else "cobblemarket.points.config.add_tier"
        context.drawCenteredString(font, Component.translatable(title).withStyle(ChatFormatting.GOLD), dx + EDIT_W / 2, y, 0xFFFFFF)
        y += 16
        fun line(key: String, arg: Component? = null) {
            val c = if (arg == null) Component.translatable(key) else Component.translatable(key, arg)
            context.drawString(font, c, dx + 8, y + 5, 0xFFFFFF); y += 20
        }
        line("cobblemarket.points.config.tier_name")
        line("cobblemarket.points.config.tier_price")
        line("cobblemarket.points.config.tier_points")
        line("cobblemarket.points.config.tier_qr")
        line("cobblemarket.points.config.tier_icon", CurrencyService.pointsIcon())
        // Validation error from the last save attempt, below the fields.
        val err = editError
        if (err != null) context.drawCenteredString(font, Component.translatable(err), dx + EDIT_W / 2, y, 0xFF5555)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val fields = listOfNotNull(qrField, defaultIconField, timeoutField, currencyField,
            editNameField, editPriceField, editPointsField, editQrField, editIconField) + feeFields
        // Focus is read before super handles the click, because super may move the focus.
        val wasInInput = fields.any { it === focused }
        val result = super.mouseClicked(mouseX, mouseY, button)
        // Clicking outside every field drops the text focus.
        if (wasInInput && fields.none { it.isMouseOver(mouseX, mouseY) }) setFocused(null)
        // The scrollbar is tried only when no widget used the click, and only for the left button.
        if (!result && !anyDialogOpen() && button == 0 && maxScrollRow() > 0) {
            ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollRow)?.let {
                scrollRow = it
                layoutRows()
                return true
            }
        }
        return result
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (!anyDialogOpen()) {
            ScrollBar.shared.mouseDragged(mouseY, scrollRow)?.let {
                scrollRow = it
                layoutRows()
                return true
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A drag in progress ends here before any widget sees the release.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun removed() {
        super.removed()
        // The scrollbar is shared, so its drag state must be reset or it would leak into the next
        // screen.
        ScrollBar.shared.cancel()
    }

    /** Labels of the fee dialog; its fields and buttons come from [openFeeDialog]. */
    private fun renderFeeDialog(context: GuiGraphics) {
        val dx = editDialogX()
        val cx = width / 2
        context.drawCenteredString(font, Component.translatable("cobblemarket.points.config.fee_title").withStyle(ChatFormatting.GOLD), cx, editDialogY() + 14, 0xFFFFFF)
        var y = editDialogY() + 34
        for (key in listOf("cobblemarket.points.config.fee_pokemon", "cobblemarket.points.config.fee_item",
            "cobblemarket.points.config.fee_auction", "cobblemarket.points.config.fee_buyorder")) {
            context.drawString(font, Component.translatable(key), dx + 10, y, 0xFFFFFF); y += 20
        }
    }

    /** A main-page EditBox shows the cached [pendingText] value (else the server
     *  value), flagged so its responder doesn't write it back. */
    private fun fillField(field: EditBox?, key: String, serverValue: String) {
        field ?: return
        // The flag stops the responder from copying the server value into pendingText, where it
        // would later win over newer server data.
        programmaticText = true
        field.value = pendingText[key] ?: serverValue
        programmaticText = false
    }

    /** Opens the fee dialog: one % field with a reset button per fee category, plus save/cancel. */
    private fun openFeeDialog() {
        feeDialog = true
        feeFields.clear()
        feeDialogButtons.clear()
        // rebuild() clears the previous widgets before the dialog adds its own. feeDialog is set
        // first so that layoutRows hides the rebuilt main controls.
        rebuild()
        hideMainControls()
        val dx = editDialogX()
        val initial = listOf(pointsPokemonFee, pointsItemFee, pointsAuctionFee, pointsBuyOrderFee)
        initial.forEachIndexed { i, fee ->
            val y = editDialogY() + 30 + i * 20
            val f = EditBox(font, dx + 138, y, 54, 16, Component.literal(""))
            f.setMaxLength(6)
            // At most one dot is allowed, so the value stays parseable as a number; an empty value
            // still reads as 0 at commit.
            f.setFilter { s -> s.count { it == '.' } <= 1 && s.all { it.isDigit() || it == '.' } }
            // Zero shows as "0" rather than "0.0".
            f.value = if (fee > 0.0) fee.toString() else "0"
            addWidget(f)
            addRenderableWidget(f)
            feeFields.add(f)
            addRenderableWidget(NineSliceButton(dx + 194, y, 20, 16, Component.literal("\u21ba"),
                { _ -> f.value = "0" }).also { feeDialogButtons.add(it) })
        }
        val closeY = editDialogY() + EDIT_H - 26
        addRenderableWidget(NineSliceButton(dx + 22, closeY, 80, 16,
            Component.translatable("cobblemarket.op.scfg_save"), { _ -> commitFeeDialog() }).also { feeDialogButtons.add(it) })
        addRenderableWidget(NineSliceButton(dx + EDIT_W - 102, closeY, 80, 16,
            Component.translatable("cobblemarket.op.scfg_cancel"), { _ -> closeFeeDialog() }).also { feeDialogButtons.add(it) })
    }

    private fun closeFeeDialog() {
        feeDialog = false
        markDirtyAndRebuild()
    }

    /** Takes the four fee fields (blank or invalid counts as 0, clamped to 0–100) and saves. */
    private fun commitFeeDialog() {
        val v = feeFields.map { it.value.toDoubleOrNull()?.coerceIn(0.0, 100.0) ?: 0.0 }
        // Guards against indexing past the end if the dialog widgets are not all present.
        if (v.size < 4) return
        pointsPokemonFee = v[0]
        pointsItemFee = v[1]
        pointsAuctionFee = v[2]
        pointsBuyOrderFee = v[3]
        feeDialog = false
        markDirtyAndRebuild()
        save()
    }

    /** Turning these off is immediate; turning them on goes through a confirmation. */
    private fun onGrantToggle() {
        if (rpAsQuestCurrency) {
            rpAsQuestCurrency = false
            markDirtyAndRebuild()
        } else {
            openConfirmDialog("grant")
        }
    }

    private fun onMarketToggle() {
        if (pointsMarketEnabled) {
            pointsMarketEnabled = false
            markDirtyAndRebuild()
        } else {
            openConfirmDialog("market")
        }
    }

    private fun onRewardsToggle() {
        if (pointsRewardsEnabled) {
            pointsRewardsEnabled = false
            markDirtyAndRebuild()
        } else {
            openConfirmDialog("rewards")
        }
    }

    private fun openConfirmDialog(kind: String) {
        // The cooldown starts when the popup opens. Confirming earlier only plays the fail sound.
        confirmReadyAt = System.currentTimeMillis() + GRANT_CONFIRM_COOLDOWN_MS
        confirmKind = kind
        confirmDialogButtons.clear()
        // confirmKind is set before rebuild so that layoutRows sees a dialog open and keeps the
        // main controls hidden.
        rebuild()
        hideMainControls()
        val dx = editDialogX()
        val closeY = editDialogY() + EDIT_H - 26
        addRenderableWidget(NineSliceButton(dx + 22, closeY, 80, 16,
            Component.translatable("cobblemarket.points.config.grant_confirm"), { _ -> commitConfirmDialog() }).also { confirmDialogButtons.add(it) })
        addRenderableWidget(NineSliceButton(dx + EDIT_W - 102, closeY, 80, 16,
            Component.translatable("cobblemarket.op.scfg_cancel"), { _ -> closeConfirmDialog() }).also { confirmDialogButtons.add(it) })
    }

    private fun closeConfirmDialog() {
        confirmKind = ""
        markDirtyAndRebuild()
    }

    private fun commitConfirmDialog() {
        if (System.currentTimeMillis() < confirmReadyAt) {
            playFailSound()
            return
        }
        // Switching on only ever happens here, after the cooldown; switching off takes effect
        // immediately in the toggle handlers.
        when (confirmKind) {
            "market" -> pointsMarketEnabled = true
            "grant" -> rpAsQuestCurrency = true
            "rewards" -> pointsRewardsEnabled = true
        }
        confirmKind = ""
        markDirtyAndRebuild()
        save()
    }

    /** Dims the confirm button and shows the remaining seconds until [confirmReadyAt]. */
    private fun updateConfirmButton() {
        val btn = confirmDialogButtons.firstOrNull() ?: return
        val remaining = confirmReadyAt - System.currentTimeMillis()
        if (remaining > 0L) {
            // Round up, so the label shows 1 s down to the last millisecond instead of 0.
            val left = ((remaining + 999L) / 1000L).toInt()
            btn.isDimmed = true
            btn.message = Component.translatable("cobblemarket.points.config.grant_wait", left)
        } else {
            btn.isDimmed = false
            btn.message = Component.translatable("cobblemarket.points.config.grant_confirm")
        }
    }

    /** Title, description lines and red warning lines of the open confirmation. */
    private fun renderConfirmDialog(context: GuiGraphics) {
        val titleKey = when (confirmKind) {
            "market" -> "cobblemarket.points.config.market_title"
            "grant" -> "cobblemarket.points.config.grant_title"
            "rewards" -> "cobblemarket.points.config.rewards_title"
            else -> return
        }
        val lineKeys = when (confirmKind) {
            "grant" -> listOf("cobblemarket.points.config.grant_line1", "cobblemarket.points.config.grant_line2",
                "cobblemarket.points.config.grant_line3")
            "rewards" -> listOf("cobblemarket.points.config.rewards_line1", "cobblemarket.points.config.rewards_line2",
                "cobblemarket.points.config.rewards_line3")
            else -> listOf("cobblemarket.points.config.market_line1", "cobblemarket.points.config.market_line2",
                "cobblemarket.points.config.market_line3")
        }
        val warnKeys = when (confirmKind) {
            "grant" -> listOf("cobblemarket.points.config.grant_warn1", "cobblemarket.points.config.grant_warn2")
            "rewards" -> listOf("cobblemarket.points.config.rewards_warn1", "cobblemarket.points.config.rewards_warn2")
            else -> buildList {
                add("cobblemarket.points.config.market_warn1")
                // The fee warning only applies while some fee is set.
                if (anyFee()) add("cobblemarket.points.config.market_warn_fee")
            }
        }
        val dx = editDialogX()
        context.drawCenteredString(font, Component.translatable(titleKey).withStyle(ChatFormatting.GOLD), width / 2, editDialogY() + 14, 0xFFFFFF)
        var y = editDialogY() + 34
        lineKeys.forEach { key ->
            context.drawString(font, Component.translatable(key, CurrencyService.pointsIcon()), dx + 10, y, 0xFFFFFF); y += 12
        }
        y += 6
        warnKeys.forEach { key ->
            context.drawString(font, Component.translatable(key, CurrencyService.pointsIcon()), dx + 10, y, 0xFF5555); y += 12
        }
    }

    // ----- Toggle buttons -----

    private fun addToggle(rightX: Int, key: String, value: Boolean, onClick: () -> Unit) {
        val y = listStartY()
        val b = NineSliceButton(rightX, y, 22, 18, Component.literal(""), { _ -> onClick() })
        b.iconLeft = if (value) ON_ICON else OFF_ICON
        toggleButtons[key] = b
        addRenderableWidget(b)
    }

    override fun isPauseScreen() = false
}
