/*
 * Provides an operator dialog for editing black card settings: four numeric fields, a link row to
 * the apply-conditions screen, and one self-apply switch. On a fresh open, init asks the server
 * for its config, and refreshFrom later fills the fields from the reply. Edits stay local in the
 * fields and localToggles until save() sends a full config payload. That payload copies every
 * non-black-card setting from ServerConfigScreen.latest, or from hard-coded defaults when that is
 * null. Turning self-apply on goes through a confirm overlay that rebuilds the screen, and
 * savedFieldTexts/savedToggles carry unsaved edits across those rebuilds and across window
 * resizes.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.playFailSound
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
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Rows in order are: the four numDefs (rows 0–3), the conditions entry (row 4), then toggleDefs
 * (row 5); init, render and rebuildPositions all walk this same order, so they must change
 * together.
 */
class BlackCardConfigScreen : Screen(CardNames.label("cobblemarket.op.black_card_config")) {

    /**
     * isInt picks the input filter: digits only when true, digits and dots when false.
     */
    private data class NumDef(val labelKey: String, val isInt: Boolean)

    private val rowHeight = 24

    /**
     * Each entry pairs a label definition with a key string; the same key indexes numFields,
     * resetButtons, adjustedUntil and the when-branches in numValue, so a new row needs a branch
     * there too or it reads as 0.0.
     */
    private val numDefs = listOf(
        NumDef("cobblemarket.op.scfg_black_card_count", true) to "blackCount",
        NumDef("cobblemarket.op.scfg_black_card_limit", true) to "blackLimit",
        NumDef("cobblemarket.op.scfg_black_card_redo_fee", true) to "blackRedoFee",
        NumDef("cobblemarket.op.scfg_black_card_fee_discount", false) to "blackFeeDiscount",
    )

    private val toggleDefs = listOf(
        "cobblemarket.op.scfg_black_card_self_apply" to "blackSelfApply",
    )

    /**
     * Keyed by the numDefs key strings and filled once per init.
     */
    private val numFields = mutableMapOf<String, EditBox>()
    private val resetButtons = mutableMapOf<String, NineSliceButton>()
    private val toggleButtons = mutableMapOf<String, NineSliceButton>()
    /**
     * Unsaved switch states; a missing key means "use the server value", which currentToggleValue
     * and toggleIconFor fall back to.
     */
    private val localToggles = mutableMapOf<String, Boolean>()
    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null
    private var scrollOffset = 0
    /**
     * Epoch millis until which the "saved" message replaces the hint line.
     */
    private var savedToastUntil = 0L
    /**
     * Values sent by the last save, null where a field did not parse, compared against the
     * server's reply in refreshFrom.
     */
    private var submittedNums = emptyMap<String, Double?>()
    /**
     * Epoch millis per key until which that row's label is drawn yellow.
     */
    private val adjustedUntil = mutableMapOf<String, Long>()

    /**
     * The extra row is the conditions entry, which has no def list; with 4 numeric and 1 toggle
     * def this is 6.
     */
    private val totalRows = numDefs.size + toggleDefs.size + 1

    /**
     * Clamped to 200..360 px; for example a 300 px wide screen gives min(360, max(260, 200)) =
     * 260.
     */
    private fun dialogW() = minOf(360, (width - 40).coerceAtLeast(200))

    /**
     * With 6 rows the natural height is 30 + 6*24 + 55 = 229, shrunk to height - 8 on short
     * windows.
     */
    private fun dialogH() = minOf(height - 8, 30 + totalRows * rowHeight + 55)

    private fun dialogY() = height / 2 - dialogH() / 2

    private fun listStartY() = dialogY() + 30

    /**
     * 30 px title band above and 45 px for the hint and save/cancel buttons below the list.
     */
    private fun listAreaH() = dialogH() - 30 - 45

