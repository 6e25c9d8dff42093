/*
 * Admin client screen with six tabs: loan blocks, card holders, card-application blocks, credit
 * adjustment, a change log and a credit ranking. Each tab sends a request payload to the server,
 * and the matching on… handler stores the reply and clamps the shared scrollOffset; most handlers
 * also flag a row-button rebuild, which render carries out. Two modal dialogs, the block
 * confirmation (open while pendingName is non-empty) and the credit dialog (open while
 * creditTarget is set), hide the main controls and close by clearing all widgets and calling init.
 * A debounced name-suggestion list drops down under the tab's query field.
 */
package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.render.renderScaledGuiItemIcon
import com.braronix.cobblemarket.client.LoadState
import com.braronix.cobblemarket.client.TooltipPlacement
import com.braronix.cobblemarket.client.activeCurrencyUnit
import com.braronix.cobblemarket.client.currencyUnitWidth
import com.braronix.cobblemarket.client.drawCurrencyUnit
import com.braronix.cobblemarket.client.formatPriceLong
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.client.suppressCurrencyIcons
import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.network.AdminCardApplyBlockPayload
import com.braronix.cobblemarket.network.AdminCardApplyUnblockPayload
import com.braronix.cobblemarket.network.AdminCreditSetPayload
import com.braronix.cobblemarket.network.AdminLoanBlockPayload
import com.braronix.cobblemarket.network.AdminLoanUnblockPayload
import com.braronix.cobblemarket.network.CardApplyBlockInfo
import com.braronix.cobblemarket.network.CardApplyBlockListPayload
import com.braronix.cobblemarket.network.CardHolderEntry
import com.braronix.cobblemarket.network.CardHolderListPayload
import com.braronix.cobblemarket.network.CreditAdjustListPayload
import com.braronix.cobblemarket.network.CreditLookupPayload
import com.braronix.cobblemarket.network.CreditRankPayload
import com.braronix.cobblemarket.network.CreditRowInfo
import com.braronix.cobblemarket.network.FinanceChangesPayload
import com.braronix.cobblemarket.network.LoanBlockInfo
import com.braronix.cobblemarket.network.LoanBlockListPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PlayerNameSuggestionsPayload
import com.braronix.cobblemarket.network.RequestCardApplyBlockListPayload
import com.braronix.cobblemarket.network.RequestCardHolderListPayload
import com.braronix.cobblemarket.network.RequestCardRevokePayload
import com.braronix.cobblemarket.network.RequestCreditAdjustListPayload
import com.braronix.cobblemarket.network.RequestCreditLookupPayload
import com.braronix.cobblemarket.network.RequestCreditRankPayload
import com.braronix.cobblemarket.network.RequestFinanceChangesPayload
import com.braronix.cobblemarket.network.RequestLoanBlockListPayload
import com.braronix.cobblemarket.network.RequestPlayerNameSuggestionsPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/**
 * The back button replaces this screen with MeowthBankScreen instead of returning to a stored
 * parent screen, so nothing here survives leaving.
 */
class AdminFinanceScreen : Screen(Component.translatable("cobblemarket.finance.title")) {
    /**
     * Width of the list panel in pixels. Every row, field and button is placed from leftX = width
     * / 2 - panelWidth / 2, so on a 427 px wide screen the panel starts at x 65.
     */
    private val panelWidth = 296
    /**
     * Height of one list row. Page row i sits at listStartY() + i * rowHeight, and maxVisible
     * divides the free height by this value.
     */
    private val rowHeight = 24

    // 标签栏；超过 3 个标签时分两排
    private val tabRowY = 44
    /**
     * With the six entries in TABS this is 2, which moves formRowY down by 18 to 80 (44 + 14 + 4 +
     * 18). listStartY() is then 104 on form tabs and 84 on the others.
     */
    private val tabRows = if (TABS.size <= 3) 1 else 2

    /** 表单行（玩家名+时长 / 查询框）基线；多排标签时往下压 tabRows-1 排高度 */
    private val formRowY = tabRowY + 14 + 4 + (tabRows - 1) * 18

    /** 列表起始 Y：带表单行的标签（[FORM_TABS]）在表单行下方留 24，其余只留 4 */
    private fun listStartY(): Int = formRowY + if (currentTab in FORM_TABS) 24 else 4

    /**
     * Index into TABS: 0 loan blocks, 1 card holders, 2 card-application blocks, 3 credit
     * adjustment, 4 change log, 5 credit ranking. The when blocks over this value send every
     * unmatched index, in practice 4, to the change-log branch.
     */
    private var currentTab = 0
    /** 各列表的拉取状态（决定空列表时的文案） */
    private val blockLoadState = LoadState()
    private val cardLoadState = LoadState()
    private val creditAdjustLoadState = LoadState()
    private val changesLoadState = LoadState()
    private val creditRankLoadState = LoadState()

    /**
     * Kept in TABS order, so tabButtons[i] switches to tab i; renderCardTabIcons relies on this
     * index match to find where to draw the card icons.
     */
    private val tabButtons = mutableListOf<NineSliceButton>()

    /**
     * Name input shared by the loan-block and card-application-block tabs. On every tab except 3
     * it is also the field that queryField hands to the suggestion logic.
     */
    private var nameField: EditBox? = null
    private var durationField: EditBox? = null
    /**
     * Opens the block confirmation. applyTabVisibility switches its label between loan wording and
     * card-application wording.
     */
    private var blockButton: NineSliceButton? = null

    /**
     * Loan blocks from the last LoanBlockListPayload, kept in the order the server sent them.
     */
    private var entries: List<LoanBlockInfo> = emptyList()
    /**
     * Index of the hovered row within the visible page, not within the list, or -1.
     * renderBackground recomputes it every frame, and the list renderers add scrollOffset to it to
     * find the entry.
     */
    private var hoveredRow: Int = -1
    /**
     * First list index shown. One value is shared by all tabs: it is reset to 0 on a tab switch
     * and clamped whenever a list arrives or the wheel moves.
     */
    private var scrollOffset = 0

    // 行按钮重建推迟到下一次 render（见 requestRowRebuild）
    private var rowRebuildPending = false
    /**
     * Unblock buttons for tabs 0 and 2, one per visible row. rebuildRowButtons removes and
     * recreates them.
     */
    private val rowButtons = mutableListOf<NineSliceButton>()

    /**
     * Card holders. An entry can hold a purple card, a black card or both, and each card held gets
     * its own revoke button.
     */
    private var cardEntries: List<CardHolderEntry> = emptyList()
    /** 持卡者每行的吊销按钮及其卡种 */
    private val cardButtons = mutableListOf<Pair<NineSliceButton, String>>()
    /** 办卡封禁名单 */
    private val cardBanLoadState = LoadState()
    private var cardBanEntries: List<CardApplyBlockInfo> = emptyList()

    /** 额度调整列表 */
    private var creditRows: List<CreditRowInfo> = emptyList()
    /** 额度调整页上次自动刷新时刻（每 2s 一次；排名页手动刷新） */
    private var lastCreditRefreshAt = 0L
    /** 额度调整页的玩家名查询框 */
    private var creditQueryField: EditBox? = null
    /** 按名查询目标额度，返回后打开调额框 */
    private var creditQueryButton: NineSliceButton? = null
    /**
     * Adjust buttons for the visible rows of tab 3 or tab 5.
     */
    private val creditButtons = mutableListOf<NineSliceButton>()
    /** 额度调整框的当前目标；非空即框开着 */
    private var creditTarget: CreditRowInfo? = null
    /**
     * Digit-only input for the new limit. openCreditDialog creates it and closeCreditDialog sets
     * it back to null.
     */
    private var creditAmountField: EditBox? = null
    private var creditReasonField: EditBox? = null
    /**
     * Confirm and cancel buttons of the credit dialog.
     */
    private val creditDialogButtons = mutableListOf<NineSliceButton>()

    /** 额度排名（手动刷新） */
    private var rankRows: List<CreditRowInfo> = emptyList()
    /**
     * Shares its position with blockButton and creditQueryButton; applyTabVisibility shows only
     * one of the three.
     */
    private var rankRefreshButton: NineSliceButton? = null

    /**
     * 变更记录一行：行文、悬停明细，以及悬停明细中需要补画货币单位的行号
     */
    private data class ChangeLine(
        val text: Component,
        val tooltip: List<Component>,
        val tooltipUnitLines: Set<Int> = emptySet(),
    )
    /**
     * Built once per FinanceChangesPayload by buildChangeLine, so rendering does not rebuild the
     * components every frame.
     */
    private var changeLines: List<ChangeLine> = emptyList()
    private var backButton: NineSliceButton? = null
    private var infoButton: NineSliceButton? = null

    /**
     * Target name of the open block confirmation. An empty string means no confirmation dialog is
     * open, which dialogOpen and several early returns test.
     */
    private var pendingName = ""
    /**
     * Raw duration text, sent to the server unchanged. A blank value is shown as permanent in the
     * dialog.
     */
    private var pendingDuration = ""
    /** 确认框的理由输入 */
    private var reasonField: EditBox? = null
    /**
     * Confirm and cancel buttons of the block confirmation dialog.
     */
    private var confirmButtons = mutableListOf<NineSliceButton>()

    /** 确认框是办卡封禁（需选卡种）还是贷款封禁 */
    private var pendingIsCardBan = false

    /**
     * Card kind sent with a card-application block. It is reset to purple each time the
     * confirmation opens or closes.
     */
    private var pendingCardKind = "purple"

    /** 办卡封禁确认框的卡种选择按钮 */
    private val cardKindButtons = mutableListOf<NineSliceButton>()

