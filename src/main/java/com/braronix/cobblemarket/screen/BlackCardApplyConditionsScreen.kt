/*
 * Client screen for editing the black card application thresholds: seven numeric fields, each with
 * a reset button, and one on/off toggle, drawn as scrolling rows in a centered dialog. init builds
 * the widgets, places them with rebuildPositions and asks the server for the current config; the
 * public refreshFrom loads a received payload into the fields and drops unsaved toggle edits. save
 * copies every other setting from ServerConfigScreen.latest and overrides only the black card
 * apply values. Wheel and scroll bar input change scrollOffset and then call rebuildPositions, so
 * the widgets and the labels drawn in render stay on the same rows.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.network.RequestServerConfigPayload
import com.braronix.cobblemarket.network.SaveServerConfigPayload
import com.braronix.cobblemarket.network.ServerConfigDataPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.math.BigDecimal
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 黑卡申请条件配置界面 - 独立 Screen，滚动模式
 */
class BlackCardApplyConditionsScreen : Screen(CardNames.label("cobblemarket.op.black_card_conditions")) {

    /**
     * Vertical pitch of every row in pixels; it feeds the dialog height, each row's y position and
     * the visible row count.
     */
    private val rowHeight = 24

    /**
     * isInt picks the input filter: true allows only digits, false also allows '.'; every entry
     * below uses true.
     */
    private data class NumDef(val labelKey: String, val isInt: Boolean)

    /**
     * Each pair links a label to the key used for the field, reset button, tooltip and payload
     * value; list order is row order, starting at row 0.
     */
    private val numDefs = listOf(
        NumDef("cobblemarket.op.scfg_apply_asset", true) to "applyAsset",
        NumDef("cobblemarket.op.scfg_apply_volume", true) to "applyVolume",
        NumDef("cobblemarket.op.scfg_apply_credit", true) to "applyCredit",
        NumDef("cobblemarket.op.scfg_apply_deposit", true) to "applyDeposit",
        NumDef("cobblemarket.op.scfg_apply_seen", true) to "applySeen",
        NumDef("cobblemarket.op.scfg_apply_dex", true) to "applyDex",
        NumDef("cobblemarket.op.scfg_apply_fee", true) to "applyFee"
    )

    /**
     * Toggle rows take the row indices after all numeric rows; each pair is label key to toggle
     * key.
     */
    private val toggleDefs = listOf(
        "cobblemarket.op.scfg_apply_no_overdue" to "applyNoOverdue"
    )

    /**
     * Widgets are keyed by the numDefs and toggleDefs keys; rebuildPositions, refreshFrom and save
     * look them up by key and skip or fall back when one is missing.
     */
    private val numFields = LinkedHashMap<String, EditBox>()
    private val resetButtons = LinkedHashMap<String, NineSliceButton>()
    private val toggleButtons = LinkedHashMap<String, NineSliceButton>()
    /**
     * Unsaved toggle edits; an entry here wins over the cached server value in currentToggleValue,
     * toggleIconFor and save until refreshFrom clears the map.
     */
    private val localToggles = LinkedHashMap<String, Boolean>()
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null

    /**
     * Index of the first visible row, kept within 0..totalRows - maxVisibleRows by the scroll
     * handlers.
     */
    private var scrollOffset = 0
    /**
     * Wall-clock millis until which render shows the saved message instead of the hint.
     */
    private var savedToastUntil = 0L
    private val totalRows = numDefs.size + toggleDefs.size

    /**
     * Screen width minus a 40 px margin, at least 200 and at most 360: width 300 gives 260, width
     * 220 gives 200.
     */
    private val dialogW get() = minOf(360, (width - 40).coerceAtLeast(200))
    /**
     * 30 px title, all rows, 55 px footer, capped at screen height minus 8; with 8 rows that is 30
     * + 192 + 55 = 277.
     */
    private fun dialogH() = minOf(height - 8, 30 + totalRows * rowHeight + 55)
    private fun dialogY() = height / 2 - dialogH() / 2
    private fun listStartY() = dialogY() + 30
    /**
     * List space between title and footer: a 277 px dialog leaves 202 px, so 8 rows fit; at screen
     * height 200 the dialog is 192, leaving 117 px and 4 rows.
     */
    private fun listAreaH() = dialogH() - 30 - 45
    /**
     * The floor of 0 keeps a very short screen from giving a negative row count.
     */
    private val maxVisibleRows get() = (listAreaH() / rowHeight).coerceAtLeast(0)