    /**
     * For example a 200 px high window gives dialogH 192, list height 117, so 117 / 24 = 4 rows
     * fit and the list scrolls by up to 2.
     */
    private fun maxVisibleRows() = maxOf(0, listAreaH() / rowHeight)

    private var conditionsOpenButton: NineSliceButton? = null

    // 黑卡自动申请开启前的二次确认弹窗（打开 5 秒后才能确认）
    private var selfApplyConfirmOpen = false
    /**
     * Epoch millis when the overlay opened, used by both the countdown label and the 5-second
     * check in confirmSelfApply.
     */
    private var selfApplyConfirmOpenedAt = 0L
    private var selfApplyConfirmButton: NineSliceButton? = null
    private var selfApplyCancelButton: NineSliceButton? = null
    /**
     * Non-null only between savePendingEdits and the next init, which consumes and clears them.
     */
    private var savedFieldTexts: Map<String, String>? = null
    private var savedToggles: Map<String, Boolean>? = null

    /**
     * Builds all widgets at provisional positions, then lets rebuildPositions place them for the
     * current scroll. Init runs on first open and on each rebuild (resize or overlay close). If a
     * pending-edit snapshot exists it restores that and returns early, so a rebuild never
     * overwrites the user's edits with a fresh server request.
     */
    override fun init() {
        super.init()
        val dx = width / 2 - dialogW() / 2
        val startY = listStartY()

        numDefs.forEach { (def, key) ->
            val fieldW = ConfigFieldLayout.configFieldWidth(font, dialogW(), key, def.labelKey)
            val field = EditBox(
                font,
                ConfigFieldLayout.configFieldRight(dx, dialogW()) - fieldW, startY, fieldW, 16, Component.literal("")
            ).apply {
                // The filter only limits characters, so text like "1.2.3" can still be entered;
                // longOr/doubleOr and submittedNums then treat an unparseable value as null.
                setFilter { if (def.isInt) it.all(Character::isDigit) else it.all { c -> c.isDigit() || c == '.' } }
                setMaxLength(10)
                if (key == "blackFeeDiscount") {
                    tooltip = Tooltip.create(CardNames.label("cobblemarket.op.scfg_black_card_fee_discount_tip"))
                }
            }
            numFields[key] = field
            addWidget(field)
            addRenderableWidget(field)
            // Reset uses snapshotText with a null payload, i.e. the built-in defaults (5, 5000000,
            // 0, 0), not the server's current value.
            resetButtons[key] = NineSliceButton(
                dx + dialogW() - 10 - 20, startY, 20, 16, Component.literal("\u21BA"),
                { numFields[key]?.value = snapshotText(key, null); numFields[key]?.moveCursorTo(0, false) }
            )
            addRenderableWidget(resetButtons[key]!!)
        }

        toggleDefs.forEach { (_, key) ->
            toggleButtons[key] = NineSliceButton(
                dx + dialogW() - 10 - 22, startY, 22, 22, Component.literal(""),
                {
                    // 开启自动申请需二次确认；关闭直接生效
                    if (key == "blackSelfApply" && !currentToggleValue(key)) openSelfApplyConfirmDialog()
                    else {
                        localToggles[key] = !currentToggleValue(key)
                        toggleButtons[key]?.iconLeft = toggleIconFor(key, null)
                    }
                },
                iconLeft = toggleIcon(key), iconTexW = 48, iconTexH = 48, iconScale = 0.375f
            )
            addRenderableWidget(toggleButtons[key]!!)
        }

        saveButton = NineSliceButton(width / 2 - 62, dialogY() + dialogH() - 30, 60, 20,
            Component.translatable("cobblemarket.op.scfg_save"), { save() })
        addRenderableWidget(saveButton!!)
        cancelButton = NineSliceButton(width / 2 + 2, dialogY() + dialogH() - 30, 60, 20,
            Component.translatable("cobblemarket.op.scfg_cancel"),
            { minecraft?.setScreen(FinanceConfigScreen()) })
        addRenderableWidget(cancelButton!!)
        conditionsOpenButton = NineSliceButton(dx + dialogW() - 10 - 20 - 2 - 54, startY, 54, 16,
            Component.translatable("cobblemarket.op.finance_open"),
            { minecraft?.setScreen(BlackCardApplyConditionsScreen()) })
        addRenderableWidget(conditionsOpenButton!!)
        // Widgets were created at startY; this moves each to its row and hides rows outside the
        // scroll window.
        rebuildPositions()
        val savedTexts = savedFieldTexts
        if (savedTexts != null) {
            savedTexts.forEach { (key, text) ->
                numFields[key]?.value = text
                numFields[key]?.moveCursorTo(0, false)
            }
            savedToggles?.let {
                localToggles.clear()
                localToggles.putAll(it)
            }
            // Icons are recomputed from the restored localToggles, because the new buttons were
            // built before the restore.
            toggleDefs.forEach { (_, key) -> toggleButtons[key]?.iconLeft = toggleIconFor(key, null) }
            savedFieldTexts = null
            savedToggles = null
            return
        }
        // Only a fresh open clears the adjustment markers and asks the server; refreshFrom is
        // expected to fill the fields once the data payload arrives.
        submittedNums = emptyMap()
        adjustedUntil.clear()
        sendToServer(RequestServerConfigPayload())
    }

