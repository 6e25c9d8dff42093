/*
 * Shows an admin screen that lists point redemption codes fetched from the server and lets the
 * user copy, revoke or delete single codes, purge every dead code, and create new batches. Network
 * replies come in through the public on... handlers, which replace the cached entries or the
 * result state and then rebuild widgets. At most one dialog is open at a time, and anyDialogOpen()
 * gates which widgets exist and what render draws. Each dialog hides the main controls when it
 * opens. Closing it clears all widgets and calls init() again, which rebuilds the main view and
 * asks the server for a fresh list.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.LoadState
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointCodes
import com.braronix.cobblemarket.network.CreatePointCodesPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.PointCodeInfo
import com.braronix.cobblemarket.network.PointCodesCreatedPayload
import com.braronix.cobblemarket.network.PointCodesPayload
import com.braronix.cobblemarket.network.PurgePointCodesPayload
import com.braronix.cobblemarket.network.RequestPlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.RequestPointCodesPayload
import com.braronix.cobblemarket.network.RevokePointCodePayload
import com.braronix.cobblemarket.platform.sendToServer

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Holds every piece of UI state for the list and its three dialogs as mutable fields, so each open
 * or close method must reset its own fields before the screen is rebuilt.
 */
class PointsCodeScreen : Screen(Component.translatable("cobblemarket.points.code.title")) {
    private val panelWidth = 296
    private val rowHeight = 22
    private val listStartY = 68
    /**
     * Reserves space below the background panel, which renderBackground uses to find where the
     * panel ends.
     */
    private val PANEL_BOTTOM_INSET = 32
    // 列表底部留白
    private val CONTENT_BOTTOM_INSET = 48
    private val GAP = 4
    private val DIVIDER_HALF = 150
    /**
     * Holds the last list received from the server, replaced as a whole in onPointCodes; it stays
     * empty until the first reply arrives.
     */
    private var entries: List<PointCodeInfo> = emptyList()
    private val loadState = LoadState()

    // --- Scroll ---
    private var scrollOffset = 0
    /**
     * Index of the hovered row within the visible window, not within entries; -1 means no row is
     * hovered.
     */
    private var hoveredRow = -1
    /**
     * Holds the copy and revoke buttons of the visible rows only, so they must be rebuilt whenever
     * scrollOffset or entries change.
     */
    private val rowButtons = mutableListOf<NineSliceButton>()
    private var backButton: NineSliceButton? = null
    private var createButton: NineSliceButton? = null

    private fun leftX() = width / 2 - panelWidth / 2
    /**
     * Counts the rows that fit between listStartY and the bottom inset, never fewer than 1; for
     * example, a height of 240 gives (240 - 48 - 68) / 22 = 5 rows.
     */
    private fun maxVisible() = maxOf(1, (height - CONTENT_BOTTOM_INSET - listStartY) / rowHeight)

    // --- 创建兑换码弹窗 ---
    private var createOpen = false
    private val createW = 268
    /**
     * The dialog is a fixed 268 by 300 box centred on the screen, and the purge and revoke prompts
     * reuse the same rectangle.
     */
    private fun createH() = 300
    private fun createX() = width / 2 - createW / 2
    private fun createY() = height / 2 - createH() / 2
    private var amountField: EditBox? = null
    private var countField: EditBox? = null
    private var usesField: EditBox? = null
    private var daysField: EditBox? = null
    private var boundField: EditBox? = null
    private var createConfirmButton: NineSliceButton? = null
    private var createCancelButton: NineSliceButton? = null

    // 名字补全
    private var suggestions: List<String> = emptyList()
    private var suggestionsOpen = false
    /**
     * Set when the bound-name field changes and cleared once a suggestion request is sent, which
     * gives the debounce in checkSuggestDebounce.
     */
    private var suggestDirty = false
    private var lastSuggestEdit = 0L
    /**
     * Holds the prefix of the latest suggestion request, so replies for older prefixes can be told
     * apart and dropped.
     */
    private var lastRequestPrefix = ""
    private var suppressSuggest = false  // 程序填入时跳过补全流程
    private val suggestionButtons = mutableListOf<NineSliceButton>()
    private val MAX_SUGGESTION_ROWS = 6

    // 创建结果
    private var createdCodes: List<String> = emptyList()
    private var createdFilePath: String? = null
    private var createdSummary: String? = null