    override fun init() {
        super.init()
        // Left edge of the centered dialog.
        val dx = width / 2 - dialogW / 2
        val sy = listStartY()
        // 数字行
        for ((def, key) in numDefs) {
            // The box starts at the list top; rebuildPositions at the end of init sets its real x,
            // width and y.
            val fieldW = ConfigFieldLayout.configFieldWidth(font, dialogW, key, def.labelKey)
            val box = EditBox(font, ConfigFieldLayout.configFieldRight(dx, dialogW) - fieldW, sy, fieldW, 16, Component.literal(""))
            // The filter checks the whole candidate text, so a keystroke that adds a rejected
            // character is refused; empty text passes.
            box.setFilter { s -> if (def.isInt) s.all { it.isDigit() } else s.all { it.isDigit() || it == '.' } }
            box.setMaxLength(10)
            // 悬浮提示
            val tipKey = when (key) {
                "applySeen" -> "cobblemarket.op.scfg_apply_seen_tip"
                "applyDex" -> "cobblemarket.op.scfg_apply_dex_tip"
                "applyFee" -> "cobblemarket.op.scfg_apply_fee_tip"
                "applyDeposit" -> "cobblemarket.op.scfg_apply_deposit_tip"
                "applyVolume" -> "cobblemarket.op.scfg_apply_volume_tip"
                "applyCredit" -> "cobblemarket.op.scfg_apply_credit_tip"
                "applyAsset" -> "cobblemarket.op.scfg_apply_asset_tip"
                else -> null
            }
            // Keys without a tip entry get no tooltip.
            if (tipKey != null) box.setTooltip(Tooltip.create(Component.translatable(tipKey)))
            numFields[key] = box
            addWidget(box); addRenderableWidget(box)
            val resetBtnX = dx + dialogW - 10 - 20
            // null payload makes numValue return 0.0, so the reset writes "0"; moving the cursor
            // to 0 shows the start of the text.
            val resetBtn = NineSliceButton(resetBtnX, sy, 20, 16, Component.literal("\u21BA"), onPress = {
                numFields[key]?.value = snapshotText(key, null)
                numFields[key]?.moveCursorTo(0, false)
            })
            resetButtons[key] = resetBtn
            addRenderableWidget(resetBtn)
        }
        // 开关行
        for ((_, key) in toggleDefs) {
            val btnX = dx + dialogW - 10 - 22
            // Press flips the effective value into localToggles, then redraws the icon with a null
            // payload so the local edit decides it.
            val btn = NineSliceButton(btnX, sy, 22, 22, Component.literal(""), onPress = {
                localToggles[key] = !currentToggleValue(key)
                toggleButtons[key]?.iconLeft = toggleIconFor(key, null)
            }, iconLeft = toggleIcon(key), iconTexW = 48, iconTexH = 48, iconScale = 0.375f)
            toggleButtons[key] = btn
            addRenderableWidget(btn)
        }
        // 保存 / 取消
        val btnY = dialogY() + dialogH() - 30
        // Buttons are 60 px wide with a 4 px gap around the center: save spans cx-62..cx-2, cancel
        // cx+2..cx+62; cancel opens BlackCardConfigScreen without sending anything.
        saveButton = NineSliceButton(width / 2 - 62, btnY, 60, 20, Component.translatable("cobblemarket.op.scfg_save"), onPress = { save() })
        addRenderableWidget(saveButton!!)
        cancelButton = NineSliceButton(width / 2 + 2, btnY, 60, 20, Component.translatable("cobblemarket.op.scfg_cancel"), onPress = { minecraft?.setScreen(BlackCardConfigScreen()) })
        addRenderableWidget(cancelButton!!)
        rebuildPositions()
        // Fields stay at their initial empty text until refreshFrom is given a payload.
        sendToServer(RequestServerConfigPayload())
    }