    /**
     * Whole numbers print without a decimal part: 5000000.0 becomes "5000000", while 0.25 fails
     * the round-trip through Long and prints via BigDecimal as "0.25".
     */
    private fun snapshotText(key: String, p: ServerConfigDataPayload?): String {
        val v = numValue(key, p)
        return if (v == v.toLong().toDouble()) v.toLong().toString()
        else BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
    }

    /**
     * A null payload yields the built-in defaults, which is how the reset buttons and the
     * unknown-key case get their values.
     */
    private fun numValue(key: String, p: ServerConfigDataPayload?): Double = when (key) {
        "blackCount" -> (p?.blackCardCount ?: 5L).toDouble()
        "blackLimit" -> (p?.blackCardCreditLimit ?: 5_000_000L).toDouble()
        "blackRedoFee" -> (p?.blackCardRedoFee ?: 0L).toDouble()
        "blackFeeDiscount" -> p?.blackCardFeeDiscount ?: 0.0
        else -> 0.0
    }

    private fun toggleIcon(key: String): ResourceLocation = toggleIconFor(key, null)

    /**
     * With a payload the icon shows that payload's value. Without one it uses the local override,
     * then ServerConfigScreen.latest, then off.
     */
    private fun toggleIconFor(key: String, p: ServerConfigDataPayload?): ResourceLocation {
        val on = if (p != null) key == "blackSelfApply" && p.blackCardSelfApply
        else localToggles[key] ?: when (key) {
            "blackSelfApply" -> ServerConfigScreen.latest?.blackCardSelfApply ?: false
            else -> false
        }
        return if (on) ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/switch_icon_on.png")
        else ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/switch_icon_off.png")
    }

    /**
     * Local override first, then the last server config, then false; unknown keys are always off.
     */
    private fun currentToggleValue(key: String): Boolean {
        val p = ServerConfigScreen.latest
        return when (key) {
            "blackSelfApply" -> localToggles["blackSelfApply"] ?: p?.blackCardSelfApply ?: false
            else -> false
        }
    }