    // --- 吊销弹窗 ---
    private var revokeTarget: PointCodeInfo? = null
    private var revokeConfirmButton: NineSliceButton? = null
    private var revokeCancelButton: NineSliceButton? = null

    // --- 清理失效 ---
    private var purgeButton: NineSliceButton? = null
    private var purgeOpen = false
    private var purgeCount = 0
    private var purgeConfirmButton: NineSliceButton? = null
    private var purgeCancelButton: NineSliceButton? = null

    private fun anyDialogOpen(): Boolean = createOpen || revokeTarget != null || purgeOpen
    /**
     * Hides the main buttons instead of removing them, because a dialog close calls clearWidgets()
     * and init(), which recreate them anyway.
     */
    private fun hideMainControls() {
        backButton?.visible = false
        createButton?.visible = false
        purgeButton?.visible = false
        rowButtons.forEach { it.visible = false }
        // Cancels any scroll bar drag in progress so it cannot keep moving the list under a
        // dialog.
        ScrollBar.shared.cancel()
    }

    /** 可用=剩余次数>0 且未过期；其余即失效。 */
    private fun isDead(e: PointCodeInfo, now: Long) =
        e.remainingUses <= 0 || (e.expiresAt in 1 until now)

    // --- 执行结果 ---
    private var resultMsg: String? = null
    private var resultUntil = 0L