    /**
     * Whole numbers print without a decimal point, so 1500.0 becomes "1500"; anything else goes
     * through BigDecimal with trailing zeros stripped.
     */
    private fun snapshotText(key: String, payload: ServerConfigDataPayload?) =
        numValue(key, payload).let { if (it == it.toLong().toDouble()) it.toLong().toString() else BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() }

    /**
     * Reads the matching blackCardApply value; a null payload or unknown key gives 0.0, and Long
     * values above 2^53 lose precision as Double.
     */
    private fun numValue(key: String, payload: ServerConfigDataPayload?) = when (key) {
        "applySeen" -> (payload?.blackCardApplySeen ?: 0L).toDouble()
        "applyVolume" -> (payload?.blackCardApplyVolume ?: 0L).toDouble()
        "applyAsset" -> (payload?.blackCardApplyAsset ?: 0L).toDouble()
        "applyDex" -> (payload?.blackCardApplyDex ?: 0L).toDouble()
        "applyFee" -> (payload?.blackCardApplyFee ?: 0L).toDouble()
        "applyDeposit" -> (payload?.blackCardApplyDeposit ?: 0L).toDouble()
        "applyCredit" -> (payload?.blackCardApplyCredit ?: 0L).toDouble()
        else -> 0.0
    }

    /**
     * With a null payload the icon follows localToggles, then ServerConfigScreen.latest.
     */
    private fun toggleIcon(key: String) = toggleIconFor(key, null)
    /**
     * Precedence: the given payload, then the local edit, then the cached config, then false; only
     * applyNoOverdue maps to a payload field, other keys read false.
     */
    private fun toggleIconFor(key: String, p: ServerConfigDataPayload?) = when (key) {
        else -> {
            val v = p?.let { if (key == "applyNoOverdue") it.blackCardApplyNoOverdue else false } ?: (localToggles[key] ?: (ServerConfigScreen.latest?.let { if (key == "applyNoOverdue") it.blackCardApplyNoOverdue else false } ?: false))
            if (v) ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/switch_icon_on.png")
            else ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/switch_icon_off.png")
        }
    }
    /**
     * Effective value for flipping: local edit first, then ServerConfigScreen.latest, else false.
     */
    private fun currentToggleValue(key: String): Boolean {
        val p = ServerConfigScreen.latest
        return if (key == "applyNoOverdue") (localToggles["applyNoOverdue"] ?: (p?.blackCardApplyNoOverdue ?: false)) else false
    }

    /**
     * Loads server values into every field except the focused one, so text being typed is not
     * overwritten.
     */
    fun refreshFrom(payload: ServerConfigDataPayload) {
        for ((_, key) in numDefs) {
            val box = numFields[key] ?: continue
            if (focused != box) {
                box.value = snapshotText(key, payload)
                box.moveCursorTo(0, false)
            }
        }
        // Icons take the payload value before local edits are cleared, so the server state is what
        // shows afterwards.
        for ((_, key) in toggleDefs) toggleButtons[key]?.iconLeft = toggleIconFor(key, payload)
        localToggles.clear()
    }

