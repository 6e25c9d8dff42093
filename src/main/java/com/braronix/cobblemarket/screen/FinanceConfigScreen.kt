/*
 * Edits the server's finance settings as a scrollable list. Opening the screen asks the server for
 * its settings. Rows are built from ServerConfigScreen.latest, and refreshFrom drops pending edits
 * and rebuilds the widgets. Typed text and switched values collect in texts and toggles until
 * save() lays them over the server's last values and sends one whole payload. Scrolling changes
 * only scrollOffset, and rebuildPositions then moves and hides the row widgets, which init creates
 * once per rebuild.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.network.RequestServerConfigPayload
import com.braronix.cobblemarket.network.ServerConfigDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.math.BigDecimal
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The finance and purple-card settings no other screen edits (opened from [ServerConfigScreen]), one a row in
 * [BlackCardConfigScreen]'s layout: a first row opens the black-card settings, then the bank's switches, loan plans,
 * credit-limit weights and bounds, deposit rate, trade-pair window, repayment and overdue days, and the purple card
 * with its apply conditions. A switch, a whole number or a real number follows the setting's type. Save sends every
 * setting ([ServerConfigScreen.latest] with these rows) and stays; Cancel goes back, dropping what was not saved.
 */
class FinanceConfigScreen : Screen(Component.translatable("cobblemarket.op.finance_config")) {

    /** One setting: its label, its field in the config payloads, and how it is read from the server's settings. */
    private class Row(val labelKey: String, val key: String, val read: (ServerConfigDataPayload) -> Any)

    /**
     * Each row is 24 px tall: a 16-px field sits 4 px down, and a 22-px switch sits 1 px down.
     */
    private val rowHeight = 24
    /** Edits not saved yet, by setting; a setting with none shows [ServerConfigScreen.latest]'s value. */
    private val texts = LinkedHashMap<String, String>()
    /**
     * Switch edits not saved yet, by setting key. A key with no entry shows the server's value.
     */
    private val toggles = LinkedHashMap<String, Boolean>()
    /**
     * Row widgets by display row: 0 is the black-card button and i + 1 is ROWS[i]. Save and Cancel
     * are left out, so they never scroll.
     */
    private val widgetsByRow = LinkedHashMap<Int, AbstractWidget>()
    /**
     * Index of the first display row in view, kept between 0 and totalRows minus the visible rows.
     */
    private var scrollOffset = 0
    /**
     * Clock time in ms until which the hint line reads "saved" instead of the usual hint.
     */
    private var savedToastUntil = 0L

    /** The black-card entry is row 0; the settings follow. */
    private val totalRows = ROWS.size + 1
    /**
     * The dialog is at most 360 px wide, else the screen width less 40 but at least 200. For
     * example, a 300-px screen gives 260.
     */
    private fun dialogW() = minOf(360, (width - 40).coerceAtLeast(200))
    /**
     * The height is a 30-px title, every row, and a 55-px footer, capped at the screen height less
     * 8. All 33 rows need 877 px. On a 480-px screen it is 472, so listAreaH is 397 and 16 rows
     * are visible.
     */
    private fun dialogH() = minOf(height - 8, 30 + totalRows * rowHeight + 55)
    private fun dialogY() = height / 2 - dialogH() / 2
    private fun listStartY() = dialogY() + 30
    private fun listAreaH() = dialogH() - 30 - 45
    private fun maxVisibleRows() = maxOf(0, listAreaH() / rowHeight)
    private fun isRowVisible(row: Int) = row >= scrollOffset && row < scrollOffset + maxVisibleRows()

    /**
     * The settings are requested each time the screen opens; their answer is what fills latest.
     */
    override fun added() = sendToServer(RequestServerConfigPayload())

    /** Fresh settings from the server (its answer to a request or a save): unsaved edits give way to them. */
    fun refreshFrom(p: ServerConfigDataPayload) {
        // Edits are cleared before the rebuild so that every widget shows the server's fresh
        // values.
        texts.clear()
        toggles.clear()
        rebuildWidgets()
    }

    /**
     * The unsaved text comes first, then the server value formatted by shown(). Before any
     * settings arrive, this is an empty string.
     */
    private fun text(row: Row): String = texts[row.key] ?: ServerConfigScreen.latest?.let { shown(row.read(it)) } ?: ""
    /**
     * The unsaved switch state comes first, then the server value. Before any settings arrive,
     * this is false.
     */
    private fun toggle(row: Row): Boolean = toggles[row.key] ?: ServerConfigScreen.latest?.let { row.read(it) as Boolean } ?: false

    /** Whole numbers without ".0", others in plain notation, as the card screens show them. */
    private fun shown(v: Any): String = when (v) {
        is Double -> if (v == v.toLong().toDouble()) v.toLong().toString() else BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
        else -> v.toString()
    }