    /**
     * Runs on first open, on resize, and after every dialog close, so each run re-requests the
     * code list from the server.
     */
    override fun init() {
        super.init()
        val lx = leftX()
        // Adds an icon button at the panel's top-left with an empty action.
        addRenderableWidget(
            NineSliceButton(lx, 18, 16, 16, Component.literal(""),
                { },
                iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/info.png"),
                iconTexW = 48,
                iconTexH = 48,
                iconScale = 0.25f))
        backButton = NineSliceButton(
            lx + panelWidth - 50, 13, 50, 16,
            Component.literal(""),
            { minecraft?.setScreen(AdminScreen()) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back")
        ).also { addRenderableWidget(it) }

        createButton = NineSliceButton(
            lx + panelWidth - 60, 40, 60, 16,
            Component.translatable("cobblemarket.points.code.create_button"),
            { openCreateDialog() }
        ).also { addRenderableWidget(it) }

        // Placed directly left of the create button with a GAP of 4 between them, both 60 wide.
        purgeButton = NineSliceButton(
            lx + panelWidth - 60 - GAP - 60, 40, 60, 16,
            Component.translatable("cobblemarket.points.code.purge_button"),
            { openPurgeDialog() }
        ).also { addRenderableWidget(it) }

        sendToServer(RequestPointCodesPayload())
        // Row buttons are built from the current entries at once; until the server replies there
        // are none.
        rebuildRowButtons()
    }

    // --- 服务端回执 ---

    fun onPointCodes(payload: PointCodesPayload) {
        entries = payload.entries
        loadState.markLoaded()
        // Clamps the old offset to the new list length; for example, offset 7 with 10 entries and
        // 5 visible rows becomes 5, and with 3 entries it becomes 0.
        scrollOffset = scrollOffset.coerceIn(0, maxOf(0, payload.entries.size - maxVisible()))
        // Cancels any scroll bar drag, since a drag begun on the old list length would no longer
        // match the new one.
        ScrollBar.shared.cancel()
        rebuildRowButtons()
    }

    fun onPointCodesCreated(payload: PointCodesCreatedPayload) {
        createdCodes = payload.codes
        // An empty path from the server is stored as null, and the create dialog shows the path
        // only when it is non-null.
        createdFilePath = payload.filePath.ifEmpty { null }
        createdSummary = payload.message.string
        if (payload.success) {
            sendToServer(RequestPointCodesPayload()) // 刷新列表
        }
        // 弹窗仍打开时重排其控件，保留已输入内容
        if (createOpen) layoutCreateDialog()
    }

    /**
     * Handles the generic success or failure reply used by revoke and purge, and shows the message
     * both in chat and on screen for 3 seconds.
     */
    fun onMarketResult(payload: MarketResultPayload) {
        resultMsg = payload.message.string
        resultUntil = System.currentTimeMillis() + 3000
        if (payload.success) {
            minecraft?.player?.displayClientMessage(payload.message.copy().withStyle(ChatFormatting.GREEN), false)
            // 成功后关闭弹窗并刷新列表
            if (revokeTarget != null) {
                // Closing the revoke or purge dialog calls init(), which also requests the list
                // again.
                closeRevokeDialog()
            }
            if (purgeOpen) {
                closePurgeDialog()
            }
            sendToServer(RequestPointCodesPayload())
        } else {
            minecraft?.player?.displayClientMessage(payload.message.copy().withStyle(ChatFormatting.RED), false)
            playFailSound()
        }
    }

    // --- 行按钮 ---

    private fun rebuildRowButtons() {
        // Every old row button is removed from the screen before the list is cleared, so no stale
        // button stays clickable.
        rowButtons.forEach { removeWidget(it) }
        rowButtons.clear()
        // Returns with no rows while a dialog is open, so no row buttons sit under the dialog.
        if (anyDialogOpen()) return
        val lx = leftX()
        val visible = entries.drop(scrollOffset).take(maxVisible())
        visible.forEachIndexed { i, entry ->
            val y = listStartY + i * rowHeight
            // Centres the 14-high buttons in the 22-high row, which is an offset of 4.
            val btnY = y + (rowHeight - 14) / 2

            rowButtons.add(NineSliceButton(
                lx + panelWidth - 8 - 72, btnY, 34, 14,
                Component.translatable("cobblemarket.points.code.copy"),
                {
                    // Copies the formatted full code, while the row itself shows only a truncated
                    // form.
                    minecraft?.keyboardHandler?.setClipboard(PointCodes.format(entry.code))
                    resultMsg = Component.translatable("cobblemarket.points.code.copied").string
                    resultUntil = System.currentTimeMillis() + 3000
                }
            ).also { addRenderableWidget(it) })

            // Uses the same usable test as isDead but inverted; the label reads revoke for live
            // codes and delete for dead ones, and both send the same revoke payload.
            val usable = entry.remainingUses > 0 && (entry.expiresAt == 0L || entry.expiresAt > System.currentTimeMillis())
            rowButtons.add(NineSliceButton(
                lx + panelWidth - 8 - 34, btnY, 34, 14,
                Component.translatable(
                    if (usable) "cobblemarket.points.code.revoke"
                    else "cobblemarket.points.code.delete"
                ),
                { openRevokeDialog(entry) }
            ).also { addRenderableWidget(it) })
        }
    }

    // --- 创建弹窗 ---

    private fun openCreateDialog() {
        createOpen = true
        // Clears any result from a previous batch so the new dialog opens empty.
        createdCodes = emptyList()
        createdFilePath = null
        createdSummary = null
        hideMainControls()
        rebuildCreateDialogWidgets()
    }

    private fun closeCreateDialog() {
        createOpen = false
        suggestions = emptyList(); suggestionsOpen = false
        suggestDirty = false; suggestionButtons.clear()
        createdCodes = emptyList(); createdFilePath = null; createdSummary = null
        amountField = null; countField = null; usesField = null; daysField = null
        boundField = null; createConfirmButton = null; createCancelButton = null
        // Rebuilds the whole screen from scratch, because the dialog's fields and buttons are not
        // tracked anywhere else once these references are nulled.
        clearWidgets(); init()
    }

    /**
     * Removes any earlier dialog widgets first so a second call cannot leave duplicates on the
     * screen.
     */
    private fun rebuildCreateDialogWidgets() {
        amountField?.let { removeWidget(it) }
        countField?.let { removeWidget(it) }
        usesField?.let { removeWidget(it) }
        daysField?.let { removeWidget(it) }
        boundField?.let { removeWidget(it) }
        createConfirmButton?.let { removeWidget(it) }
        createCancelButton?.let { removeWidget(it) }

        val cx = createX() + createW / 2
        val fx = cx - 48
        var y = createY() + 40

        // Each call places one box at the current y and then moves y down 24, so the five fields
        // land at createY + 40, 64, 88, 112 and 136.
        fun field(hintKey: String, maxLen: Int, numeric: Boolean): EditBox {
            val f = EditBox(font, fx, y, 96, 16, Component.literal("")).apply {
                setHint(Component.translatable(hintKey).withStyle(ChatFormatting.GRAY))
                // Rejects any edit that would make the text longer than maxLen, or that would add
                // a non-digit to a numeric field, so the amount box takes at most 12 digits, which
                // always fits in a Long.
                setFilter { s ->
                    s.length <= maxLen && (!numeric || s.all { c -> c.isDigit() })
                }
            }
            addRenderableWidget(f)
            y += 24
            return f
        }

        amountField = field("cobblemarket.points.code.ph_amount", 12, true)
        countField = field("cobblemarket.points.code.ph_count", 3, true)
        usesField = field("cobblemarket.points.code.ph_uses", 3, true)
        daysField = field("cobblemarket.points.code.ph_days", 5, true)
        boundField = field("cobblemarket.points.code.ph_bound", 16, false)

        // 绑定名字补全：输入后延迟请求，选中一条即填入并收起
        boundField?.setResponder {
            // A value set by code, as when a suggestion is picked, consumes the flag once and
            // starts no new request.
            if (suppressSuggest) { suppressSuggest = false; return@setResponder }
            suggestDirty = true
            lastSuggestEdit = System.currentTimeMillis()
        }

        // The buttons sit 28 pixels above the dialog's bottom edge, at a fixed height of 300 minus
        // 28.
        val btnY = createY() + createH() - 28
        createConfirmButton = NineSliceButton(
            cx - 75, btnY, 70, 18,
            Component.translatable("cobblemarket.points.code.generate"),
            { confirmCreate() }
        ).also { addRenderableWidget(it) }

        createCancelButton = NineSliceButton(
            cx + 5, btnY, 70, 18,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeCreateDialog() }
        ).also { addRenderableWidget(it) }
    }