    /**
     * Builds a full config payload; every setting other than the black card apply values comes
     * from ServerConfigScreen.latest, or the listed default when nothing is cached.
     */
    private fun save() {
        val payload = ServerConfigScreen.latest
        val sendPayload = SaveServerConfigPayload(
            pokemonFee = payload?.pokemonFee ?: 5.0,
            itemFee = payload?.itemFee ?: 5.0,
            maxPokemonListings = payload?.maxPokemonListings ?: 0,
            maxItemListings = payload?.maxItemListings ?: 0,
            listingDays = payload?.listingDays ?: 14,
            pendingDays = payload?.pendingDays ?: 30,
            auctionFee = payload?.auctionFee ?: 5.0,
            auctionMinBid = payload?.auctionMinBid ?: 100,
            antiSnipe = payload?.antiSnipe ?: 120,
            maxAuctions = payload?.maxAuctions ?: 3,
            buyOrderFee = payload?.buyOrderFee ?: 5.0,
            buyOrderExpiry = payload?.buyOrderExpiry ?: 3,
            maxBuyOrders = payload?.maxBuyOrders ?: 5,
            eggTrading = payload?.eggTrading ?: false,
            auctionDurations = payload?.auctionDurations ?: "",
            idCardBackground = payload?.idCardBackground ?: "",
            financeEnabled = payload?.financeEnabled ?: false,
            cashLoanEnabled = payload?.cashLoanEnabled ?: true,
            consumerLoanEnabled = payload?.consumerLoanEnabled ?: true,
            loanPlans = payload?.loanPlans ?: "",
            creditRecent30 = payload?.creditRecent30 ?: 0.5,
            creditHistory = payload?.creditHistory ?: 0.1,
            creditDebt = payload?.creditDebt ?: 0.3,
            creditMin = payload?.creditMin ?: 0L,
            creditMax = payload?.creditMax ?: 100000L,
            creditCooldown = payload?.creditCooldown ?: 24,
            dailyDepositRate = payload?.dailyDepositRate ?: 0.0001,
            tradePairWindowDays = payload?.tradePairWindowDays ?: 30,
            tradePairMaxTrades = payload?.tradePairMaxTrades ?: 3,
            purpleCardCount = payload?.purpleCardCount ?: 20,
            purpleCardCreditLimit = payload?.purpleCardCreditLimit ?: 1000000,
            purpleCardSelfApply = payload?.purpleCardSelfApply ?: false,
            purpleCardApplyAsset = payload?.purpleCardApplyAsset ?: 0,
            purpleCardApplyVolume = payload?.purpleCardApplyVolume ?: 0,
            purpleCardApplyCredit = payload?.purpleCardApplyCredit ?: 0,
            purpleCardApplyDeposit = payload?.purpleCardApplyDeposit ?: 0,
            purpleCardApplyNoOverdue = payload?.purpleCardApplyNoOverdue ?: false,
            purpleCardApplySeen = payload?.purpleCardApplySeen ?: 0,
            purpleCardApplyDex = payload?.purpleCardApplyDex ?: 0,
            purpleCardApplyFee = payload?.purpleCardApplyFee ?: 0,
            purpleCardRedoFee = payload?.purpleCardRedoFee ?: 0,
            purpleCardFeeDiscount = payload?.purpleCardFeeDiscount ?: 0.0,
            purpleCardShopDiscount = payload?.purpleCardShopDiscount ?: 0.0,
            blackCardCount = payload?.blackCardCount ?: 5,
            blackCardCreditLimit = payload?.blackCardCreditLimit ?: 5000000,
            blackCardSelfApply = payload?.blackCardSelfApply ?: false,
            blackCardApplyAsset = saveLongOr("applyAsset", payload?.blackCardApplyAsset ?: 0),
            blackCardApplyVolume = saveLongOr("applyVolume", payload?.blackCardApplyVolume ?: 0),
            blackCardApplyCredit = saveLongOr("applyCredit", payload?.blackCardApplyCredit ?: 0),
            blackCardApplyDeposit = saveLongOr("applyDeposit", payload?.blackCardApplyDeposit ?: 0),
            blackCardApplyNoOverdue = localToggles["applyNoOverdue"] ?: (payload?.blackCardApplyNoOverdue ?: false),
            blackCardApplySeen = saveLongOr("applySeen", payload?.blackCardApplySeen ?: 0),
            blackCardApplyDex = saveLongOr("applyDex", payload?.blackCardApplyDex ?: 0),
            blackCardApplyFee = saveLongOr("applyFee", payload?.blackCardApplyFee ?: 0L),
            blackCardRedoFee = payload?.blackCardRedoFee ?: 0L,
            blackCardFeeDiscount = payload?.blackCardFeeDiscount ?: 0.0,
            blackCardShopDiscount = payload?.blackCardShopDiscount ?: 0.0,
            ipDebtLimit = payload?.ipDebtLimit ?: 100000L,
            autoRepayMinBalance = payload?.autoRepayMinBalance ?: 1000L,
            overdueFeeDouble = payload?.overdueFeeDouble ?: 7,
            overdueFreeze = payload?.overdueFreeze ?: 14,
            overdueBadDebt = payload?.overdueBadDebt ?: 30,
            shareCooldownSeconds = payload?.shareCooldownSeconds ?: 10,
            pokemonMarketEnabled = payload?.pokemonMarketEnabled ?: true,
            itemMarketEnabled = payload?.itemMarketEnabled ?: true,
            auctionEnabled = payload?.auctionEnabled ?: true,
            auctionPokemonEnabled = payload?.auctionPokemonEnabled ?: true,
            auctionItemEnabled = payload?.auctionItemEnabled ?: true,
            buyOrderEnabled = payload?.buyOrderEnabled ?: true,
            buyOrderPokemonEnabled = payload?.buyOrderPokemonEnabled ?: true,
            buyOrderItemEnabled = payload?.buyOrderItemEnabled ?: true,
            hoverStatsChart = payload?.hoverStatsChart ?: false,
            photoEnabled = payload?.photoEnabled ?: true,
            photoCaptureEnabled = payload?.photoCaptureEnabled ?: true,
            teleportEnabled = payload?.teleportEnabled ?: true
        )
        // The toast lasts 1.5 s from sending; it does not wait for any server reply.
        sendToServer(sendPayload)
        savedToastUntil = System.currentTimeMillis() + 1500
    }