    /**
     * Applies server config to the widgets. The focused field is skipped so text being typed is
     * not replaced. localToggles is cleared after the icons are set from the payload, so later
     * reads fall back to ServerConfigScreen.latest.
     */
    fun refreshFrom(payload: ServerConfigDataPayload) {
        numDefs.forEach { (_, key) ->
            val field = numFields[key] ?: return@forEach
            if (focused != field) {
                field.value = snapshotText(key, payload)
                field.moveCursorTo(0, false)
            }
        }
        toggleDefs.forEach { (_, key) -> toggleButtons[key]?.iconLeft = toggleIconFor(key, payload) }
        localToggles.clear()
        // 标记被服务端调整的字段（提交值非空 且与服务端实际值不同），8秒内标黄
        val now = System.currentTimeMillis()
        for ((key, submitted) in submittedNums) {
            // For example submitting "1.5" for blackCount while the server reports 1 flags that
            // row; a null submission (empty or unparseable field) is never flagged.
            if (submitted != null && submitted != numValue(key, payload)) {
                adjustedUntil[key] = now + 8000
            }
        }
        submittedNums = emptyMap()
    }

    /**
     * Sends the full server config in one payload. Arguments are positional, so their order must
     * match the payload constructor exactly. Only blackCount, blackLimit, blackSelfApply,
     * blackRedoFee and blackFeeDiscount take local values, and each falls back to the current
     * server value when its field is empty or unparseable.
     */
    private fun save() {
        val p = ServerConfigScreen.latest
        // Snapshot taken before sending so refreshFrom can compare it with the server's answer.
        submittedNums = numDefs.associate { (_, key) -> key to numFields[key]?.value?.toDoubleOrNull() }
        adjustedUntil.clear()
        sendToServer(SaveServerConfigPayload(
            p?.pokemonFee ?: 5.0, p?.itemFee ?: 5.0,
            p?.maxPokemonListings ?: 0, p?.maxItemListings ?: 0,
            p?.listingDays ?: 14, p?.pendingDays ?: 30,
            p?.auctionFee ?: 5.0, p?.auctionMinBid ?: 100,
            p?.antiSnipe ?: 120, p?.maxAuctions ?: 3,
            p?.buyOrderFee ?: 5.0, p?.buyOrderExpiry ?: 3, p?.maxBuyOrders ?: 5,
            p?.eggTrading ?: false, p?.auctionDurations ?: "",
            // 其他配置沿用服务端当前值
            p?.idCardBackground ?: "",
            p?.financeEnabled ?: false, p?.cashLoanEnabled ?: true, p?.consumerLoanEnabled ?: true,
            p?.loanPlans ?: "",
            p?.creditRecent30 ?: 0.5, p?.creditHistory ?: 0.1, p?.creditDebt ?: 0.3,
            p?.creditCooldown ?: 24L, p?.dailyDepositRate ?: 0.0001,
            p?.tradePairWindowDays ?: 30L, p?.tradePairMaxTrades ?: 3L,
            p?.purpleCardCount ?: 20L, p?.purpleCardCreditLimit ?: 1_000_000L,
            p?.purpleCardSelfApply ?: false,
            p?.purpleCardApplyAsset ?: 0L, p?.purpleCardApplyVolume ?: 0L,
            p?.purpleCardApplyCredit ?: 0L, p?.purpleCardApplyDeposit ?: 0L,
            p?.purpleCardApplyNoOverdue ?: false, p?.purpleCardApplySeen ?: 0L,
            p?.purpleCardApplyDex ?: 0L, p?.purpleCardApplyFee ?: 0L,
            p?.purpleCardRedoFee ?: 0L, p?.purpleCardFeeDiscount ?: 0.0, p?.purpleCardShopDiscount ?: 0.0,
            // 黑卡字段取用户输入值：count/limit/selfApply/redoFee/feeDiscount
            longOr("blackCount", p?.blackCardCount ?: 5L),
            longOr("blackLimit", p?.blackCardCreditLimit ?: 5_000_000L),
            localToggles["blackSelfApply"] ?: p?.blackCardSelfApply ?: false,
            p?.blackCardApplyAsset ?: 0L, p?.blackCardApplyVolume ?: 0L,
            p?.blackCardApplyCredit ?: 0L, p?.blackCardApplyDeposit ?: 0L,
            p?.blackCardApplyNoOverdue ?: false, p?.blackCardApplySeen ?: 0L,
            p?.blackCardApplyDex ?: 0L, p?.blackCardApplyFee ?: 0L,
            longOr("blackRedoFee", p?.blackCardRedoFee ?: 0L), doubleOr("blackFeeDiscount", p?.blackCardFeeDiscount ?: 0.0),
            p?.blackCardShopDiscount ?: 0.0,
            p?.creditMin ?: 0L, p?.creditMax ?: 100_000L, p?.autoRepayMinBalance ?: 1000L,
            p?.ipDebtLimit ?: 100_000L, p?.overdueFeeDouble ?: 7, p?.overdueFreeze ?: 14,
            p?.overdueBadDebt ?: 30, p?.shareCooldownSeconds ?: 10,
            p?.pokemonMarketEnabled ?: true, p?.itemMarketEnabled ?: true, p?.auctionEnabled ?: true,
            p?.auctionPokemonEnabled ?: true, p?.auctionItemEnabled ?: true, p?.buyOrderEnabled ?: true,
            p?.buyOrderPokemonEnabled ?: true, p?.buyOrderItemEnabled ?: true, p?.hoverStatsChart ?: false,
            p?.photoEnabled ?: true, p?.photoCaptureEnabled ?: true, p?.teleportEnabled ?: true
        ))
        // Shows the "saved" line for 1.5 s; it does not wait for a server reply.
        savedToastUntil = System.currentTimeMillis() + 1500
    }