    /**
     * Names from the last accepted suggestion reply. Buttons are made only for the slice starting
     * at suggestScroll, at most eight of them.
     */
    private var suggestions: List<String> = emptyList()
    private var suggestionsOpen = false
    /**
     * A field responder sets this on each edit. It is cleared once checkSuggestDebounce sends the
     * request, or when the list is closed.
     */
    private var suggestDirty = false
    /**
     * Time in ms of the latest edit. The request waits until 250 ms have passed since this time.
     */
    private var lastSuggestEdit = 0L
    private var suggestScroll = 0
    /**
     * Set right before a programmatic setValue from a suggestion pick, so the responder skips that
     * one change and clears the flag.
     */
    private var suppressSuggest = false
    /**
     * Prefix of the suggestion request in flight. A reply is applied only if the field still holds
     * exactly this text, and null causes every reply to be dropped.
     */
    private var lastRequestPrefix: String? = null
    private val suggestionButtons = mutableListOf<NineSliceButton>()

    /**
     * Runs on first open, on resize and after each dialog closes (through clearWidgets and then
     * init). It therefore recreates every widget and has to carry state such as typed text across
     * by itself.
     */
    override fun init() {
        super.init()

        val leftX = width / 2 - panelWidth / 2

        backButton = NineSliceButton(
            leftX + panelWidth - 50,
            13,
            50,
            16,
            Component.literal(""),
            {
                // Leaves for the bank screen. All state held by this screen is discarded.
                minecraft?.setScreen(MeowthBankScreen())
            },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ).also { addRenderableWidget(it) }

        // Info button with an empty action; it exists only to show its tooltip on hover.
        infoButton = NineSliceButton(
            width / 2 - 148,
            18,
            16,
            16,
            Component.literal(""),
            {},
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/info.png"),
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.25f,
        ).apply {
            setTooltip(Tooltip.create(Component.translatable("cobblemarket.finance.info_tip")))
        }.also { addRenderableWidget(it) }

        rebuildTabs()

        // Read from the previous nameField before it is replaced, so a rebuild keeps the typed
        // name. The duration field has no such carry-over.
        val savedNameInput = nameField?.value.orEmpty()
        nameField = EditBox(font, leftX + 2, formRowY, 120, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.finance.player_name"))
            setResponder {
                // A suggestion pick sets suppressSuggest before it changes the text. This branch
                // consumes the flag, so only that one change is ignored.
                if (suppressSuggest) {
                    suppressSuggest = false
                    return@setResponder
                }
                // Any other edit marks the suggestions stale and restarts the 250 ms wait measured
                // in checkSuggestDebounce.
                suggestDirty = true
                lastSuggestEdit = System.currentTimeMillis()
            }
            addWidget(this)
            addRenderableWidget(this)
            // Assigned after setResponder, so restoring the saved text counts as an edit and
            // starts the suggestion debounce.
            value = savedNameInput
        }

        // Free-text duration. Its value is copied into pendingDuration when the confirmation
        // opens.
        durationField = EditBox(font, leftX + 126, formRowY, 90, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.ban.duration"))
            addWidget(this)
            addRenderableWidget(this)
        }

        // Shared by tabs 0 and 2. openConfirmDialog reads currentTab to decide whether the dialog
        // is a loan block or a card-application block.
        blockButton = NineSliceButton(
            leftX + 220,
            formRowY,
            width = 76,
            height = 16,
            message = Component.translatable("cobblemarket.finance.block"),
            onPress = { openConfirmDialog() },
        ).also { addRenderableWidget(it) }

        // 额度调整：查询框+调整按钮；额度排名：刷新按钮
        val saved = creditQueryField?.value.orEmpty()
        // Sits at the same spot as nameField but is 214 px wide. Only tab 3 shows it, and
        // queryField returns it on that tab.
        creditQueryField = EditBox(font, leftX + 2, formRowY, 214, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.finance.player_name"))
            setResponder {
                if (suppressSuggest) { suppressSuggest = false; return@setResponder }
                suggestDirty = true
                lastSuggestEdit = System.currentTimeMillis()
            }
            addWidget(this)
            addRenderableWidget(this)
        }.also { it.value = saved }

        // Looks the typed player up on the server. The CreditLookupPayload reply opens the credit
        // dialog through onCreditLookup.
        creditQueryButton = NineSliceButton(
            leftX + 220, formRowY, width = 76, height = 16,
            message = Component.translatable("cobblemarket.finance.credit_adjust"),
            onPress = { queryCreditTarget() },
        ).also { addRenderableWidget(it) }

        // Tab 5 has no automatic refresh; this button sends the same request the tab sends when it
        // is entered.
        rankRefreshButton = NineSliceButton(
            leftX + 220, formRowY, width = 76, height = 16,
            message = Component.translatable("cobblemarket.finance.rank_refresh"),
            onPress = { sendToServer(RequestCreditRankPayload()) },
        ).also { addRenderableWidget(it) }

        // Runs after all form widgets exist, so the ones not used by currentTab are hidden at
        // once.
        applyTabVisibility()
        scrollOffset = 0
        requestRowRebuild()
        // Runs on every init, including each dialog close, so the list is fetched from the server
        // again after a change.
        requestCurrentTabData()
    }

    /** 拉当前标签页数据 */
    private fun requestCurrentTabData() {
        // Maps the tab index to its list request; tab 4 falls through to the change-log request.
        when (currentTab) {
            0 -> sendToServer(RequestLoanBlockListPayload())
            1 -> sendToServer(RequestCardHolderListPayload())
            2 -> sendToServer(RequestCardApplyBlockListPayload())
            3 -> sendToServer(RequestCreditAdjustListPayload())
            5 -> sendToServer(RequestCreditRankPayload())
            else -> sendToServer(RequestFinanceChangesPayload())
        }
    }

    /** 调额页用查询框，其余标签用玩家名输入框 */
    private fun queryField(): EditBox? =
        if (currentTab == 3) creditQueryField else nameField

    /** 建/重建标签按钮；多于 3 个标签时分两排居中 */
    private fun rebuildTabs() {
        // The old tab buttons are removed first, so repeated calls do not leave duplicates behind.
        tabButtons.forEach { removeWidget(it) }
        tabButtons.clear()
        // Up to three tabs fit on one row. Above that the count is split in two, with the first
        // row taking the larger half: 6 tabs give 3 per row, and 5 tabs give 3 then 2.
        val perRow = if (TABS.size <= 3) 3 else (TABS.size + 1) / 2
        val gap = 4
        // groupBy on index / perRow yields the rows in order. Each row is centred on its own
        // summed width plus 4 px gaps, so with the current tabs row 0 is 80 + 48 + 80 + 8 = 216 px
        // wide and row 1 is 3 * 80 + 8 = 248 px.
        TABS.indices.groupBy { it / perRow }.forEach { (row, idxInRow) ->
            val rowW = idxInRow.sumOf { TABS[it].width } + gap * (idxInRow.size - 1)
            var x = width / 2 - rowW / 2
            // Rows are 18 px apart (14 px buttons plus 4 px of space), which matches the 18 added
            // to formRowY for each extra row.
            val y = tabRowY + row * 18
            idxInRow.forEach { i ->
                val spec = TABS[i]
                tabButtons.add(
                    NineSliceButton(x, y, spec.width, 14,
                        if (spec.icon) Component.literal("") else Component.translatable(spec.key),
                        { switchTab(i) },
                        tooltip = if (spec.icon) Component.translatable(spec.key) else null,
                    ),
                )
                addRenderableWidget(tabButtons.last())
                x += spec.width + gap
            }
        }
        // Gives the button of currentTab its selected look after a rebuild.
        updateTabButtons()
    }

    private fun updateTabButtons() {
        tabButtons.forEachIndexed { i, b -> b.setSelectedVisual(i == currentTab) }
    }

    /**
     * Clicking the tab that is already active does nothing, so its list is not requested again.
     */
    private fun switchTab(tab: Int) {
        if (currentTab == tab) return
        currentTab = tab
        // Scroll and hover are reset because the new list has a different length and different
        // rows.
        scrollOffset = 0
        hoveredRow = -1
        updateTabButtons()
        // Closing the list and setting lastRequestPrefix to null also causes any reply still in
        // flight for the old field to be dropped.
        suggestionsOpen = false
        suggestDirty = false
        lastRequestPrefix = null
        // With suggestionsOpen false, rebuildSuggestionList hides the suggestion buttons and
        // requests a row rebuild.
        rebuildSuggestionList()
        applyTabVisibility()
        requestRowRebuild()
        requestCurrentTabData()
    }

    /** 按当前标签显示对应的表单控件 */
    private fun applyTabVisibility() {
        // Tabs 0 and 2 use the name, duration and block controls. Tabs 1 and 4 show no form
        // controls at all.
        val onList = currentTab == 0 || currentTab == 2
        nameField?.visible = onList
        durationField?.visible = onList
        blockButton?.visible = onList
        // 封禁按钮文案随标签切换
        blockButton?.message = Component.translatable(
            if (currentTab == 2) "cobblemarket.finance.block_card_apply"
            else "cobblemarket.finance.block",
        )

        val onCredit = currentTab == 3
        creditQueryField?.visible = onCredit
        creditQueryButton?.visible = onCredit

        rankRefreshButton?.visible = currentTab == 5
    }