    /**
     * Row indices run through numeric then toggle rows; row r sits at sy + (r - scrollOffset) *
     * 24, so with scrollOffset 2 row 2 lands at sy and rows 0 and 1 are hidden rather than
     * removed.
     */
    private fun rebuildPositions() {
        val dx = width / 2 - dialogW / 2
        val sy = listStartY()
        var row = 0
        for ((def, key) in numDefs) {
            val rowY = sy + (row - scrollOffset) * rowHeight
            val visible = row >= scrollOffset && row < scrollOffset + maxVisibleRows
            val box = numFields[key] ?: continue
            // x and width are recomputed on every call so a resize picks up the new dialogW.
            box.x = ConfigFieldLayout.configFieldX(font, dx, dialogW, key, def.labelKey)
            box.width = ConfigFieldLayout.configFieldWidth(font, dialogW, key, def.labelKey)
            // Numeric widgets sit 4 px into the row; the 22 px toggle sits 1 px in.
            box.y = rowY + 4
            box.visible = visible
            resetButtons[key]?.x = dx + dialogW - 10 - 20
            resetButtons[key]?.y = rowY + 4
            resetButtons[key]?.visible = visible
            row++
        }
        for ((_, key) in toggleDefs) {
            val rowY = sy + (row - scrollOffset) * rowHeight
            val btn = toggleButtons[key] ?: continue
            btn.x = dx + dialogW - 10 - 22
            btn.y = rowY + 1
            btn.visible = row >= scrollOffset && row < scrollOffset + maxVisibleRows
            row++
        }
    }