    /**
     * Empty or unparsable fields become 0, so a blank amount, count or uses fails the check below.
     */
    private fun confirmCreate() {
        val amount = amountField?.value?.toLongOrNull() ?: 0L
        val count = countField?.value?.toIntOrNull() ?: 0
        val uses = usesField?.value?.toIntOrNull() ?: 0
        val days = daysField?.value?.toIntOrNull() ?: 0
        // Days is not checked, so an empty days field is sent as 0.
        if (amount <= 0 || count <= 0 || uses <= 0) {
            resultMsg = Component.translatable("cobblemarket.points.invalid_amount").string
            resultUntil = System.currentTimeMillis() + 3000
            playFailSound()
            return
        }
        val bound = boundField?.value?.trim() ?: ""
        // The payload goes out with no local state change; the reply arrives through
        // onPointCodesCreated.
        sendToServer(CreatePointCodesPayload(amount, count, uses, days, bound))
        // 不关弹窗：等服务端 onPointCodesCreated 回执后展示生成的兑换码
    }

    // --- 吊销弹窗 ---

    private fun openRevokeDialog(entry: PointCodeInfo) {
        revokeTarget = entry
        hideMainControls()
        val cx = width / 2
        // Chooses between revoke and delete wording with the same live test used for the row
        // button.
        val stillUsable = entry.remainingUses > 0 &&
            (entry.expiresAt == 0L || entry.expiresAt > System.currentTimeMillis())
        revokeConfirmButton = NineSliceButton(
            cx - 75, height / 2 + 20, 70, 18,
            Component.translatable(
                if (stillUsable) "cobblemarket.points.code.revoke_confirm"
                else "cobblemarket.points.code.delete_confirm"
            ),
            {
                // Reads revokeTarget at click time rather than capturing entry, so nothing is sent
                // if the dialog was already closed.
                revokeTarget?.let { target ->
                    sendToServer(RevokePointCodePayload(target.code))
                }
            }
        ).also { addRenderableWidget(it) }

        revokeCancelButton = NineSliceButton(
            cx + 5, height / 2 + 20, 70, 18,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeRevokeDialog() }
        ).also { addRenderableWidget(it) }
    }

    private fun closeRevokeDialog() {
        revokeTarget = null
        revokeConfirmButton = null
        revokeCancelButton = null
        clearWidgets(); init()
    }

    // --- 名字补全 ---

    /** 服务端回执名字补全。过期响应（前缀已变）直接丢弃：列表由最新一次请求主导。 */
    fun onNameSuggestions(payload: PlayerNameSuggestionsPayload) {
        // Ignores replies that arrive after the create dialog has closed.
        if (!createOpen) return
        val current = boundField?.value?.trim() ?: ""
        // Drops a reply whose prefix no longer matches the trimmed field, so a slow answer for
        // "ab" cannot replace the list for "abc".
        if (current != lastRequestPrefix) return
        suggestions = payload.names
        // Keeps the dropdown closed when the field has been cleared, even if names came back.
        suggestionsOpen = suggestions.isNotEmpty() && !boundField?.value.isNullOrBlank()
        rebuildSuggestionList()
        // 下拉框变化后重新布局弹窗控件
        layoutCreateDialog()
    }

    /**
     * Called every frame from render; a request goes out only after 250 ms without edits, so an
     * edit at t = 1000 is sent by the first frame at or after t = 1250.
     */
    private fun checkSuggestDebounce() {
        if (!suggestDirty) return
        if (System.currentTimeMillis() - lastSuggestEdit < 250) return
        suggestDirty = false
        lastRequestPrefix = boundField?.value?.trim() ?: ""
        sendToServer(RequestPlayerNameSuggestionsPayload(lastRequestPrefix))
    }

    private fun rebuildSuggestionList() {
        suggestionButtons.forEach { removeWidget(it) }
        suggestionButtons.clear()
        if (!suggestionsOpen) return
        val field = boundField ?: return
        // Shows at most MAX_SUGGESTION_ROWS names, each 14 high, starting 18 below the field's
        // top, which is 2 pixels under the 16-high box.
        suggestions.take(MAX_SUGGESTION_ROWS).forEachIndexed { i, name ->
            addRenderableWidget(
                NineSliceButton(
                    field.x, field.y + 18 + i * 14, field.width, 14,
                    Component.literal(name),
                    {
                        // 选中：填入并收起下拉框
                        suppressSuggest = true
                        // suppressSuggest is set just before this so that the responder does not
                        // treat the picked name as typing.
                        boundField?.value = name
                        suggestionsOpen = false
                        rebuildSuggestionList()
                        layoutCreateDialog()
                    }
                ).also { suggestionButtons.add(it) }
            )
        }
    }

    /** 重排弹窗控件位置：字段间距 24，按钮位于弹窗底部。 */
    private fun layoutCreateDialog() {
        // Uses the same coordinates as rebuildCreateDialogWidgets, so moving widgets here matches
        // where they were first created.
        val cx = createX() + createW / 2
        val fx = cx - 48
        var y = createY() + 40
        listOf(amountField, countField, usesField, daysField, boundField).forEach { f ->
            f?.let { it.x = fx; it.y = y }
            y += 24
        }
        val btnY = createY() + createH() - 28
        createConfirmButton?.let { it.x = cx - 75; it.y = btnY }
        createCancelButton?.let { it.x = cx + 5; it.y = btnY }
        laySuggestionList()

    }

    /**
     * Moves the suggestion buttons to follow the bound field after a relayout.
     */
    private fun laySuggestionList() {
        val field = boundField ?: return
        suggestionButtons.forEachIndexed { i, b ->
            b.x = field.x
            b.y = field.y + 18 + i * 14
        }
    }

    // --- 清理失效 ---

    private fun openPurgeDialog() {
        val now = System.currentTimeMillis()
        // Counts dead codes in the cached list, which can differ from the server if the list is
        // stale.
        purgeCount = entries.count { isDead(it, now) }
        // With nothing to purge, only a short message is shown and no dialog opens.
        if (purgeCount == 0) {
            resultMsg = Component.translatable("cobblemarket.points.code.purge_none").string
            resultUntil = System.currentTimeMillis() + 3000
            return
        }
        purgeOpen = true
        hideMainControls()
        val cx = width / 2
        purgeConfirmButton = NineSliceButton(
            cx - 75, height / 2 + 20, 70, 18,
            Component.translatable("cobblemarket.points.code.purge_confirm"),
            { sendToServer(PurgePointCodesPayload()) }
        ).also { addRenderableWidget(it) }
        purgeCancelButton = NineSliceButton(
            cx + 5, height / 2 + 20, 70, 18,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closePurgeDialog() }
        ).also { addRenderableWidget(it) }
    }

    private fun closePurgeDialog() {
        purgeOpen = false
        purgeCount = 0
        purgeConfirmButton = null
        purgeCancelButton = null
        clearWidgets()
        init()
    }

    // --- 渲染 ---

    private fun drawPanelSlice(context: GuiGraphics, texture: ResourceLocation, x: Int, y: Int, sliceH: Int = 16) {
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        context.pose().scale(0.5f, (0.5f * sliceH) / 16f, 1f)
        context.blit(texture, 0, 0, 0f, 0f, 640, 32, 640, 32)
        context.pose().popPose()
    }

    private fun renderScrollbar(context: GuiGraphics) {
        ScrollBar.shared.draw(context, leftX() + panelWidth - 5, listStartY, height - CONTENT_BOTTOM_INSET - listStartY,
            entries.size, maxVisible(), scrollOffset)
    }

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Centres a 320-wide panel, which is the width drawPanelSlice produces.
        val panelLeft = width / 2 - 160
        val panelTop = 2
        val panelBottom = height - PANEL_BOTTOM_INSET
        val sliceH = 16

        drawPanelSlice(context, PANEL_TOP, panelLeft, panelTop)
        var y = panelTop + sliceH
        // Tiles middle slices between the top and bottom pieces, and the last one is cut short to
        // fit; for example, panelBottom 208 puts the final middle slice at y 178 with height 192 -
        // 178 = 14.
        while (y < panelBottom - sliceH) {
            drawPanelSlice(context, PANEL_MID, panelLeft, y, minOf(sliceH, panelBottom - sliceH - y))
            y += sliceH
        }
        drawPanelSlice(context, PANEL_BOT, panelLeft, panelBottom - sliceH)
        if (!anyDialogOpen()) {
            context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.title").withStyle(ChatFormatting.GOLD), width / 2, 20, 0xFFFFFF)
        }
        // 列表行背景
        val visible = maxVisible()
        entries.drop(scrollOffset).take(visible).forEachIndexed { i, _ ->
            val ry = listStartY + i * rowHeight
            // Passes 1 for the hovered row and 0 for all others.
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, leftX(), ry, panelWidth, rowHeight,
                if (i == hoveredRow) 1 else 0, 120)
        }
        if (anyDialogOpen()) {
            // Every dialog dims the screen and uses the same background rectangle.
            drawScreenDimMask(context, width, height)
            drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, createX(), createY(), createW, createH(), 0, 40)
        }
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Runs the suggestion debounce here because this screen has no other per-frame hook.
        checkSuggestDebounce()
        super.render(context, mouseX, mouseY, delta)
        val cx = width / 2

        if (anyDialogOpen()) {
            renderDialogForeground(context)
            // Returns early, so the list text, tooltip and scroll bar are not drawn under a
            // dialog.
            return
        }

        // Table area
        val tableTop = 56
        drawPanelDivider(context, leftX() + panelWidth / 2, tableTop + GAP)

        if (entries.isEmpty()) {
            context.drawCenteredString(font, Component.translatable(loadState.emptyKey("cobblemarket.points.code.empty")).withStyle(ChatFormatting.GRAY), cx, listStartY + 24, 0xAAAAAA)
        } else {
            val nowMs = System.currentTimeMillis()
            val lx = leftX()
            entries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, e ->
                val y = listStartY + i * rowHeight + 7
                // 兑换码截断显示
                context.drawString(font, PointCodes.format(e.code).take(9) + "…", lx + 6, y, 0xFFDD99)
                context.drawString(font, "×${e.remainingUses}/${e.totalUses}", lx + 66, y, 0xFFFFFF)
                context.drawString(font, CurrencyService.amountText(e.amount, MarketCurrency.POINTS), lx + 110, y, 0xFFAA00)
                // 状态
                val (statusKey, statusColor) = when {
                    // The used status is checked before the expired one, so a code that is both
                    // used up and past its expiry shows as used.
                    e.remainingUses <= 0 -> "cobblemarket.points.code.status_used" to 0x888888
                    e.expiresAt in 1 until nowMs -> "cobblemarket.points.code.status_expired" to 0x888888
                    else -> "cobblemarket.points.code.status_usable" to 0x55FF55
                }
                context.drawString(font, Component.translatable(statusKey), lx + 172, y, statusColor)
            }

            if (entries.size > maxVisible()) {
                // Shows the visible range when the list overflows; for example, offset 0, 5 rows
                // and 12 entries gives "1-5 / 12".
                context.drawCenteredString(font, "${scrollOffset + 1}-${minOf(scrollOffset + maxVisible(), entries.size)} / ${entries.size}", cx, height - 49, 0x888888)
            }

            // Hover tooltip
            val hoveredEntry = if (hoveredRow >= 0) entries.getOrNull(scrollOffset + hoveredRow) else null
            if (hoveredEntry != null) {
                val tooltipFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                val lines = mutableListOf<Component>()
                lines.add(
                    if (hoveredEntry.boundName.isEmpty())
                        Component.translatable("cobblemarket.points.code.tip_unbound")
                    else Component.translatable("cobblemarket.points.code.tip_bound", hoveredEntry.boundName)
                )
                lines.add(
                    if (hoveredEntry.expiresAt == 0L) Component.translatable("cobblemarket.points.code.tip_never")
                    else Component.translatable("cobblemarket.points.code.tip_expires",
                        Instant.ofEpochMilli(hoveredEntry.expiresAt).atZone(ZoneId.systemDefault()).format(tooltipFmt))
                )
                lines.add(Component.translatable("cobblemarket.points.code.tip_created_by", hoveredEntry.createdBy))
                context.renderComponentTooltip(font, lines, mouseX, mouseY)
            }
        }

        // 执行结果提示
        resultMsg?.let { msg ->
            if (System.currentTimeMillis() < resultUntil) {
                // Drawn for 3 seconds after resultUntil was set; after that the message is kept
                // but not shown.
                context.drawCenteredString(font, msg, cx, height - 32 - 30, 0x55FF55)
            }
        }
        renderScrollbar(context)
    }

    private fun renderDialogForeground(context: GuiGraphics) {
        val cx = width / 2

        // Checks purge first, then revoke, then create, so only one dialog's text is drawn even if
        // several flags were set.
        when {
            // 清理确认弹窗
            purgeOpen -> {
                context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.purge_title").withStyle(ChatFormatting.GOLD), cx, createY() + 20, 0xFFFFFF)
                context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.purge_body", purgeCount), cx, createY() + 40, 0xFFFFFF)
                context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.revoke_warn").withStyle(ChatFormatting.RED), cx, createY() + 54, 0xFFFFFF)
            }
            // 吊销警告弹窗
            revokeTarget != null -> {
                context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.revoke_title").withStyle(ChatFormatting.GOLD), cx, createY() + 20, 0xFFFFFF)
                val target = revokeTarget!!
                val stillUsable = target.remainingUses > 0 && (target.expiresAt == 0L || target.expiresAt > System.currentTimeMillis())
                context.drawCenteredString(font, Component.translatable(
                    if (stillUsable) "cobblemarket.points.code.revoke_body"
                    else "cobblemarket.points.code.delete_body",
                    PointCodes.format(target.code).take(9) + "…"), cx, createY() + 40, 0xFFFFFF)
                context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.revoke_warn").withStyle(ChatFormatting.RED), cx, createY() + 54, 0xFFFFFF)
            }
            // 创建弹窗
            createOpen -> {
                context.drawCenteredString(
                    font,
                    Component.translatable("cobblemarket.points.code.create_title").withStyle(ChatFormatting.GOLD),
                    cx,
                    createY() + 16,
                    0xFFFFFF
                )

                // Right-aligns each label so it ends 4 pixels left of the field column.
                val labelX = createX() + createW / 2 - 48 - 4
                listOf(
                    "cobblemarket.points.code.label_amount",
                    "cobblemarket.points.code.label_count",
                    "cobblemarket.points.code.label_uses",
                    "cobblemarket.points.code.label_days",
                    "cobblemarket.points.code.label_bound"
                ).forEachIndexed { i, key ->
                    val label = Component.translatable(key).string
                    // Adds 4 to each field's y, at the 24-pixel spacing, so each label sits level
                    // with its box.
                    context.drawString(font, label, labelX - font.width(label), createY() + 44 + i * 24, 0xFFFFFF)
                }

                // 生成结果展示
                var resultY = createY() + 40 + 5 * 24
                // The message of a refused create stands above the last result.
                resultMsg?.takeIf { System.currentTimeMillis() < resultUntil }?.let { context.drawCenteredString(font, it, cx, resultY, 0x55FF55); resultY += 13 }
                createdSummary?.let { summary ->
                    context.drawCenteredString(font, summary, cx, resultY, 0x55FF55)
                    resultY += 13
                    val filePath = createdFilePath
                    // When the server returns no codes but a file path, the path is shown instead
                    // of a code preview.
                    if (createdCodes.isEmpty() && filePath != null) {
                        context.drawCenteredString(font, filePath, cx, resultY, 0xFFDD99)
                    } else {
                        // Shows at most 8 codes, and a "more" line counts the rest; for example,
                        // 20 codes give 8 lines plus a remainder of 12.
                        val preview = createdCodes.take(8)
                        preview.forEach { code ->
                            context.drawCenteredString(font, PointCodes.format(code), cx, resultY, 0xFFDD99)
                            resultY += 11
                        }
                        if (createdCodes.size > preview.size) {
                            context.drawCenteredString(font, Component.translatable("cobblemarket.points.code.more", createdCodes.size - preview.size), cx, resultY, 0x888888)
                        }
                    }
                }
            }
        }
    }

    // --- 滚动与输入 ---

    /** 任一 EditBox 是否持有焦点。 */
    private fun isInputFocused(): Boolean =
        focused === amountField || focused === countField || focused === usesField ||
            focused === daysField || focused === boundField

    /**
     * Tests the mouse against each field's rectangle, with the left and top edges inside and the
     * right and bottom edges outside.
     */
    private fun isMouseOverAnyInput(mx: Double, my: Double): Boolean =
        listOf(amountField, countField, usesField, daysField, boundField).any { f ->
            f != null && mx >= f.x && mx < f.x + f.width && my >= f.y && my < f.y + f.height
        }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val wasInInput = isInputFocused()
        val handled = super.mouseClicked(mouseX, mouseY, button)
        // Clicking outside every field drops focus from the one that had it, so typing stops going
        // there.
        if (wasInInput && !isMouseOverAnyInput(mouseX, mouseY)) setFocused(null)
        // The scroll bar is tried only for left clicks that nothing else handled, with no dialog
        // open and more entries than visible rows.
        if (!handled && !anyDialogOpen() && button == 0 && entries.size > maxVisible()) {
            val newOffset = ScrollBar.shared.mouseClicked(mouseX, mouseY, scrollOffset)
            if (newOffset != null) { scrollOffset = newOffset; rebuildRowButtons(); return true }
        }
        return handled
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        // A non-null offset from the shared scroll bar means a drag moved the list, so the row
        // buttons are rebuilt.
        val newOffset = ScrollBar.shared.mouseDragged(mouseY, scrollOffset)
        if (newOffset != null) { scrollOffset = newOffset; rebuildRowButtons(); return true }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (ScrollBar.shared.mouseReleased()) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (anyDialogOpen()) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        val max = maxOf(0, entries.size - maxVisible())
        if (max <= 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        // Wheel up gives a positive amount and moves the list toward the top; fractional amounts
        // are cut toward zero, so 0.5 moves nothing and the event goes on to super.
        val newOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, max)
        if (newOffset == scrollOffset) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        scrollOffset = newOffset
        rebuildRowButtons()
        return true
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        super.mouseMoved(mouseX, mouseY)
        hoveredRow = if (anyDialogOpen()) -1 else {
            val index = ((mouseY - listStartY) / rowHeight).toInt()
            // The mouseY >= listStartY check is needed because toInt cuts toward zero, so a point
            // 8 pixels above the list would otherwise give index 0; the upper bound keeps the
            // index off empty rows at the end of the list.
            if (mouseY >= listStartY && index in 0 until minOf(maxVisible(), entries.size - scrollOffset)) index else -1
        }
    }

    /**
     * Keeps a singleplayer game running while this screen is open.
     */
    override fun isPauseScreen() = false

    private companion object {
        const val MAX_INLINE_ROWS = 8
        const val TOP_ROW_Y = 40
        const val COL_CODE = 6
        const val COL_USES = 66
        const val COL_AMOUNT = 110
        const val COL_STATUS = 172

        /**
         * The three pieces drawn by renderBackground: one top slice, tiled middle slices, and one
         * bottom slice.
         */
        val PANEL_TOP: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_panel_top.png")
        val PANEL_MID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_panel_middle.png")
        val PANEL_BOT: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/market_panel_bottom.png")
    }
}