    /**
     * Stores the loan-block list whatever tab is showing. The clamp keeps the offset within
     * 0..size - maxVisible, so with 5 entries and 3 visible rows an offset of 4 becomes 2.
     */
    fun onLoanBlocks(payload: LoanBlockListPayload) {
        entries = payload.entries
        blockLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, (entries.size - maxVisible()).coerceAtLeast(0))
        requestRowRebuild()
    }

    fun onCardHolders(payload: CardHolderListPayload) {
        cardEntries = payload.entries
        cardLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, (cardEntries.size - maxVisible()).coerceAtLeast(0))
        requestRowRebuild()
    }

    fun onCardApplyBlocks(payload: CardApplyBlockListPayload) {
        cardBanEntries = payload.entries
        cardBanLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, (cardBanEntries.size - maxVisible()).coerceAtLeast(0))
        requestRowRebuild()
    }

    fun onCreditRows(payload: CreditAdjustListPayload) {
        creditRows = payload.rows
        creditAdjustLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, (creditRows.size - maxVisible()).coerceAtLeast(0))
        requestRowRebuild()
    }

    /**
     * Same storage and clamp as the other list handlers; this list is drawn with rank numbers.
     */
    fun onCreditRank(payload: CreditRankPayload) {
        rankRows = payload.rows
        creditRankLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, (rankRows.size - maxVisible()).coerceAtLeast(0))
        requestRowRebuild()
    }

    /** 查询结果返回：打开该玩家的额度调整框 */
    fun onCreditLookup(payload: CreditLookupPayload) {
        openCreditDialog(payload.row)
    }

    /** 调额页：按查询框里的名字请求额度；名字为空则提示失败 */
    private fun queryCreditTarget() {
        // Blank or whitespace-only input plays the fail sound and sends nothing.
        val name = creditQueryField?.value?.trim()?.takeIf { it.isNotEmpty() } ?: run {
            playFailSound()
            return
        }
        sendToServer(RequestCreditLookupPayload(name))
    }

    /**
     * Server reply to any admin action. It is shown in chat, green on success and red on failure,
     * and is followed by a reload of the current tab so the list reflects the change.
     */
    fun onResult(payload: MarketResultPayload) {
        minecraft?.player?.displayClientMessage(
            payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED),
            false,
        )
        requestCurrentTabData()
    }

    /**
     * Number of rows that fit between listStartY() and 48 px above the bottom. At height 240 on a
     * form tab this is (240 - 48 - 104) / 24 = 3; a screen that is too short gives 0, never a
     * negative value.
     */
    private fun maxVisible(): Int = maxOf(0, (height - 48 - listStartY()) / rowHeight)

    /**
     * Length of the list the current tab draws. It is used for hover limits, background rows and
     * the scroll clamp.
     */
    private fun rowCount(): Int = when (currentTab) {
        0 -> entries.size
        1 -> cardEntries.size
        2 -> cardBanEntries.size
        3 -> creditRows.size
        5 -> rankRows.size
        else -> changeLines.size
    }

    /** 是否有确认框或额度调整框开着 */
    private fun dialogOpen() = pendingName.isNotEmpty() || creditTarget != null

    /** 先隐藏现有行按钮，待下一次 render 时重建 */
    private fun requestRowRebuild() {
        // Old buttons are hidden at once, so nothing stale can be clicked before the next render
        // rebuilds them. The flag also merges several requests made in one frame into a single
        // rebuild.
        rowButtons.forEach { it.visible = false }
        cardButtons.forEach { it.first.visible = false }
        creditButtons.forEach { it.visible = false }
        rowRebuildPending = true
    }

    /** 按当前标签与滚动位置重建行内按钮；建议栏或对话框开着时不建 */
    private fun rebuildRowButtons() {
        // All three button groups are removed on every call, so switching tabs leaves no buttons
        // from the previous tab.
        rowButtons.forEach { removeWidget(it) }
        rowButtons.clear()
        cardButtons.forEach { removeWidget(it.first) }
        cardButtons.clear()
        creditButtons.forEach { removeWidget(it) }
        creditButtons.clear()
        // While suggestions or a dialog are up, the rows get no buttons. Closing either one leads
        // to another rebuild, through rebuildSuggestionList or through the init that closes a
        // dialog.
        if (suggestionsOpen || dialogOpen()) return

        val leftX = width / 2 - panelWidth / 2
        if (currentTab == 0) {
            // Only the visible page gets buttons (drop(scrollOffset).take(maxVisible())), so the
            // button on page row i acts on list index scrollOffset + i.
            entries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, entry ->
                val btn = NineSliceButton(
                    leftX + panelWidth - 60,
                    listStartY() + i * rowHeight + 3,
                    56, 16,
                    Component.translatable("cobblemarket.finance.unblock"),
                    { sendToServer(AdminLoanUnblockPayload(entry.playerUuid)) },
                )
                btn.visible = pendingName.isEmpty()
                rowButtons.add(btn)
                addRenderableWidget(btn)
            }
            return
        }

        if (currentTab == 2) {
            // 每行一个解除按钮
            cardBanEntries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, entry ->
                val btn = NineSliceButton(
                    leftX + panelWidth - 60,
                    listStartY() + i * rowHeight + 3,
                    56, 16,
                    Component.translatable("cobblemarket.finance.unblock"),
                    { sendToServer(AdminCardApplyUnblockPayload(entry.playerUuid, entry.cardKind)) },
                )
                rowButtons.add(btn)
                addRenderableWidget(btn)
            }
            return
        }

        if (currentTab == 1) {
            // 吊销按钮从右缘往左排：黑卡在右、紫卡在左，各自的卡图标画在按钮左侧（见 iconXOf）
            val rightEdge = leftX + panelWidth - 8
            val btnW = 44
            val iconW = 16
            val gap = 4
            cardEntries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, e ->
                val y = listStartY() + i * rowHeight + 4
                // The cursor starts at leftX + 288. A black card's button covers leftX + 244..288,
                // and the cursor then moves 72 px (button 44, gap 4, icon 16, two gaps) to leftX +
                // 216. A purple button therefore lands at leftX + 172 with its icon at 152, which
                // matches iconXOf.
                var cursor = rightEdge
                if (e.holdsBlack) {
                    val x = cursor - btnW
                    val w = NineSliceButton(x, y, btnW, 16,
                        Component.translatable("cobblemarket.card.manage_revoke"),
                        { sendToServer(RequestCardRevokePayload(e.uuid, "black")) })
                    cardButtons.add(w to "black"); addRenderableWidget(w)
                    cursor -= btnW + gap + iconW + gap + gap
                }
                if (e.holdsPurple) {
                    val x = cursor - btnW
                    val w = NineSliceButton(x, y, btnW, 16,
                        Component.translatable("cobblemarket.card.manage_revoke"),
                        { sendToServer(RequestCardRevokePayload(e.uuid, "purple")) })
                    cardButtons.add(w to "purple"); addRenderableWidget(w)
                }
            }
            return
        }

        // 额度调整/额度排名：每行末尾一个调整按钮
        if (currentTab != 3 && currentTab != 5) return
        // Tabs 3 and 5 share this code; only the source list differs.
        val rows = if (currentTab == 5) rankRows else creditRows
        val adjustBtnW = 64
        // The button starts 68 px left of the panel's right edge and is 64 px wide. This is the
        // same strip that creditRowRect keeps tooltips out of.
        val adjustBtnX = 68
        rows.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, row ->
            val btn = NineSliceButton(
                leftX + panelWidth - adjustBtnX, listStartY() + i * rowHeight + 4, adjustBtnW, 16,
                Component.translatable("cobblemarket.finance.credit_adjust"),
                {
                    // 持卡者的额度不可调整
                    if (row.hasCard) playFailSound() else openCreditDialog(row)
                },
                tooltip = if (row.hasCard) Component.translatable("cobblemarket.finance.credit_card_fixed_tip") else null,
            )
            // 持卡者行的按钮置灰
            btn.setDimmed(row.hasCard)
            creditButtons.add(btn)
            addRenderableWidget(btn)
        }
    }

    /** 打开对话框时隐藏主界面控件 */
    private fun hideMainControls() {
        // Suggestion buttons are not touched here; both dialog openers close the suggestion list
        // themselves right after this call.
        nameField?.visible = false
        durationField?.visible = false
        blockButton?.visible = false
        backButton?.visible = false
        infoButton?.visible = false
        tabButtons.forEach { it.visible = false }
        rowButtons.forEach { it.visible = false }
        cardButtons.forEach { it.first.visible = false }
        creditQueryField?.visible = false
        creditQueryButton?.visible = false
        rankRefreshButton?.visible = false
        creditButtons.forEach { it.visible = false }
    }

    /**
     * Needs a non-blank name in nameField; otherwise it only plays the fail sound. Setting
     * pendingName is what makes dialogOpen true.
     */
    private fun openConfirmDialog() {
        val name = nameField?.value?.trim()?.takeIf { it.isNotEmpty() } ?: run { playFailSound(); return }
        pendingName = name
        pendingDuration = durationField?.value?.trim().orEmpty()
        // The dialog kind is fixed from the tab at open time. confirmBlock later reads
        // pendingIsCardBan, not currentTab.
        pendingIsCardBan = currentTab == 2
        pendingCardKind = "purple"
        cardKindButtons.forEach { removeWidget(it) }
        cardKindButtons.clear()
        hideMainControls()
        // 关闭建议栏
        suggestionsOpen = false
        suggestDirty = false
        lastRequestPrefix = null
        rebuildSuggestionList()

        val centerX = width / 2
        // Centred vertically using confirmDialogH(), which renderDialogBackground computes the
        // same way, so the drawn panel and the widgets line up. For example, height 240 with a
        // loan block gives 120 - 74 = 46.
        val dialogY = height / 2 - confirmDialogH() / 2
        // 对话框背景
        addRenderableOnly(AdminFinanceConfirmDialogRenderable(this))

        // 卡种选择行（仅办卡封禁）
        val kindShift = if (pendingIsCardBan) 24 else 0
        // Card-application blocks insert a 24 px card-kind row, which moves the reason field and
        // the buttons down by kindShift.
        if (pendingIsCardBan) buildCardKindButtons(centerX, dialogY)
        // Placed at dialogY + 92, below the target, operator and duration lines drawn at +40, +58
        // and +76.
        reasonField = EditBox(font, centerX - 80, dialogY + 92 + kindShift, 160, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.finance.reason"))
            // The filter rejects any edit that would make the text longer than 100 characters.
            setFilter { it.length <= 100 }
            addRenderableWidget(this)
        }

        confirmButtons.forEach { removeWidget(it) }
        confirmButtons.clear()

        val sure = NineSliceButton(
            centerX - 85,
            dialogY + 118 + kindShift,
            80, 20,
            Component.translatable(
                if (pendingIsCardBan) "cobblemarket.finance.confirm_card_apply" else "cobblemarket.finance.confirm_block",
            ),
            { confirmBlock() },
        )
        val cancel = NineSliceButton(
            centerX + 5,
            dialogY + 118 + kindShift,
            80, 20,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeConfirmDialog() },
        )
        confirmButtons.add(sure)
        confirmButtons.add(cancel)
        addRenderableWidget(sure)
        addRenderableWidget(cancel)
    }

    /**
     * Drawn by the background renderable added in openConfirmDialog. The geometry is recomputed
     * from the current size instead of being stored, so it still matches after a resize.
     */
    internal fun renderDialogBackground(context: GuiGraphics) {
        val width = width
        val height = height
        val centerX = width / 2
        // The dialog is up to 300 px wide, at least 200, and otherwise the screen width minus 40:
        // width 280 gives 240, and width 220 gives 200.
        val panelW = minOf(300, width - 40).coerceAtLeast(200)
        val dialogX = centerX - panelW / 2
        val totalH = confirmDialogH()
        val dialogY = height / 2 - totalH / 2

        // Dims everything behind the dialog before the panel is drawn.
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, panelW, totalH, 0, 40)

        context.drawCenteredString(
            font,
            Component.translatable(
                if (pendingIsCardBan) "cobblemarket.finance.confirm_card_apply_title"
                else "cobblemarket.finance.confirm_title",
            ).withStyle(ChatFormatting.GOLD),
            centerX,
            dialogY + 14,
            0xFFFFFF,
        )

        val lm = dialogX + 12
        context.drawString(
            font,
            Component.translatable("cobblemarket.finance.target").string + pendingName,
            lm,
            dialogY + 40,
            0xFFFFFF,
        )
        context.drawString(
            font,
            Component.translatable("cobblemarket.ban.by").string + (minecraft?.player?.name?.string ?: ""),
            lm,
            dialogY + 58,
            0xFFFFFF,
        )
        // A blank pendingDuration is labelled permanent.
        context.drawString(
            font,
            Component.translatable("cobblemarket.finance.duration_label").string +
                    pendingDuration.ifBlank { Component.translatable("cobblemarket.ban.permanent").string },
            lm,
            dialogY + 76,
            0xFFFFFF,
        )
        // Label only; the two kind buttons next to it come from buildCardKindButtons at dialogY +
        // 90.
        if (pendingIsCardBan) {
            context.drawString(
                font,
                Component.translatable("cobblemarket.finance.card_kind"),
                lm,
                dialogY + 94,
                0xFFFFFF,
            )
        }
    }

    /**
     * Sends the payload that matches the dialog kind, with the trimmed reason, which may be empty.
     */
    private fun confirmBlock() {
        val reason = reasonField?.value?.trim().orEmpty()
        if (pendingIsCardBan) {
            sendToServer(AdminCardApplyBlockPayload(pendingName, pendingCardKind, pendingDuration, reason))
        } else {
            sendToServer(AdminLoanBlockPayload(pendingName, pendingDuration, reason))
        }
        // closeConfirmDialog rebuilds the widgets through init, which restores the old name. The
        // fields are cleared afterwards so the new widgets start empty.
        closeConfirmDialog()
        nameField?.setValue("")
        durationField?.setValue("")
    }

    /** 卡种选择：紫卡/黑卡两项单选 */
    private fun buildCardKindButtons(centerX: Int, dialogY: Int) {
        // Uses the same width rule as renderDialogBackground, so the row fits inside the drawn
        // panel.
        val panelW = minOf(300, width - 40).coerceAtLeast(200)
        val dialogX = centerX - panelW / 2
        val gap = 4
        val labelW = 64
        val rowX = dialogX + 12 + labelW
        // The two buttons share the width left after the 12 px margins, the 64 px label column and
        // one gap. A 300 px panel gives (300 - 24 - 64 - 4) / 2 = 104 px each, with 40 as the
        // floor.
        val btnW = ((panelW - 24 - labelW - gap) / 2).coerceAtLeast(40)
        // Acts as a radio pair: pressing one stores its kind and re-marks every button by index,
        // so exactly one shows as selected.
        listOf("purple" to "cobblemarket.card.purple_name", "black" to "cobblemarket.card.black_name")
            .forEachIndexed { i, (kind, nameKey) ->
                val b = NineSliceButton(
                    rowX + i * (btnW + gap), dialogY + 90, btnW, 16,
                    message = CardNames.label(nameKey),
                    onPress = { pendingCardKind = kind; cardKindButtons.forEachIndexed { j, o -> o.setSelectedVisual(j == i) } },
                )
                // The starting selection follows pendingCardKind, which openConfirmDialog has just
                // reset to purple.
                b.setSelectedVisual(kind == pendingCardKind)
                cardKindButtons.add(b); addRenderableWidget(b)
            }
    }

    /** 确认框高：办卡封禁多一行卡种选择 */
    private fun confirmDialogH(): Int = DIALOG_H + if (pendingIsCardBan) 24 else 0

    /**
     * All pending state is reset before clearWidgets and init, because init and render read
     * pendingName to decide whether a dialog is open.
     */
    private fun closeConfirmDialog() {
        pendingName = ""
        pendingDuration = ""
        pendingIsCardBan = false
        pendingCardKind = "purple"
        reasonField = null
        cardKindButtons.forEach { removeWidget(it) }
        cardKindButtons.clear()
        confirmButtons.forEach { removeWidget(it) }
        confirmButtons.clear()
        // clearWidgets also drops the dialog background renderable and the reason field; init then
        // rebuilds the main screen from scratch.
        clearWidgets()
        init()
    }

    /** 额度调整框：新额度与理由输入 */
    private fun openCreditDialog(row: CreditRowInfo) {
        // A non-null creditTarget is the open flag for this dialog, checked by dialogOpen, render
        // and onNameSuggestions.
        creditTarget = row
        hideMainControls()
        suggestionsOpen = false
        suggestDirty = false
        lastRequestPrefix = null
        rebuildSuggestionList()

        val cx = width / 2
        val y = height / 2 - CREDIT_DIALOG_H / 2
        // 对话框背景
        addRenderableOnly(AdminFinanceCreditDialogRenderable(this))

        creditAmountField = EditBox(font, cx - 80, y + 76, 160, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.finance.credit_new_limit"))
            // Accepts digits only, at most 15 of them, so the largest possible input
            // (999,999,999,999,999) fits in a Long. toLongOrNull in confirmCreditSet can then fail
            // only on an empty field.
            setFilter { it.length <= 15 && it.all(Char::isDigit) }
            // Prefilled with the current limit, so confirming without edits sends it back
            // unchanged.
            value = row.limit.toString()
            addWidget(this); addRenderableWidget(this)
        }
        creditReasonField = EditBox(font, cx - 80, y + 100, 160, 16, Component.literal("")).apply {
            setHint(Component.translatable("cobblemarket.finance.reason"))
            setFilter { it.length <= 100 }
            addWidget(this); addRenderableWidget(this)
        }

        creditDialogButtons.forEach { removeWidget(it) }
        creditDialogButtons.clear()
        val sure = NineSliceButton(
            cx - 85, y + 126, 80, 20,
            Component.translatable("cobblemarket.finance.confirm_set"),
            { confirmCreditSet() },
        )
        val cancel = NineSliceButton(
            cx + 5, y + 126, 80, 20,
            Component.translatable("cobblemarket.buy_confirm.cancel"),
            { closeCreditDialog() },
        )
        creditDialogButtons.add(sure); creditDialogButtons.add(cancel)
        addRenderableWidget(sure); addRenderableWidget(cancel)
    }

    /**
     * Returns at once when no target is set. Otherwise it recomputes the dialog geometry from the
     * current screen size, as renderDialogBackground does.
     */
    internal fun renderCreditDialogBackground(context: GuiGraphics) {
        val row = creditTarget ?: return
        val sw = width
        val sh = height
        val cx = sw / 2
        val panelW = minOf(300, sw - 40).coerceAtLeast(200)
        val dialogX = cx - panelW / 2
        val y = sh / 2 - CREDIT_DIALOG_H / 2

        drawScreenDimMask(context, sw, sh)
        suppressCurrencyIcons = false
        drawNineSlice(
            context,
            DIALOG_BACKGROUND_TEXTURE,
            dialogX,
            y,
            panelW,
            CREDIT_DIALOG_H,
            0,
            40,
        )

        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.finance.credit_dialog_title").withStyle(ChatFormatting.GOLD),
            cx,
            y + 14,
            0xFFFFFF,
        )
        val lm = dialogX + 12
        context.drawString(
            font,
            Component.translatable("cobblemarket.finance.target").string + row.playerName,
            lm,
            y + 40,
            0xFFFFFF,
        )
        // 货币单位在文字后单独补画
        val limLabel = Component.translatable(
            "cobblemarket.finance.credit_current",
            formatPriceLong(row.limit), Component.literal(""),
        )
        // The translation gets an empty third argument, so no unit text is printed; the unit is
        // drawn right after the measured text width instead.
        context.drawString(font, limLabel, lm, y + 58, 0x55FFFF)
        drawCurrencyUnit(context, font, false, lm + font.width(limLabel), y + 58, 0x55FFFF)
    }

    private fun confirmCreditSet() {
        val row = creditTarget ?: return
        // An empty input parses to null, which plays the fail sound and leaves the dialog open.
        val limit = creditAmountField?.value?.trim()?.toLongOrNull()
        if (limit == null || limit < 0L) {
            playFailSound()
            return
        }
        // The target is sent by player name, not by uuid, together with the trimmed reason.
        sendToServer(AdminCreditSetPayload(row.playerName, limit, creditReasonField?.value?.trim().orEmpty()))
        closeCreditDialog()
        // Cleared after closeCreditDialog because its init restores the previous query text.
        creditQueryField?.setValue("")
    }

    private fun closeCreditDialog() {
        creditTarget = null
        creditAmountField = null
        creditReasonField = null
        creditDialogButtons.forEach { removeWidget(it) }
        creditDialogButtons.clear()
        // As with the confirmation dialog, closing rebuilds the whole screen through init.
        clearWidgets()
        init()
    }

    /**
     * Reply to a suggestion request. It is applied only when no dialog is open and the reply
     * matches the current text.
     */
    fun onNameSuggestions(payload: PlayerNameSuggestionsPayload) {
        // 对话框开着时忽略
        if (pendingName.isNotEmpty() || creditTarget != null) return
        // 输入已变则丢弃过期响应
        val inputNow = queryField()?.value?.trim().orEmpty()
        // After the list is closed lastRequestPrefix is null, which no trimmed text equals, so any
        // late reply is dropped here.
        if (inputNow != lastRequestPrefix) return

        suggestions = payload.names
        // An empty reply or an emptied field keeps the list closed.
        suggestionsOpen = suggestions.isNotEmpty() &&
                !(queryField()?.value.isNullOrBlank())
        // A new set of names always starts at the top.
        suggestScroll = 0
        rebuildSuggestionList()
    }

    /**
     * Called every frame from render on FORM_TABS. It sends at most one request per burst of
     * edits.
     */
    private fun checkSuggestDebounce() {
        if (!suggestDirty) return
        // For example, with edits at 1000 ms and 1100 ms, the first frame at or after 1350 ms
        // sends one request with the text present at that moment.
        if (System.currentTimeMillis() - lastSuggestEdit < 250) return
        suggestDirty = false
        val prefix = queryField()?.value?.trim().orEmpty()
        // Remembered so that onNameSuggestions can drop replies for an older prefix. An empty
        // prefix is sent as well.
        lastRequestPrefix = prefix
        sendToServer(RequestPlayerNameSuggestionsPayload(prefix))
    }

    /**
     * Closing only hides the buttons and asks for the row buttons again. Opening replaces the
     * buttons with the current page of names.
     */
    private fun rebuildSuggestionList() {
        if (!suggestionsOpen) {
            suggestionButtons.forEach { it.visible = false }
            requestRowRebuild()
            return
        }
        suggestionButtons.forEach { removeWidget(it) }
        suggestionButtons.clear()

        val leftX = width / 2 - panelWidth / 2
        // Shows at most MAX_SUGGESTION_ROWS names starting at suggestScroll; for example, 12 names
        // scrolled by 4 show names 5 to 12.
        val visible = suggestions.drop(suggestScroll).take(MAX_SUGGESTION_ROWS)
        visible.forEachIndexed { i, name ->
            val y = formRowY + 18 + i * 14
            // Matches the width of the active field: 120 for nameField or 214 for
            // creditQueryField. 118 is used only when no field exists.
            val fieldWidth = queryField()?.width ?: 118
            val btn = NineSliceButton(leftX + 2, y, fieldWidth, 14, Component.literal(name), {
                // Set before setValue, so the responder ignores this change and no new lookup
                // starts for the picked name.
                suppressSuggest = true
                queryField()?.setValue(name)
                // 选中后不再弹出建议栏
                suggestDirty = false
                lastRequestPrefix = null
                suggestionsOpen = false
                rebuildSuggestionList()
            })
            suggestionButtons.add(btn)
            addRenderableWidget(btn)
        }
    }

    /**
     * Draws the panel and one background strip per visible row, and computes hoveredRow, which the
     * list renderers and tooltips read later in the same frame.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        MarketPanelBackground.draw(context, width, height)

        val leftX = width / 2 - panelWidth / 2
        val maxVisible = maxVisible()
        // Can be negative, or smaller than maxVisible on the last page; the hover test accepts
        // only rows below this count.
        val visibleRows = minOf(maxVisible, rowCount() - scrollOffset)

        val listStartY = listStartY()
        val rowsBottom = listStartY + maxVisible * rowHeight

        hoveredRow = -1
        // Hover stays at -1 while a dialog or the suggestion list is open, so no row highlights
        // and no tooltips appear then.
        if (!dialogOpen() && !suggestionsOpen) {
            if (mouseX in leftX..(leftX + panelWidth) && mouseY in listStartY..rowsBottom) {
                // Integer division by 24 picks the row: mouseY 130 with listStartY 104 gives (130
                // - 104) / 24 = 1.
                val row = ((mouseY - listStartY) / rowHeight)
                if (row in 0 until visibleRows) hoveredRow = row
            }
        }

        // maxOf(0, ...) keeps the loop empty when scrollOffset is past the end of a shorter list.
        for (i in 0 until minOf(maxVisible, maxOf(0, rowCount() - scrollOffset))) {
            val rowY = listStartY + i * rowHeight
            // State 1 selects the highlighted slice of the row texture for the hovered row.
            val state = if (i == hoveredRow) 1 else 0
            drawNineSlice(
                context,
                ROW_BACKGROUND_TEXTURE,
                leftX,
                rowY,
                panelWidth,
                rowHeight,
                state,
                120
            )
        }
    }

    /**
     * super.render draws the background and the widgets first; list text and tooltips are drawn
     * afterwards so they appear on top.
     */
    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(context, mouseX, mouseY, partialTick)

        // The rebuild deferred by requestRowRebuild happens here, after this frame's widgets have
        // been drawn, so the new buttons first show on the next frame.
        if (rowRebuildPending) {
            rowRebuildPending = false
            rebuildRowButtons()
        }

        // 对话框开着时不画主界面
        if (pendingName.isNotEmpty() || creditTarget != null) return

        val width = width
        val centerX = width / 2
        val leftX = centerX - panelWidth / 2

        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.finance.title").withStyle(ChatFormatting.GOLD),
            centerX,
            20,
            0xFFFFFF,
        )
        // Drawn after super.render so the card icons appear over the icon tab button.
        renderCardTabIcons(context)

        // 额度调整页每 2s 自动刷新
        if (currentTab == 3 && System.currentTimeMillis() - lastCreditRefreshAt >= CREDIT_REFRESH_MS) {
            // lastCreditRefreshAt starts at 0, so the first frame on tab 3 sends a request at
            // once. After that, one request goes out every CREDIT_REFRESH_MS while the tab stays
            // open and no dialog is showing.
            lastCreditRefreshAt = System.currentTimeMillis()
            sendToServer(RequestCreditAdjustListPayload())
        }

        if (currentTab in FORM_TABS) checkSuggestDebounce()

        // With the suggestion list open, the divider and the list are not drawn, which leaves the
        // area below the field to the suggestion buttons.
        if (suggestionsOpen) return

        drawPanelDivider(context, leftX + panelWidth / 2, listStartY() - 4)

        // Tabs 3 and 5 share renderCreditList; the last argument adds rank numbers for tab 5.
        when (currentTab) {
            0 -> renderBlockList(context, centerX, leftX, mouseX, mouseY)
            1 -> renderCardList(context, centerX, leftX, mouseX, mouseY)
            2 -> renderCardBanList(context, centerX, leftX, mouseX, mouseY)
            3 -> renderCreditList(context, centerX, leftX, mouseX, mouseY, creditRows, false)
            5 -> renderCreditList(context, centerX, leftX, mouseX, mouseY, rankRows, true)
            else -> renderChangeList(context, centerX, leftX, mouseX, mouseY)
        }
    }

    /**
     * Converts every row up front. Unlike the other list handlers it requests no row rebuild,
     * since the change log has no row buttons.
     */
    fun onFinanceChanges(payload: FinanceChangesPayload) {
        changeLines = payload.rows.map { buildChangeLine(it) }
        changesLoadState.markLoaded()
        scrollOffset = scrollOffset.coerceIn(0, (changeLines.size - maxVisible()).coerceAtLeast(0))
    }

    /**
     * Builds the one-line list text and the multi-line hover text for one change entry. Action
     * keys arrive with a leading $, which actionKeyOf strips before translating.
     */
    private fun buildChangeLine(row: FinanceChangesPayload.Row): ChangeLine {
        // Formats the entry's epoch-millisecond timestamp in the system default time zone.
        fun at(format: DateTimeFormatter): String =
            format.format(Instant.ofEpochMilli(row.timestamp).atZone(ZoneId.systemDefault()))

        fun actionKeyOf(k: String): String = "$k".removePrefix("\$")

        // Operator and target, joined by an arrow and coloured gold, reused in both the row and
        // the tooltip.
        val target = Component.literal(BanState.reasonText(row.operator).string + " → " + row.targetName)
            .withStyle(ChatFormatting.GOLD)
        // Block and revoke actions are red, grant and unblock actions green, and any other key
        // yellow. Keys are matched here with the $ still attached.
        val actionTone = when (row.actionKey) {
            "\$cobblemarket.finance.action.loan_block" -> ChatFormatting.RED
            "\$cobblemarket.finance.action.card_grant" -> ChatFormatting.GREEN
            "\$cobblemarket.finance.action.loan_unblock" -> ChatFormatting.GREEN
            "\$cobblemarket.finance.action.card_revoke" -> ChatFormatting.RED
            "\$cobblemarket.finance.action.card_apply_unblock" -> ChatFormatting.GREEN
            "\$cobblemarket.finance.action.card_apply_block" -> ChatFormatting.RED
            else -> ChatFormatting.YELLOW
        }
        val action = Component.translatable(actionKeyOf(row.actionKey)).withStyle(actionTone)
        val kind = row.cardKind
        val durationMs = row.durationMs
        val value = row.value
        val prevValue = row.prevValue
        // A credit change is recognised by a non-null value; a missing prevValue is shown as 0.
        val priceAmounts = value != null
        // 行内明细带货币单位；悬停明细的单位由 renderTextTooltip 补画
        val detail: Component? = when {
            kind.isNotBlank() -> Component.translatable(
                if (kind == "black") "cobblemarket.card.black_name" else "cobblemarket.card.purple_name",
            )
            durationMs != null -> BanState.remainingText(durationMs)
            priceAmounts -> Component.translatable(
                "cobblemarket.finance.changes_credit",
                formatPriceLong(prevValue ?: 0L),
                formatPriceLong(value!!),
                activeCurrencyUnit(),
            ).withStyle(ChatFormatting.AQUA)
            else -> null
        }
        // Uses the same priority as detail (card kind, then duration, then amounts), but the
        // amount version gets an empty unit argument because renderTextTooltip draws the unit
        // separately.
        val detailTooltip: Component? = when {
            kind.isNotBlank() -> Component.translatable(
                if (kind == "black") "cobblemarket.card.black_name" else "cobblemarket.card.purple_name",
            )
            durationMs != null -> BanState.remainingText(durationMs)
            priceAmounts -> Component.translatable(
                "cobblemarket.finance.changes_credit",
                formatPriceLong(prevValue ?: 0L),
                formatPriceLong(value!!),
                Component.literal(""),
            ).withStyle(ChatFormatting.AQUA)
            else -> null
        }
        // Row text is the time, operator → target and action, followed by the optional detail and
        // reason, with a middle dot between parts.
        val text = Component.literal("")
            .append(Component.literal(at(CHANGE_TIME_FORMAT)).withStyle(ChatFormatting.GRAY))
            .append("  ·  ")
            .append(target)
            .append("  ·  ")
            .append(action)
        detail?.let { text.append("  ·  ").append(it) }
        if (row.reason.isNotBlank()) text.append("  ·  ").append(BanState.reasonText(row.reason))
        val tooltip = buildList {
            add(Component.literal("")
                .append(Component.literal(at(CHANGE_TOOLTIP_TIME_FORMAT)).withStyle(ChatFormatting.GRAY))
                .append("   ").append(target))
            add(Component.literal("").append(action).apply {
                detailTooltip?.let { append("  ·  ").append(it) }
            })
            if (row.reason.isNotBlank()) {
                add(Component.literal("")
                    .append(Component.translatable("cobblemarket.finance.reason_label"))
                    .append(BanState.reasonText(row.reason)))
            }
        }
        return ChangeLine(text, tooltip, if (priceAmounts) setOf(1) else emptySet())
    }

    /**
     * Draws one truncated line per visible change plus a range counter; hovering shows the
     * prepared tooltip.
     */
    private fun renderChangeList(context: GuiGraphics, centerX: Int, leftX: Int, mouseX: Int, mouseY: Int) {
        if (changeLines.isEmpty()) {
            context.drawCenteredString(
                font,
                Component.translatable(changesLoadState.emptyKey("cobblemarket.finance.changes_empty"))
                    .withStyle(ChatFormatting.GRAY),
                centerX,
                listStartY() + 30,
                0xFFFFFF,
            )
            return
        }
        changeLines.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, changeLine ->
            val y = listStartY() + i * rowHeight
            // Text is cut to panelWidth - 8 = 288 px, since change rows have no buttons.
            context.drawString(font, TextUtil.truncateStyled(changeLine.text, panelWidth - 8), leftX + 4, y + 7, 0xFFFFFF)
        }
        if (changeLines.size > maxVisible()) {
            // The counter shows a 1-based range: offset 3 with 3 visible rows out of 10 reads 4-6
            // / 10. On the last page, shown is capped at the list size.
            val shown = minOf(scrollOffset + maxVisible(), changeLines.size)
            context.drawCenteredString(font, "${scrollOffset + 1}-$shown / ${changeLines.size}", centerX, height - 49, 0x888888)
        }
        if (hoveredRow >= 0) {
            val index = scrollOffset + hoveredRow
            // hoveredRow is relative to the page, so scrollOffset is added and the index is
            // checked against the list again.
            if (index in changeLines.indices) renderTextTooltip(context, changeLines[index].tooltip, mouseX, mouseY, tooltipUnitLines = changeLines[index].tooltipUnitLines)
        }
    }

    private fun renderCreditList(
        context: GuiGraphics,
        centerX: Int,
        leftX: Int,
        mouseX: Int,
        mouseY: Int,
        rows: List<CreditRowInfo>,
        ranked: Boolean,
    ) {
        if (rows.isEmpty()) {
            val key = if (ranked) "cobblemarket.finance.rank_empty" else "cobblemarket.finance.credit_empty"
            val state = if (ranked) creditRankLoadState else creditAdjustLoadState
            context.drawCenteredString(
                font,
                Component.translatable(state.emptyKey(key)).withStyle(ChatFormatting.GRAY),
                centerX,
                listStartY() + 30,
                0xFFFFFF,
            )
            return
        }
        rows.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, row ->
            val y = listStartY() + i * rowHeight
            // 名字部分按剩余宽度截断，金额与货币单位接在其后
            val amtText = Component.literal("${formatPriceLong(row.limit)} ")
            val amtW = font.width(amtText)
            val unitW = currencyUnitWidth(font, false)
            // The name gets what remains after 76 px reserved on the right and the width of the
            // amount and the unit, so the amount is never cut. A 60 px amount with a 10 px unit
            // leaves 296 - 76 - 70 = 150 px.
            val nameBudget = panelWidth - 76 - amtW - unitW
            val prefix = Component.literal("")
            // Rank numbers count from the start of the list, not the page: at offset 10, page row
            // 0 shows 11.
            if (ranked) prefix.append(Component.literal("${scrollOffset + i + 1}. ").withStyle(ChatFormatting.GRAY))
            prefix
                .append(row.playerName)
                .append("  ·  ")
                .append(Component.translatable("cobblemarket.finance.credit_amount_label"))
            val namePart = TextUtil.truncateStyled(prefix, nameBudget)
            context.drawString(font, namePart, leftX + 4, y + 7, 0xFFFFFF)
            // The amount starts where the name text ends, whether or not it was truncated.
            val amtX = leftX + 4 + font.width(namePart)
            context.drawString(font, amtText, amtX, y + 7, 0x55FFFF)
            drawCurrencyUnit(context, font, false, amtX + amtW, y + 7, 0x55FFFF)
        }
        if (rows.size > maxVisible()) {
            val shown = minOf(scrollOffset + maxVisible(), rows.size)
            context.drawCenteredString(font, "${scrollOffset + 1}-$shown / ${rows.size}", centerX, height - 49, 0x888888)
        }
        if (hoveredRow >= 0) {
            val index = scrollOffset + hoveredRow
            // index + 1 is passed as the rank. It is at least 1, so the tooltip's No. line appears
            // on both credit tabs.
            if (index in rows.indices) renderCreditTooltip(context, index + 1, rows[index], mouseX, mouseY)
        }
    }

    /**
     * Builds the credit tooltip and records in amountLines which line indices get a currency unit
     * drawn after them.
     */
    private fun renderCreditTooltip(context: GuiGraphics, rank: Int, row: CreditRowInfo, mouseX: Int, mouseY: Int) {
        // 记下需要补画货币单位的行号
        val amountLines = LinkedHashSet<Int>()
        val lines = mutableListOf<Component>()
        // Example: with the rank, target, amount and a non-zero adjust, the lines are 0..3 and
        // amountLines holds 2 and 3.
        if (rank > 0) lines += Component.literal("No.$rank").withStyle(ChatFormatting.GRAY)
        lines += Component.literal(Component.translatable("cobblemarket.finance.target").string + " " + row.playerName)
        Component.literal("")
            .append(Component.translatable("cobblemarket.finance.credit_amount_label"))
            .append(Component.literal("${formatPriceLong(row.limit)} ").withStyle(ChatFormatting.AQUA)).also {
                lines += it; amountLines.add(lines.size - 1)
            }
        // An adjust of 0 leaves the adjust line out entirely.
        if (row.adjust != 0L) Component.literal("")
            .append(Component.translatable("cobblemarket.finance.credit_adjust_label"))
            .append(Component.literal("${formatPriceLong(row.adjust)} ").withStyle(ChatFormatting.AQUA)).also {
                lines += it; amountLines.add(lines.size - 1)
            }
        if (row.hasCard) lines += Component.translatable("cobblemarket.finance.credit_card_fixed_tip")
        // The tooltip avoids the adjust-button strip of the hovered row.
        renderTextTooltip(context, lines, mouseX, mouseY, creditRowRect(hoveredRow), tooltipUnitLines = amountLines)
    }

    /** 额度行调整按钮所在区域（悬停提示避开此区域） */
    private fun creditRowRect(row: Int): TooltipPlacement.Rect =
        TooltipPlacement.Rect(
            width / 2 - panelWidth / 2 + panelWidth - 68,
            listStartY() + row * rowHeight + 4, 68, 16,
        )

    /** 在图标标签按钮上画紫卡/黑卡图标 */
    private fun renderCardTabIcons(context: GuiGraphics) {
        if (TABS.none { it.icon }) return
        // ITEM is a defaulted registry, so an id that is not registered resolves to air; comparing
        // with air skips icons whose item is missing.
        val purple = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_purple_card"))
        val black = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_black_card"))
        val air = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"))
        val gap = 4 // 两卡并排，在按钮内水平居中
        TABS.forEachIndexed { i, spec ->
            if (!spec.icon) return@forEachIndexed
            val btn = tabButtons.getOrNull(i) ?: return@forEachIndexed
            if (!btn.visible) return@forEachIndexed
            // Two 14 px icons with a 4 px gap are centred in the button: a 48 px tab gives an
            // offset of (48 - 32) / 2 = 8.
            val iconX = btn.x + (btn.width - (14 + gap + 14)) / 2
            // Scale 0.875 draws the 16 px item icon at 14 px.
            if (purple != air) renderScaledGuiItemIcon(ItemStack(purple), iconX, btn.y, 0.875, matrixStack = context.pose())
            if (black != air) renderScaledGuiItemIcon(ItemStack(black), iconX + 14 + gap, btn.y, 0.875, matrixStack = context.pose())
        }
    }

    /**
     * Each row shows the name, the operator and either permanent or the remaining time; an entry
     * with a null expiresAt counts as permanent.
     */
    private fun renderBlockList(
        context: GuiGraphics,
        centerX: Int,
        leftX: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        if (entries.isEmpty()) {
            context.drawCenteredString(
                font,
                Component.translatable(blockLoadState.emptyKey("cobblemarket.finance.block_empty"))
                    .withStyle(ChatFormatting.GRAY),
                centerX,
                listStartY() + 30,
                0xFFFFFF,
            )
            return
        }

        entries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, entry ->
            val y = listStartY() + i * rowHeight
            val duration = if (entry.expiresAt == null) {
                Component.translatable("cobblemarket.ban.permanent")
            } else {
                BanState.remainingText(entry.remainingMs)
            }
            val summary = Component.literal("${entry.playerName}  ·  ")
                .append(BanState.reasonText(entry.blockedBy))
                .append("  ·  ")
                .append(duration)
            // Cut to panelWidth - 68 = 228 px, which keeps it clear of the unblock button at leftX
            // + 236.
            context.drawString(font, TextUtil.truncateStyled(summary, panelWidth - 68), leftX + 4, y + 7, 0xFFFFFF)
        }

        if (entries.size > maxVisible()) {
            val shown = minOf(scrollOffset + maxVisible(), entries.size)
            context.drawCenteredString(font, "${scrollOffset + 1}-$shown / ${entries.size}", centerX, height - 49, 0x888888)
        }

        if (hoveredRow >= 0) {
            val index = scrollOffset + hoveredRow
            if (index in entries.indices) {
                renderBlockTooltip(context, entries[index], mouseX, mouseY)
            }
        }
    }

    private fun renderCardList(
        context: GuiGraphics,
        centerX: Int,
        leftX: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        if (cardEntries.isEmpty()) {
            context.drawCenteredString(
                font,
                Component.translatable(cardLoadState.emptyKey("cobblemarket.card.manage_empty"))
                    .withStyle(ChatFormatting.GRAY),
                centerX,
                listStartY() + 30,
                0xFFFFFF,
            )
            return
        }

        val purple = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_purple_card"))
        val black = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_black_card"))
        val air = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"))

        cardEntries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, e ->
            val y = listStartY() + i * rowHeight
            // The name is limited to 140 px from leftX + 8, so it ends before the leftmost
            // possible icon at leftX + 152.
            context.drawString(font, Component.literal(truncateName(e.name, 140)), leftX + 8, y + 7, 0xFFFFFF)
            // 所持卡的图标画在对应吊销按钮左侧
            if (e.holdsPurple && purple != air) renderScaledGuiItemIcon(ItemStack(purple), leftX + iconXOf(e, "purple"), y + 4, 1.0, matrixStack = context.pose())
            if (e.holdsBlack && black != air) renderScaledGuiItemIcon(ItemStack(black), leftX + iconXOf(e, "black"), y + 4, 1.0, matrixStack = context.pose())
        }
        if (cardEntries.size > maxVisible()) {
            val shown = minOf(scrollOffset + maxVisible(), cardEntries.size)
            context.drawCenteredString(font, "${scrollOffset + 1}-$shown / ${cardEntries.size}", centerX, height - 49, 0x888888)
        }

        if (hoveredRow >= 0) {
            val index = scrollOffset + hoveredRow
            if (index in cardEntries.indices) {
                renderCardTooltip(context, cardEntries[index], mouseX, mouseY)
            }
        }
    }

    /** 办卡封禁行：卡种图标+玩家名+剩余时长；悬停显示卡种/执行人/剩余/理由 */
    private fun renderCardBanList(
        context: GuiGraphics,
        centerX: Int,
        leftX: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        if (cardBanEntries.isEmpty()) {
            context.drawCenteredString(
                font,
                Component.translatable(cardBanLoadState.emptyKey("cobblemarket.finance.card_ban_empty"))
                    .withStyle(ChatFormatting.GRAY),
                centerX,
                listStartY() + 30,
                0xFFFFFF,
            )
            return
        }

        val purple = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_purple_card"))
        val black = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemarket", "meowth_black_card"))
        val air = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecraft", "air"))

        cardBanEntries.drop(scrollOffset).take(maxVisible()).forEachIndexed { i, e ->
            val y = listStartY() + i * rowHeight
            // Any kind other than black gets the purple icon.
            val icon = if (e.cardKind == "black") black else purple
            if (icon != air) {
                renderScaledGuiItemIcon(ItemStack(icon), leftX + 6, y + 4, 1.0, matrixStack = context.pose())
            }
            val duration = if (e.expiresAt == null) {
                Component.translatable("cobblemarket.ban.permanent")
            } else {
                BanState.remainingText(e.remainingMs)
            }
            val summary = Component.literal("${e.playerName}  ·  ").append(duration)
            // Text starts after the 16 px icon, at leftX + 26, and is cut to 296 - 26 - 68 = 202
            // px.
            context.drawString(font, TextUtil.truncateStyled(summary, panelWidth - 26 - 68), leftX + 26, y + 7, 0xFFFFFF)
        }

        if (cardBanEntries.size > maxVisible()) {
            val shown = minOf(scrollOffset + maxVisible(), cardBanEntries.size)
            context.drawCenteredString(font, "${scrollOffset + 1}-$shown / ${cardBanEntries.size}", centerX, height - 49, 0x888888)
        }

        if (hoveredRow >= 0) {
            val index = scrollOffset + hoveredRow
            if (index in cardBanEntries.indices) {
                renderCardBanTooltip(context, cardBanEntries[index], mouseX, mouseY)
            }
        }
    }

    /**
     * Tooltip lines are the target, card kind, operator, remaining time and reason, with - shown
     * for a blank reason.
     */
    private fun renderCardBanTooltip(context: GuiGraphics, e: CardApplyBlockInfo, mouseX: Int, mouseY: Int) {
        val lines = mutableListOf<Component>()
        lines += Component.literal(Component.translatable("cobblemarket.finance.target").string + " " + e.playerName)
        lines += Component.translatable(
            if (e.cardKind == "black") "cobblemarket.card.black_name" else "cobblemarket.card.purple_name",
        )
        lines += Component.literal(Component.translatable("cobblemarket.ban.by").string + " " + BanState.reasonText(e.blockedBy).string)
        val duration = if (e.expiresAt == null) {
            Component.translatable("cobblemarket.ban.permanent")
        } else {
            BanState.remainingText(e.remainingMs)
        }
        lines += Component.translatable("cobblemarket.ban.remaining", duration)
        lines += Component.literal(
            Component.translatable("cobblemarket.finance.reason_label").string + " " + BanState.reasonText(e.reason).string.ifBlank { "-" },
        )
        renderTextTooltip(context, lines, mouseX, mouseY, rowButtonRect(hoveredRow))
    }

    /** 卡图标相对面板左缘的 X：位于对应吊销按钮左侧 */
    private fun iconXOf(e: CardHolderEntry, kind: String): Int {
        // Offsets are relative to leftX and mirror the cursor walk in rebuildRowButtons: the black
        // icon is at 224, and the purple icon is at 152 when a black card is also held, otherwise
        // at 224.
        val rightEdge = panelWidth - 8
        val btnW = 44
        val iconW = 16
        val gap = 4
        // Any other kind returns 0, the left edge of the panel.
        return when (kind) {
            "black" -> rightEdge - btnW - gap - iconW
            "purple" -> if (e.holdsBlack) rightEdge - btnW - gap - iconW - gap - gap - btnW - gap - iconW else rightEdge - btnW - gap - iconW
            else -> 0
        }
    }

    /** 按像素宽截断名字，超宽时加省略号 */
    private fun truncateName(name: String, maxWidth: Int): String {
        // A name that already fits is returned unchanged.
        if (font.width(name) <= maxWidth) return name
        val ellipsis = "…"
        var cut = name.length
        // Drops one character at a time until the text plus the ellipsis fits. At least the first
        // character is always kept, even if that still exceeds maxWidth.
        while (cut > 1 && font.width(name.substring(0, cut) + ellipsis) > maxWidth) cut -= 1
        return name.substring(0, cut) + ellipsis
    }

    /**
     * Same lines as the card-application block tooltip, without the card-kind line.
     */
    private fun renderBlockTooltip(context: GuiGraphics, entry: LoanBlockInfo, mouseX: Int, mouseY: Int) {
        val lines = mutableListOf<Component>()
        lines += Component.literal(Component.translatable("cobblemarket.finance.target").string + " " + entry.playerName)
        lines += Component.literal(Component.translatable("cobblemarket.ban.by").string + " " + BanState.reasonText(entry.blockedBy).string)
        val duration = if (entry.expiresAt == null) {
            Component.translatable("cobblemarket.ban.permanent")
        } else {
            BanState.remainingText(entry.remainingMs)
        }
        lines += Component.translatable("cobblemarket.ban.remaining", duration)
        lines += Component.literal(
            Component.translatable("cobblemarket.finance.reason_label").string + " " + BanState.reasonText(entry.reason).string.ifBlank { "-" }
        )
        renderTextTooltip(context, lines, mouseX, mouseY, rowButtonRect(hoveredRow))
    }

    private fun renderCardTooltip(context: GuiGraphics, e: CardHolderEntry, mouseX: Int, mouseY: Int) {
        val lines = mutableListOf<Component>()
        lines += Component.literal(Component.translatable("cobblemarket.finance.target").string + " " + e.name)
        if (e.holdsPurple) lines += Component.translatable("cobblemarket.card.purple_name")
        if (e.holdsBlack) lines += Component.translatable("cobblemarket.card.black_name")
        renderTextTooltip(context, lines, mouseX, mouseY, rowButtonRect(hoveredRow))
    }

    /** 当前行按钮所在区域（悬停提示避开此区域） */
    private fun rowButtonRect(row: Int): TooltipPlacement.Rect =
        TooltipPlacement.Rect(
            width / 2 - panelWidth / 2 + panelWidth - 60,
            listStartY() + row * rowHeight + 3, 60, 16,
        )

    /**
     * Draws a framed tooltip above other content. Lines listed in tooltipUnitLines get a currency
     * unit drawn after their text.
     */
    private fun renderTextTooltip(
        context: GuiGraphics,
        lines: List<Component>,
        mouseX: Int,
        mouseY: Int,
        avoid: TooltipPlacement.Rect? = null,
        tooltipUnitLines: Set<Int> = emptySet(),
    ) {
        // 需要补画货币单位的行，宽度加上单位宽
        val unitWidth = currencyUnitWidth(font, false)
        // The widest line sets the frame width, with unitWidth added for marked lines.
        var width = 0
        lines.forEachIndexed { i, component ->
            width = maxOf(width, font.width(component) + (if (i in tooltipUnitLines) unitWidth else 0))
        }
        val padding = 4
        // Each line takes 10 px, so 4 lines give 44 px with the 4 px padding.
        val totalHeight = lines.size * 10 + padding
        // Placement receives the size and the rectangle to avoid. A null result skips the tooltip
        // for this frame.
        val (tx, ty) = TooltipPlacement.place(mouseX, mouseY, width, totalHeight, padding, this.width, height, avoid)
            ?: return

        context.pose().pushPose()
        // Raising z by 400 draws the frame and text over widgets and item icons rendered earlier.
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(
            context,
            ROW_BACKGROUND_TEXTURE,
            tx - padding,
            ty - padding,
            width + padding * 2,
            lines.size * 10 + padding * 2,
            1,
            120
        )
        lines.forEachIndexed { i, component ->
            context.drawString(font, component, tx, ty + i * 10, 0xFFFFFF)
            if (i in tooltipUnitLines) {
                drawCurrencyUnit(context, font, false, tx + font.width(component), ty + i * 10, 0x55FFFF)
            }
        }
        context.pose().popPose()
    }

    /**
     * While suggestions are open, the wheel scrolls them and the event is always consumed.
     * Otherwise the wheel scrolls the list.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (suggestionsOpen) {
            if (suggestions.size > MAX_SUGGESTION_ROWS) {
                // Wheel-up gives a positive amount and moves toward the top. toInt truncates, so a
                // step below 1 moves nothing. With 12 names the offset can range from 0 to 4.
                suggestScroll = (suggestScroll - verticalAmount.toInt())
                    .coerceIn(0, suggestions.size - MAX_SUGGESTION_ROWS)
                rebuildSuggestionList()
            }
            return true
        }
        // Clamped to 0..rowCount - maxVisible, after which the row buttons follow the new page.
        scrollOffset = (scrollOffset - verticalAmount.toInt()).coerceIn(0, (rowCount() - maxVisible()).coerceAtLeast(0))
        requestRowRebuild()
        return true
    }

    /**
     * Keeps any open dialog across a resize: its inputs are saved first, super.resize rebuilds the
     * screen, and the dialog is then reopened with the saved text.
     */
    override fun resize(minecraft: Minecraft, width: Int, height: Int) {
        val savedName = pendingName
        val savedDuration = pendingDuration
        val savedReason = reasonField?.value.orEmpty()
        val savedCredit = creditTarget
        val savedLimit = creditAmountField?.value.orEmpty()
        val savedCreditReason = creditReasonField?.value.orEmpty()
        super.resize(minecraft, width, height)
        if (savedName.isNotEmpty()) {
            // Cleared before reopening because openConfirmDialog reads the name from nameField
            // again, through openConfirmDialogFor.
            pendingName = ""
            pendingDuration = ""
            openConfirmDialogFor(savedName, savedDuration)
            reasonField?.setValue(savedReason)
        }
        if (savedCredit != null) {
            // Cleared so the reopen starts from a consistent state; openCreditDialog sets it
            // again.
            creditTarget = null
            openCreditDialog(savedCredit)
            creditAmountField?.setValue(savedLimit)
            creditReasonField?.setValue(savedCreditReason)
        }
    }

    /**
     * Puts the saved values into the rebuilt fields, then opens the dialog as if the block button
     * had been pressed. The responder edit this causes is undone, because openConfirmDialog clears
     * suggestDirty.
     */
    private fun openConfirmDialogFor(name: String, duration: String) {
        nameField?.setValue(name)
        durationField?.setValue(duration)
        openConfirmDialog()
    }

    /**
     * True when a name, duration or credit input has focus.
     */
    private fun isInputFieldFocused(): Boolean {
        val focused = getFocused() ?: return false
        return focused == nameField || focused == durationField
            || focused == creditQueryField || focused == creditAmountField || focused == creditReasonField
    }

    private fun isMouseOverAnyInput(mouseX: Double, mouseY: Double): Boolean =
        listOf(nameField, durationField, creditQueryField, creditAmountField, creditReasonField)
            .any { it?.isMouseOver(mouseX, mouseY) == true }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A click outside the active query field and the visible suggestion buttons only closes the list.
        // The click is consumed and does not reach the widget under it.
        if (suggestionsOpen && !isMouseOverSuggestionArea(mouseX, mouseY)) {
            suggestionsOpen = false
            suggestDirty = false
            lastRequestPrefix = null
            rebuildSuggestionList()
            setFocused(null)
            return true
        }
        // Recorded before super handles the click. If an input had focus and the click missed
        // every input, focus is removed afterwards.
        val wasFocused = isInputFieldFocused()
        val result = super.mouseClicked(mouseX, mouseY, button)

        if (wasFocused && !isMouseOverAnyInput(mouseX, mouseY)) {
            setFocused(null)
        }
        return result
    }

    /**
     * Clicks on the active query field or on a visible suggestion button keep the list open.
     */
    private fun isMouseOverSuggestionArea(mouseX: Double, mouseY: Double): Boolean {
        if (queryField()?.isMouseOver(mouseX, mouseY) == true) return true
        return suggestionButtons.any { it.visible && it.isMouseOver(mouseX, mouseY) }
    }

    override fun isPauseScreen() = false

    companion object {
        /**
         * Upper limit on visible suggestion buttons, and also the window size used for scrolling
         * in mouseScrolled.
         */
        private const val MAX_SUGGESTION_ROWS = 8
        const val TAB_W = 80
        const val TAB_W_ICON = 48
        const val TAB_ICON = 14

        private data class TabSpec(
            val key: String,
            val width: Int,
            /** 以卡图标代替文字，标签名作为悬停提示 */
            val icon: Boolean = false,
        )

        /**
         * The order here defines the tab indices used in every when over currentTab.
         */
        private val TABS: List<TabSpec> = listOf(
            TabSpec("cobblemarket.finance.tab_loan_block", TAB_W),
            TabSpec("cobblemarket.finance.tab_cards", TAB_W_ICON, icon = true),
            TabSpec("cobblemarket.finance.tab_card_ban", TAB_W),
            TabSpec("cobblemarket.finance.tab_credit", TAB_W),
            TabSpec("cobblemarket.finance.tab_changes", TAB_W),
            TabSpec("cobblemarket.finance.tab_rank", TAB_W),
        )
        /** 带表单行的标签：贷款封禁、办卡封禁、额度调整、额度排名 */
        val FORM_TABS = setOf(0, 2, 3, 5)

        /**
         * Interval between the automatic refreshes of tab 3.
         */
        const val CREDIT_REFRESH_MS = 2_000L

        /**
         * Base height of the confirmation dialog; 24 px are added for a card-application block.
         */
        const val DIALOG_H = 148

        /**
         * Height of the credit dialog, used both to place its widgets and to draw its panel.
         */
        const val CREDIT_DIALOG_H = 156

        /** 所有标签名，以 / 分隔 */
        fun tabListText(): Component = Component.literal("").apply {
            // Joins all tab names with slashes, in TABS order.
            TABS.forEachIndexed { i, spec ->
                if (i > 0) append(Component.literal(" / "))
                append(Component.translatable(spec.key))
            }
        }

        /**
         * Short format for the list row; the tooltip uses the full date with seconds.
         */
        private val CHANGE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
        private val CHANGE_TOOLTIP_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