    /**
     * Draws the main dialog frame even while the confirm overlay is open; the overlay's own
     * background renderable paints over it.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val dx = width / 2 - dialogW() / 2
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dx, dialogY(), dialogW(), dialogH(), 0, 40)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(context, mouseX, mouseY, delta)
        // While the overlay is open, rows and hint are skipped; super.render has already drawn the
        // overlay background and buttons, and the overlay's text and countdown are drawn here on
        // top.
        if (selfApplyConfirmOpen) {
            renderSelfApplyConfirmText(context)
            updateSelfApplyConfirmButtons()
            return
        }
        val cx = width / 2
        val dx = width / 2 - dialogW() / 2
        context.drawCenteredString(font, CardNames.label("cobblemarket.op.black_card_config").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), cx, dialogY() + 10, 0xFFFFFF)

        val startY = listStartY()
        var row = 0
        numDefs.forEach { (def, key) -> drawNumRow(context, row++, startY, dx, def, key) }
        // The conditions row has only a label here; its button is a separate widget positioned by
        // rebuildPositions.
        if (isRowVisible(row)) {
            val y = startY + (row - scrollOffset) * rowHeight
            drawRowLine(context, dx, y)
            context.drawString(font, CardNames.label("cobblemarket.op.black_card_conditions_entry"), dx + 10, y + 7, 0xFFFFFF)
        }
        row++
        toggleDefs.forEach { (labelKey, _) -> drawToggleRow(context, row++, startY, dx, labelKey) }

        // Uses the same y as the hint, so the "saved" message temporarily replaces the hint.
        if (System.currentTimeMillis() < savedToastUntil) {
            context.drawCenteredString(font,
                Component.translatable("cobblemarket.op.scfg_saved").withStyle(ChatFormatting.GREEN),
                cx, dialogY() + dialogH() - 42, 0xFFFFFF)
        } else {
            context.drawCenteredString(font,
                Component.translatable("cobblemarket.op.scfg_hint").withStyle(ChatFormatting.GRAY),
                cx, dialogY() + dialogH() - 42, 0xFFFFFF)
        }
        renderScrollbar(context)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (selfApplyConfirmOpen) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        // Wheel up (positive scrollY) lowers the offset; the clamp keeps it within 0..totalRows -
        // maxVisibleRows, e.g. 0..2 when 4 of 6 rows fit.
        scrollOffset = (scrollOffset - scrollY.toInt()).coerceIn(0, maxOf(0, totalRows - maxVisibleRows()))
        rebuildPositions()
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // 记录点击前是否有输入框处于激活状态
        val wasInInput = focused is EditBox
        // 先执行 super，让输入框接收点击事件
        val result = super.mouseClicked(mouseX, mouseY, button)
        // A non-null result from the shared scrollbar becomes the new offset and consumes the
        // click; it is skipped while the overlay is open.
        if (button == 0 && !selfApplyConfirmOpen) ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)?.let { scrollOffset = it; rebuildPositions(); return true }
        // 如果点击前有输入框激活，且点击后点击位置不在任何输入框上 → 清除焦点
        if (wasInInput) {
            // Only numeric fields count as inputs here.
            val clickedOnInput = numFields.values.any { it.isMouseOver(mouseX, mouseY) }
            if (!clickedOnInput) focused = null
        }
        return result
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        ScrollBar.shared.mouseDragged(mouseY, scrollOffset)?.let { scrollOffset = it; rebuildPositions(); return true }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A release the scrollbar reports as handled is consumed before reaching widgets.
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun removed() {
        // Stops any scrollbar interaction so the shared instance does not carry state into the
        // next screen.
        ScrollBar.shared.cancel(); super.removed()
    }

    /**
     * Screen.resize rebuilds widgets through init. Edits are snapshotted first so init restores
     * them instead of re-requesting from the server. If the overlay was open it is reopened
     * afterwards, which also restarts its 5-second timer.
     */
    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        val wasConfirmOpen = selfApplyConfirmOpen
        savePendingEdits()
        super.resize(minecraft, width, height)
        if (wasConfirmOpen) {
            // Reset first so openSelfApplyConfirmDialog starts from the normal state.
            selfApplyConfirmOpen = false
            openSelfApplyConfirmDialog()
        }
    }

    private fun renderScrollbar(context: GuiGraphics) {
        ScrollBar.shared.draw(context, width / 2 + dialogW() / 2 - 5, listStartY(), listAreaH(), totalRows, maxVisibleRows(), scrollOffset)
    }

    override fun isPauseScreen(): Boolean = false

    /**
     * The normal controls stay registered while the overlay is up and are only hidden; closing the
     * overlay rebuilds everything through init.
     */
    private fun setControlsVisible(visible: Boolean) {
        numFields.values.forEach { it.visible = visible }
        resetButtons.values.forEach { it.visible = visible }
        toggleButtons.values.forEach { it.visible = visible }
        saveButton?.visible = visible
        cancelButton?.visible = visible
        conditionsOpenButton?.visible = visible
    }

    /**
     * Snapshots edits before hiding the controls, so Cancel, which rebuilds via init, restores
     * them unchanged.
     */
    private fun openSelfApplyConfirmDialog() {
        selfApplyConfirmOpen = true
        selfApplyConfirmOpenedAt = System.currentTimeMillis()
        savePendingEdits()
        setControlsVisible(false)
        ScrollBar.shared.cancel()
        // Added after the existing widgets and before the overlay buttons, so it paints over the
        // hidden dialog and under the buttons.
        addRenderableOnly(Renderable { context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float ->
            renderSelfApplyConfirmBackground(context)
        })
        val cx = width / 2
        val cy = height / 2
        // Matches the 150 px tall background centered in renderSelfApplyConfirmBackground, so the
        // buttons sit 116 px below its top.
        val dialogY = cy - 75
        selfApplyConfirmButton = NineSliceButton(cx - 85, dialogY + 116, 80, 20,
            Component.translatable("cobblemarket.op.egg_confirm_yes"),
            { confirmSelfApply() })
        addRenderableWidget(selfApplyConfirmButton!!)
        selfApplyCancelButton = NineSliceButton(cx + 5, dialogY + 116, 80, 20,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeSelfApplyConfirmDialog() })
        addRenderableWidget(selfApplyCancelButton!!)
    }

    /**
     * Clearing and re-running init removes the overlay renderable and buttons. Because a snapshot
     * exists at this point, init restores edits rather than contacting the server.
     */
    private fun closeSelfApplyConfirmDialog() {
        selfApplyConfirmOpen = false
        selfApplyConfirmButton = null
        selfApplyCancelButton = null
        clearWidgets()
        init()
    }

    private fun savePendingEdits() {
        savedFieldTexts = numFields.mapValues { it.value.value }
        savedToggles = localToggles.toMap()
    }

    private fun confirmSelfApply() {
        // Same threshold as the countdown label: a click before 5000 ms have passed only plays the
        // fail sound.
        if (System.currentTimeMillis() - selfApplyConfirmOpenedAt < 5000) { playFailSound(); return }
        localToggles["blackSelfApply"] = true
        // The snapshot must include the new toggle, since closing rebuilds through init, which
        // replaces localToggles with savedToggles.
        savePendingEdits()
        closeSelfApplyConfirmDialog()
    }

    private fun renderSelfApplyConfirmBackground(context: GuiGraphics) {
        val cx = width / 2
        // Uses its own width, clamped to 200..340, independent of the main dialog's dialogW.
        val dialogW = minOf(340, width - 40).coerceAtLeast(200)
        val dialogH = 150
        val dx = cx - dialogW / 2
        val dialogY = height / 2 - dialogH / 2
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dx, dialogY, dialogW, dialogH, 0, 40)
        context.drawCenteredString(font,
            Component.translatable("cobblemarket.op.self_apply_confirm_title").withStyle(ChatFormatting.GOLD),
            cx, dialogY + 14, 0xFFFFFF)
    }

    private fun renderSelfApplyConfirmText(context: GuiGraphics) {
        val cx = width / 2
        val wrap = 240
        val dx = cx - 140
        val cy = height / 2
        // Must match the top used for the background (height/2 - 75) so the text lands inside it.
        val dialogY = cy - 75
        // 每行由警示段（红色）与说明段（白色）拼接，空段跳过，整行在 240px 内居中
        val lines = (1..9).map { i ->
            listOf(
                "cobblemarket.op.self_apply_l${i}_warn" to 0xFF5555,
                "cobblemarket.op.self_apply_l${i}_text" to 0xFFFFFF
            )
        }
        // Starts below the title drawn at dialogY + 14; each non-empty line advances 10 px, so 9
        // lines end near dialogY + 126, past the buttons at + 116.
        var y = dialogY + 36
        lines.forEach { segs ->
            val parts = segs.mapNotNull { (k, color) -> Component.translatable(k).string.takeIf { it.isNotEmpty() }?.let { it to color } }
            if (parts.isEmpty()) return@forEach
            val lineW = parts.sumOf { font.width(it.first) }
            // dx + 20 equals cx - 120, so a line of width w starts at cx - w/2; for example w =
            // 100 gives cx - 50.
            var x = dx + 20 + (wrap - lineW) / 2
            parts.forEach { (s, c) -> context.drawString(font, s, x, y, c); x += font.width(s) }
            y += 10
        }
    }

    private fun updateSelfApplyConfirmButtons() {
        // Integer division counts down whole seconds: after 2300 ms remaining is 5 - 2 = 3, and it
        // reaches 0 at 5000 ms.
        val remaining = 5 - (System.currentTimeMillis() - selfApplyConfirmOpenedAt) / 1000
        val canConfirm = remaining <= 0L
        selfApplyConfirmButton?.dimmed = !canConfirm
        selfApplyConfirmButton?.message =
            if (canConfirm) Component.translatable("cobblemarket.op.egg_confirm_yes")
            else Component.translatable("cobblemarket.op.egg_confirm_yes_countdown", remaining)
    }

    /**
     * An empty or unparseable field yields the server value passed as fallback.
     */
    private fun longOr(key: String, fallback: Long): Long =
        numFields[key]?.value?.toLongOrNull() ?: fallback

    private fun doubleOr(key: String, fallback: Double): Double =
        numFields[key]?.value?.toDoubleOrNull() ?: fallback

    private fun drawRowLine(context: GuiGraphics, dx: Int, y: Int) {
        context.fill(dx + 6, y, dx + dialogW() - 6, y + 1, 0xFF888888.toInt())
    }

    /**
     * Only the label is drawn here; the field and reset button are widgets positioned by
     * rebuildPositions.
     */
    private fun drawNumRow(context: GuiGraphics, row: Int, startY: Int, dx: Int, def: NumDef, key: String) {
        if (!isRowVisible(row)) return
        val y = startY + (row - scrollOffset) * rowHeight
        drawRowLine(context, dx, y)
        val now = System.currentTimeMillis()
        // Yellow while the server-adjusted marker set in refreshFrom is still running.
        val labelColor = if (now < (adjustedUntil[key] ?: 0L)) 0xFFFF55 else 0xFFFFFF
        val label = CardNames.label(def.labelKey)
        val labelW = ConfigFieldLayout.configLabelWidth(font, dialogW(), key, def.labelKey)
        context.drawString(font, TextUtil.truncateStyled(label, labelW), dx + 10, y + 7, labelColor)
    }

    private fun drawToggleRow(context: GuiGraphics, row: Int, startY: Int, dx: Int, labelKey: String) {
        if (!isRowVisible(row)) return
        val y = startY + (row - scrollOffset) * rowHeight
        drawRowLine(context, dx, y)
        // A "|" in the label text splits it into two lines drawn at y+3 and y+13; otherwise one
        // line at y+7.
        val labels = CardNames.labelString(labelKey).split("|")
        if (labels.size > 1) {
            labels.take(2).forEachIndexed { i, l -> context.drawString(font, l, dx + 10, y + 3 + i * 10, 0xFFFFFF) }
        } else {
            context.drawString(font, labels[0], dx + 10, y + 7, 0xFFFFFF)
        }
    }

    /**
     * Every row counts as hidden while the overlay is open, which also hides the list in render.
     */
    private fun isRowVisible(row: Int) = !selfApplyConfirmOpen && row >= scrollOffset && row < scrollOffset + maxVisibleRows()

    /**
     * Places every row widget at its scrolled y and toggles visibility. It must run after any
     * change to scrollOffset or after init, because widgets are never moved otherwise.
     */
    private fun rebuildPositions() {
        val dx = width / 2 - dialogW() / 2
        val startY = listStartY()
        var row = 0

        numDefs.forEach { (def, key) ->
            val y = startY + (row - scrollOffset) * rowHeight
            val field = numFields[key] ?: return@forEach
            val visible = isRowVisible(row)
            field.x = ConfigFieldLayout.configFieldX(font, dx, dialogW(), key, def.labelKey)
            field.setWidth(ConfigFieldLayout.configFieldWidth(font, dialogW(), key, def.labelKey))
            // The 16 px field and reset button sit 4 px into the 24 px row; the 22 px toggle below
            // uses a 1 px inset.
            field.y = y + 4
            field.visible = visible
            resetButtons[key]?.let {
                it.x = dx + dialogW() - 10 - 20; it.y = y + 4; it.visible = visible
            }
            row++
        }

        conditionsOpenButton?.let {
            val visible = isRowVisible(row)
            // The button sits left of where a reset button would be: 10 px margin, 20 px reset
            // slot, 2 px gap, 54 px width.
            it.x = dx + dialogW() - 10 - 20 - 2 - 54; it.y = startY + (row - scrollOffset) * rowHeight + 4; it.visible = visible
        }
        row++

        toggleDefs.forEach { (_, key) ->
            val y = startY + (row - scrollOffset) * rowHeight
            val btn = toggleButtons[key] ?: return@forEach
            btn.x = dx + dialogW() - 10 - 22; btn.y = y + 1; btn.visible = isRowVisible(row)
            row++
        }
    }
}