    override fun init() {
        super.init()
        widgetsByRow.clear()
        val dx = width / 2 - dialogW() / 2
        // The y of 0 is a placeholder: rebuildPositions sets the real height for the scroll
        // offset.
        widgetsByRow[0] = addRenderableWidget(NineSliceButton(dx + dialogW() - 10 - 20 - 2 - 54, 0, 54, 16,
            Component.translatable("cobblemarket.op.finance_open"), { minecraft?.setScreen(BlackCardConfigScreen()) }))
        // The rows come with the settings: each takes a switch or a field by its setting's type.
        val latest = ServerConfigScreen.latest
        // Until the settings arrive, only the black-card button and Save/Cancel exist. The rows
        // appear when a later rebuild finds latest set.
        if (latest != null) ROWS.forEachIndexed { i, row ->
            val kind = row.read(latest)
            // The widget kind follows the runtime type that the row's read returns. A Boolean gets
            // a switch; anything else gets a text field.
            widgetsByRow[i + 1] = if (kind is Boolean) addRenderableWidget(NineSliceButton(dx + dialogW() - 10 - 22, 0, 22, 22, Component.literal(""), {
                // The icon is fixed when the button is built. So flipping the stored state
                // rebuilds the widgets to show the new icon; scrollOffset is a field and survives
                // the rebuild.
                toggles[row.key] = !toggle(row)
                rebuildWidgets()
            }, iconLeft = switchIcon(toggle(row)), iconTexW = 48, iconTexH = 48, iconScale = 0.375f))
            else addRenderableWidget(EditBox(font, ConfigFieldLayout.configFieldX(font, dx, dialogW(), row.key, row.labelKey), 0,
                ConfigFieldLayout.configFieldWidth(font, dialogW(), row.key, row.labelKey), 16, CardNames.label(row.labelKey)).apply {
                // Loan-plan lists may be up to 200 characters; every other value up to 10.
                setMaxLength(if (row.key == "loanPlans") 200 else 10)
                // Whole numbers take digits only, real numbers a '.' too, loan plans (`periods:rate` pairs joined by commas) also ':' and ','.
                setFilter { s -> s.all { it.isDigit() || (kind is Double || kind is String) && it == '.' || kind is String && (it == ':' || it == ',') } }
                // Filled after the filter is set, from any unsaved text or else the server value.
                value = text(row)
                // The cursor is put at the start so a long value shows from its beginning.
                moveCursorTo(0, false)
                // Each change is kept by key. save() later parses it, and text that fails to parse
                // falls back to the server value.
                setResponder { texts[row.key] = it }
            })
        }
        // The buttons sit 30 px above the dialog's bottom edge, under the hint line at 42 px.
        val by = dialogY() + dialogH() - 30
        addRenderableWidget(NineSliceButton(width / 2 - 62, by, 60, 20, Component.translatable("cobblemarket.op.scfg_save"), { save() }))
        addRenderableWidget(NineSliceButton(width / 2 + 2, by, 60, 20, Component.translatable("cobblemarket.op.scfg_cancel"),
            { minecraft?.setScreen(ServerConfigScreen()) }))
        // Placing the rows after init keeps the current scroll offset across rebuilds.
        rebuildPositions()
    }

    /** Places each row's widget for the scroll offset; a row out of view hides its widget. */
    private fun rebuildPositions() {
        for ((row, w) in widgetsByRow) {
            // The row's top plus 4 px for fields and the black-card button, or 1 px for switches.
            // For example, with scrollOffset 2, row 3 is drawn at listStartY + 24 + 4.
            w.y = listStartY() + (row - scrollOffset) * rowHeight + (if (w is EditBox || row == 0) 4 else 1)
            w.visible = isRowVisible(row)
        }
    }

    private fun switchIcon(on: Boolean) = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/switch_icon_${if (on) "on" else "off"}.png")