    /**
     * Dims the whole screen, then draws the nine-slice dialog panel over it.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val dx = width / 2 - dialogW / 2
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dx, dialogY(), dialogW, dialogH(), 0, 40)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(context, mouseX, mouseY, delta)
        val cx = width / 2
        val dx = width / 2 - dialogW / 2
        // 标题
        context.drawCenteredString(font, CardNames.label("cobblemarket.op.black_card_conditions").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), cx, dialogY() + 10, 0xFFFFFF)

        val sy = listStartY()
        var row = 0
        // Both local helpers share one row counter that advances even for hidden rows, so label
        // rows match the widget rows from rebuildPositions.
        fun drawNumRow(def: NumDef, key: String) {
            if (row >= scrollOffset && row < scrollOffset + maxVisibleRows) {
                val rowY = sy + (row - scrollOffset) * rowHeight
                // 1 px separator line across the top of each visible row.
                context.fill(dx + 6, rowY, dx + dialogW - 6, rowY + 1, 0xFF888888.toInt())
                val label = CardNames.label(def.labelKey)
                // Label is cut to the width left of the field so long text does not run under it.
                val labelW = ConfigFieldLayout.configLabelWidth(font, dialogW, key, def.labelKey)
                context.drawString(font, TextUtil.truncateStyled(label, labelW), dx + 10, rowY + 7, 0xFFFFFF)
            }
            row++
        }
        fun drawToggleRow(labelKey: String) {
            if (row >= scrollOffset && row < scrollOffset + maxVisibleRows) {
                val rowY = sy + (row - scrollOffset) * rowHeight
                context.fill(dx + 6, rowY, dx + dialogW - 6, rowY + 1, 0xFF888888.toInt())
                context.drawString(font, CardNames.label(labelKey), dx + 10, rowY + 7, 0xFFFFFF)
            }
            row++
        }

        for ((def, key) in numDefs) drawNumRow(def, key)
        for ((labelKey, _) in toggleDefs) drawToggleRow(labelKey)
        // 提示
        val by = dialogY() + dialogH() - 42
        if (System.currentTimeMillis() < savedToastUntil) context.drawCenteredString(font, Component.translatable("cobblemarket.op.scfg_saved").withStyle(ChatFormatting.GREEN), cx, by, 0xFFFFFF)
        else context.drawCenteredString(font, Component.translatable("cobblemarket.op.scfg_hint").withStyle(ChatFormatting.GRAY), cx, by, 0xFFFFFF)

        renderScrollbar(context)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Positive wheel amount scrolls up; with 8 rows and 4 visible the offset is clamped to
        // 0..4.
        scrollOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, maxOf(0, totalRows - maxVisibleRows))
        rebuildPositions()
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is read before super handles the click, since super may move focus.
        val wasIn = focused is EditBox
        val ok = super.mouseClicked(mouseX, mouseY, button)
        if (button == 0) {
            // A non-null result from the shared scroll bar is the new offset, and the click is
            // consumed.
            val barNew = ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)
            if (barNew != null) {
                scrollOffset = barNew
                rebuildPositions()
                return true
            }
        }
        // A click outside every numeric field drops focus from an edit box that had it.
        if (wasIn) {
            val hit = numFields.values.any { it.isMouseOver(mouseX, mouseY) }
            if (!hit) focused = null
        }
        return ok
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // While the scroll bar is being dragged, its returned offset replaces scrollOffset;
        // otherwise the drag goes to super.
        val nv = ScrollBar.shared.mouseDragged(mouseY, scrollOffset)
        if (nv != null) {
            scrollOffset = nv
            rebuildPositions()
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Releasing over an active scroll bar drag ends it and consumes the event.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun removed() {
        // ScrollBar.shared is one object shared across screens, so its state is cleared when this
        // screen closes.
        ScrollBar.shared.cancel()
        super.removed()
    }

    override fun resize(client: Minecraft, width: Int, height: Int) {
        super.resize(client, width, height)
        // Widget positions depend on width and height, so they are recomputed after the size
        // change.
        rebuildPositions()
    }

    private fun renderScrollbar(context: GuiGraphics) {
        // Scroll bar sits 5 px inside the dialog's right edge, spanning the list area.
        ScrollBar.shared.draw(context, width / 2 + dialogW / 2 - 5, listStartY(), listAreaH(), totalRows, maxVisibleRows, scrollOffset)
    }

    override fun isPauseScreen() = false

    /**
     * Empty or unparseable text uses the fallback, so a cleared field saves the cached value.
     */
    private fun saveLongOr(key: String, fallback: Long): Long =
        numFields[key]?.value?.toLongOrNull() ?: fallback
}