    /** Sends every setting: the server's last values with this screen's rows; nothing before the settings came. */
    private fun save() {
        // Without settings from the server nothing is sent, and the "saved" hint is not shown.
        val p = ServerConfigScreen.latest ?: return
        // Lookup from key to row, so each helper below can read the server value for its key.
        val byKey = ROWS.associateBy { it.key }
        // Parsing from a Number makes Int-typed settings readable here as well. Empty or malformed
        // text, such as "" or "1.5", falls back to the server value.
        fun long(key: String) = texts[key]?.toLongOrNull() ?: (byKey.getValue(key).read(p) as Number).toLong()
        // Int-typed settings only. Text past the Int range fails to parse and falls back to the
        // server value.
        fun int(key: String) = texts[key]?.toIntOrNull() ?: (byKey.getValue(key).read(p) as Int)
        fun real(key: String) = texts[key]?.toDoubleOrNull() ?: (byKey.getValue(key).read(p) as Double)
        fun on(key: String) = toggles[key] ?: (byKey.getValue(key).read(p) as Boolean)
        // Loan plans are sent as typed, without parsing. Fields not listed here keep what
        // serverConfigPayloadBase(p) gives.
        sendToServer(serverConfigPayloadBase(p).copy(
            financeEnabled = on("financeEnabled"), cashLoanEnabled = on("cashLoanEnabled"), consumerLoanEnabled = on("consumerLoanEnabled"),
            loanPlans = texts["loanPlans"] ?: p.loanPlans,
            creditRecent30 = real("creditRecent30"), creditHistory = real("creditHistory"), creditDebt = real("creditDebt"),
            creditMin = long("creditMin"), creditMax = long("creditMax"), creditCooldown = long("creditCooldown"),
            dailyDepositRate = real("dailyDepositRate"), tradePairWindowDays = long("tradePairWindowDays"), tradePairMaxTrades = long("tradePairMaxTrades"),
            autoRepayMinBalance = long("autoRepayMinBalance"), ipDebtLimit = long("ipDebtLimit"),
            overdueFeeDouble = int("overdueFeeDouble"), overdueFreeze = int("overdueFreeze"), overdueBadDebt = int("overdueBadDebt"),
            purpleCardSelfApply = on("purpleCardSelfApply"), purpleCardCount = long("purpleCardCount"), purpleCardCreditLimit = long("purpleCardCreditLimit"),
            purpleCardRedoFee = long("purpleCardRedoFee"), purpleCardFeeDiscount = real("purpleCardFeeDiscount"), purpleCardShopDiscount = real("purpleCardShopDiscount"),
            purpleCardApplyAsset = long("purpleCardApplyAsset"), purpleCardApplyVolume = long("purpleCardApplyVolume"),
            purpleCardApplyCredit = long("purpleCardApplyCredit"), purpleCardApplyDeposit = long("purpleCardApplyDeposit"),
            purpleCardApplyNoOverdue = on("purpleCardApplyNoOverdue"), purpleCardApplySeen = long("purpleCardApplySeen"),
            purpleCardApplyDex = long("purpleCardApplyDex"), purpleCardApplyFee = long("purpleCardApplyFee"),
        ))
        // Shows the "saved" hint for 1.5 s.
        savedToastUntil = System.currentTimeMillis() + 1500
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Dims the world, then draws the dialog frame behind the widgets.
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, width / 2 - dialogW() / 2, dialogY(), dialogW(), dialogH(), 0, 40)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(context, mouseX, mouseY, delta)
        val cx = width / 2
        val dx = cx - dialogW() / 2
        // The title is drawn 10 px below the dialog top, over the frame.
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), cx, dialogY() + 10, 0xFFFFFF)
        for (row in 0 until totalRows) {
            if (!isRowVisible(row)) continue
            val y = listStartY() + (row - scrollOffset) * rowHeight
            // A one-pixel grey line marks the top of each visible row.
            context.fill(dx + 6, y, dx + dialogW() - 6, y + 1, 0xFF888888.toInt())
            // Row 0 has no setting, so getOrNull gives null there and the black-card entry's label
            // is used.
            val def = ROWS.getOrNull(row - 1)
            val label = CardNames.label(def?.labelKey ?: "cobblemarket.op.black_card_config_entry")
            // A setting's label is cut to the width ConfigFieldLayout leaves beside its field; the
            // black-card label may use the whole dialog width.
            val labelW = if (def == null) dialogW() else ConfigFieldLayout.configLabelWidth(font, dialogW(), def.key, def.labelKey)
            context.drawString(font, TextUtil.truncateStyled(label, labelW), dx + 10, y + 7, 0xFFFFFF)
        }
        val hint = if (System.currentTimeMillis() < savedToastUntil) Component.translatable("cobblemarket.op.scfg_saved").withStyle(ChatFormatting.GREEN)
        else Component.translatable("cobblemarket.op.scfg_hint").withStyle(ChatFormatting.GRAY)
        context.drawCenteredString(font, hint, cx, dialogY() + dialogH() - 42, 0xFFFFFF)
        // The bar sits 5 px in from the dialog's right edge, sized by total rows against visible
        // rows.
        ScrollBar.shared.draw(context, cx + dialogW() / 2 - 5, listStartY(), listAreaH(), totalRows, maxVisibleRows(), scrollOffset)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Scrolling up, a positive scrollY, lowers the offset. toInt() truncates, so a 0.5 step
        // moves nothing.
        scrollOffset = (scrollOffset - scrollY.toInt()).coerceIn(0, maxOf(0, totalRows - maxVisibleRows()))
        rebuildPositions()
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Widgets get the click first; the scroll bar is then tried for the left button only.
        val result = super.mouseClicked(mouseX, mouseY, button)
        if (button == 0) ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)?.let { scrollOffset = it; rebuildPositions(); return true }
        return result
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // An active scroll-bar drag takes the event before any widget.
        ScrollBar.shared.mouseDragged(mouseY, scrollOffset)?.let { scrollOffset = it; rebuildPositions(); return true }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean =
        ScrollBar.shared.mouseReleased() || super.mouseReleased(mouseX, mouseY, button)

    override fun removed() {
        ScrollBar.shared.cancel(); super.removed()
    }

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    companion object {
        /**
         * The list's order is the display order after row 0. Each read's result type picks the
         * widget, and it must match the cast save() applies to its key. There are 32 settings
         * here.
         */
        private val ROWS = listOf(
            Row("cobblemarket.op.scfg_finance_enabled", "financeEnabled") { it.financeEnabled },
            Row("cobblemarket.op.scfg_cash_loan_enabled", "cashLoanEnabled") { it.cashLoanEnabled },
            Row("cobblemarket.op.scfg_consumer_loan_enabled", "consumerLoanEnabled") { it.consumerLoanEnabled },
            Row("cobblemarket.op.scfg_loan_plans", "loanPlans") { it.loanPlans },
            Row("cobblemarket.op.scfg_credit_recent30", "creditRecent30") { it.creditRecent30 },
            Row("cobblemarket.op.scfg_credit_history", "creditHistory") { it.creditHistory },
            Row("cobblemarket.op.scfg_credit_debt", "creditDebt") { it.creditDebt },
            Row("cobblemarket.op.scfg_credit_min", "creditMin") { it.creditMin },
            Row("cobblemarket.op.scfg_credit_max", "creditMax") { it.creditMax },
            Row("cobblemarket.op.scfg_credit_cooldown", "creditCooldown") { it.creditCooldown },
            Row("cobblemarket.op.scfg_daily_deposit_rate", "dailyDepositRate") { it.dailyDepositRate },
            Row("cobblemarket.op.scfg_trade_pair_window", "tradePairWindowDays") { it.tradePairWindowDays },
            Row("cobblemarket.op.scfg_trade_pair_max", "tradePairMaxTrades") { it.tradePairMaxTrades },
            Row("cobblemarket.op.scfg_auto_repay_min", "autoRepayMinBalance") { it.autoRepayMinBalance },
            Row("cobblemarket.op.scfg_ip_debt_limit", "ipDebtLimit") { it.ipDebtLimit },
            Row("cobblemarket.op.scfg_overdue_fee_double", "overdueFeeDouble") { it.overdueFeeDouble },
            Row("cobblemarket.op.scfg_overdue_freeze", "overdueFreeze") { it.overdueFreeze },
            Row("cobblemarket.op.scfg_overdue_bad_debt", "overdueBadDebt") { it.overdueBadDebt },
            Row("cobblemarket.op.scfg_purple_card_self_apply", "purpleCardSelfApply") { it.purpleCardSelfApply },
            Row("cobblemarket.op.scfg_purple_card_count", "purpleCardCount") { it.purpleCardCount },
            Row("cobblemarket.op.scfg_purple_card_limit", "purpleCardCreditLimit") { it.purpleCardCreditLimit },
            Row("cobblemarket.op.scfg_purple_card_redo_fee", "purpleCardRedoFee") { it.purpleCardRedoFee },
            Row("cobblemarket.op.scfg_purple_card_fee_discount", "purpleCardFeeDiscount") { it.purpleCardFeeDiscount },
            Row("cobblemarket.op.scfg_purple_card_shop_discount", "purpleCardShopDiscount") { it.purpleCardShopDiscount },
            Row("cobblemarket.op.scfg_purple_apply_asset", "purpleCardApplyAsset") { it.purpleCardApplyAsset },
            Row("cobblemarket.op.scfg_purple_apply_volume", "purpleCardApplyVolume") { it.purpleCardApplyVolume },
            Row("cobblemarket.op.scfg_purple_apply_credit", "purpleCardApplyCredit") { it.purpleCardApplyCredit },
            Row("cobblemarket.op.scfg_purple_apply_deposit", "purpleCardApplyDeposit") { it.purpleCardApplyDeposit },
            Row("cobblemarket.op.scfg_purple_apply_no_overdue", "purpleCardApplyNoOverdue") { it.purpleCardApplyNoOverdue },
            Row("cobblemarket.op.scfg_purple_apply_seen", "purpleCardApplySeen") { it.purpleCardApplySeen },
            Row("cobblemarket.op.scfg_purple_apply_dex", "purpleCardApplyDex") { it.purpleCardApplyDex },
            Row("cobblemarket.op.scfg_purple_apply_fee", "purpleCardApplyFee") { it.purpleCardApplyFee },
        )
    }
}
