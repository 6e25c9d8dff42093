/*
 * Keeps the last server reply for each bank view and draws the open tab from them. Opening the
 * screen, and every successful action, sends five requests; replies arrive later through the on*
 * handlers, which store the payload. render reads that stored state every frame, so most replies
 * need no widget rebuild. Only the repay buttons and the black card button are built from reply
 * data, so those two handlers rebuild the widgets when their tab is open. init builds the tab
 * strip and the open tab's controls from `tab`; switching tabs sets `tab` and calls
 * rebuildWidgets, which runs init again.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientPermissionCache
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.finance.CardNames
import com.braronix.cobblemarket.network.BlackCardApplyInfoPayload
import com.braronix.cobblemarket.network.CardHolderBoardEntry
import com.braronix.cobblemarket.network.CardHolderBoardPayload
import com.braronix.cobblemarket.network.DepositInfoPayload
import com.braronix.cobblemarket.network.LoanHistoryDataPayload
import com.braronix.cobblemarket.network.LoanHistoryEntry
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RepayEntry
import com.braronix.cobblemarket.network.RepayListDataPayload
import com.braronix.cobblemarket.network.RequestBlackCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestBlackCardApplyPayload
import com.braronix.cobblemarket.network.RequestBlackCardRedoPayload
import com.braronix.cobblemarket.network.RequestCardHolderBoardPayload
import com.braronix.cobblemarket.network.RequestDepositInfoPayload
import com.braronix.cobblemarket.network.RequestDepositPayload
import com.braronix.cobblemarket.network.RequestLoanHistoryPayload
import com.braronix.cobblemarket.network.RequestLoanPayload
import com.braronix.cobblemarket.network.RequestRepayListPayload
import com.braronix.cobblemarket.network.RequestRepayPayload
import com.braronix.cobblemarket.network.RequestWithdrawPayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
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
 * The Meowth bank, in tabs: savings (deposit and withdraw an amount, the balance and its interest), a loan (an
 * amount on a plan of the server's), the open loans to repay (one period, or settle), the loan history, and the
 * cards (the holders' board, the purple card's apply screen, the black card's apply or redo). Each success
 * refreshes what the bank shows; back leads to the market entry.
 */
class MeowthBankScreen : Screen(Component.translatable("cobblemarket.bank.title")) {
    /**
     * Tab order sets each tab button's place (x + 8 + i * 61) and its label key, taken from the
     * lowercase name: REPAY is third, at x + 130, with key "cobblemarket.bank.tab.repay".
     */
    enum class Tab { SAVINGS, LOAN, REPAY, HISTORY, CARDS }

    /**
     * init reads this on every rebuild, so the chosen tab survives rebuildWidgets; a new screen
     * starts on SAVINGS.
     */
    private var tab = Tab.SAVINGS
    /**
     * Null until the first reply, and render draws nothing for SAVINGS while it is.
     */
    private var deposit: DepositInfoPayload? = null
    private var loans: List<RepayEntry> = emptyList()
    private var history: List<LoanHistoryEntry> = emptyList()
    /**
     * Null until the first reply, and the CARDS tab draws no holder lines while it is.
     */
    private var board: CardHolderBoardPayload? = null
    /**
     * Null until the first reply, and the CARDS tab offers apply rather than redo while it is.
     */
    private var blackInfo: BlackCardApplyInfoPayload? = null
    /**
     * The last action's outcome, shown at the bottom until a tab button clears it.
     */
    private var result: MarketResultPayload? = null
    /**
     * The field handed to the next EditBox built in field, so its text carries over a rebuild.
     * SAVINGS and LOAN share it, so an amount typed on one tab reappears on the other.
     */
    private var amountField: EditBox? = null
    private var planField: EditBox? = null

    private fun left() = MarketPanelBackground.left(width)

    override fun added() = refresh()

    /**
     * Asks for everything the tabs show at once, whatever tab is open; replies come back unordered
     * through the on* handlers.
     */
    private fun refresh() {
        listOf(RequestDepositInfoPayload(), RequestRepayListPayload(), RequestLoanHistoryPayload(false), RequestCardHolderBoardPayload(),
            RequestBlackCardApplyInfoPayload()).forEach(::sendToServer)
    }

    fun onDepositInfo(p: DepositInfoPayload) { deposit = p }
    /**
     * The repay buttons are built per loan in init, so they must be rebuilt to match the new list.
     */
    fun onRepayList(p: RepayListDataPayload) {
        loans = p.entries
        if (tab == Tab.REPAY) rebuildWidgets()
    }
    fun onLoanHistory(p: LoanHistoryDataPayload) { history = p.entries }
    fun onCardHolderBoard(p: CardHolderBoardPayload) { board = p }
    /**
     * The black card button's label and request depend on isHolder, which init reads once.
     */
    fun onBlackCardApplyInfo(p: BlackCardApplyInfoPayload) {
        blackInfo = p
        if (tab == Tab.CARDS) rebuildWidgets()
    }

    /**
     * The sound plays for both outcomes; only success re-requests the data, so a failure leaves
     * what is shown unchanged.
     */
    fun onMarketResult(p: MarketResultPayload) {
        result = p
        CobbleMarketClient.playResultSound(p.success)
        if (p.success) refresh()
    }

    override fun init() {
        super.init()
        val x = left()
        // Leads back to the market entry opened as an admin.
        addRenderableWidget(NineSliceButton(x + MarketPanelBackground.WIDTH - 58, 12, 50, 16, Component.literal(""),
            { minecraft?.setScreen(MarketEntryScreen(true)) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        // The permission is checked on every init, so a change shows after the next rebuild.
        if (ClientPermissionCache.has(MarketPermissions.FINANCE)) addRenderableWidget(NineSliceButton(x + 8, 12, 50, 16,
            Component.translatable("cobblemarket.bank.admin"), { minecraft?.setScreen(AdminFinanceScreen()) }))
        // Five 58-wide buttons with a 61 step span from x + 8 to x + 310; the open tab is drawn
        // with the selected frame.
        Tab.entries.forEachIndexed { i, t ->
            addRenderableWidget(NineSliceButton(x + 8 + i * 61, 32, 58, 16, Component.translatable("cobblemarket.bank.tab.${t.name.lowercase()}"), {
                tab = t
                result = null
                rebuildWidgets()
            })).setSelectedVisual(t == tab)
        }
        when (tab) {
            Tab.SAVINGS -> {
                val amount = field(x + 12, 100, "cobblemarket.bank.amount", amountField).also { amountField = it }
                // amountOf returns null for empty or zero text, and then nothing is sent.
                button(x + 120, 100, "cobblemarket.bank.deposit") { amountOf(amount)?.let { sendToServer(RequestDepositPayload(it)) } }
                button(x + 200, 100, "cobblemarket.bank.withdraw") { amountOf(amount)?.let { sendToServer(RequestWithdrawPayload(it)) } }
            }
            Tab.LOAN -> {
                val amount = field(x + 12, 70, "cobblemarket.bank.amount", amountField).also { amountField = it }
                val plan = field(x + 120, 70, "cobblemarket.bank.plan", planField).also { planField = it }
                // The plan is typed counting from 1 and sent counting from 0: "1" sends plan 0.
                // Nothing is sent if the plan or the amount does not parse.
                button(x + 228, 70, "cobblemarket.bank.borrow") {
                    val n = plan.value.trim().toIntOrNull()
                    amountOf(amount)?.let { if (n != null) sendToServer(RequestLoanPayload(it, n - 1)) }
                }
            }
            // Only the first ROWS (7) loans get buttons, matching the rows render draws. The
            // buttons sit at LIST_TOP + i * ROW_H + 3: the third loan (i = 2) is at y 103, level
            // with its first text line.
            Tab.REPAY -> loans.take(ROWS).forEachIndexed { i, l ->
                val y = LIST_TOP + i * ROW_H + 3
                // The flag picks one period (false) or settling the whole loan (true).
                button(x + 200, y, "cobblemarket.bank.repay", 52) { sendToServer(RequestRepayPayload(l.loanId, false)) }
                button(x + 256, y, "cobblemarket.bank.settle", 52) { sendToServer(RequestRepayPayload(l.loanId, true)) }
            }
            Tab.HISTORY -> {}
            Tab.CARDS -> {
                addRenderableWidget(NineSliceButton(x + 12, 190, 140, 20, CardNames.volt(), { minecraft?.setScreen(PurpleCardApplyScreen()) }))
                // False while the apply info has not arrived, so the apply button shows until
                // then.
                val holder = blackInfo?.isHolder == true
                addRenderableWidget(NineSliceButton(x + 168, 190, 140, 20,
                    Component.translatable(if (holder) "cobblemarket.bank.black_redo" else "cobblemarket.bank.black_apply", CardNames.genesis()), {
                    sendToServer(if (holder) RequestBlackCardRedoPayload() else RequestBlackCardApplyPayload())
                }))
            }
        }
    }

    /**
     * Twelve digits at most and digits only, so any non-empty amount fits a Long and only empty
     * text fails toLongOrNull. A 12-digit plan can still overflow toIntOrNull and gives null.
     */
    private fun field(x: Int, y: Int, hint: String, previous: EditBox?): EditBox =
        addRenderableWidget(EditBox(font, x, y, 100, 16, previous, Component.literal(""))).apply {
            setMaxLength(12)
            setFilter { s -> s.all(Char::isDigit) }
            setHint(Component.translatable(hint))
        }

    private fun button(x: Int, y: Int, key: String, w: Int = 76, onPress: () -> Unit) {
        addRenderableWidget(NineSliceButton(x, y, w, 16, Component.translatable(key), { onPress() }))
    }

    /**
     * Leading zeros parse, but "000" gives 0, which is rejected.
     */
    private fun amountOf(field: EditBox): Long? = field.value.trim().toLongOrNull()?.takeIf { it > 0 }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
    }

    override fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // Widgets are drawn first, so the text below lands on top of them.
        super.render(context, mouseX, mouseY, delta)
        val x = left()
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        when (tab) {
            Tab.SAVINGS -> deposit?.let { d ->
                context.drawString(font, Component.translatable("cobblemarket.bank.balance", gold(d.balance)), x + 12, LIST_TOP, 0xFFFFFF)
                context.drawString(font, Component.translatable("cobblemarket.bank.interest", gold(d.interest)), x + 12, LIST_TOP + 12, 0xAAAAAA)
                // The rate comes as a fraction and is shown as a percentage with four decimals:
                // 0.0125 is drawn as "1.2500%".
                context.drawString(font, Component.translatable("cobblemarket.bank.rate", "%.4f%%".format(d.rate * 100)), x + 12, LIST_TOP + 24, 0xAAAAAA)
            }
            Tab.LOAN -> context.drawString(font, Component.translatable("cobblemarket.bank.loan_hint"), x + 12, LIST_TOP, 0xAAAAAA)
            Tab.REPAY -> rows(context, loans.take(ROWS).map { l ->
                Component.translatable("cobblemarket.bank.loan_row", l.loanId, gold(l.principal), l.paidPeriods, l.periods, Component.translatable("cobblemarket.bank.status.${l.status.lowercase()}")) to
                    Component.translatable("cobblemarket.bank.loan_due", gold(l.periodAmount), time(l.dueAt), gold(l.settleAmount))
            })
            Tab.HISTORY -> rows(context, history.take(ROWS).map { h ->
                Component.translatable("cobblemarket.bank.history_row", h.loanId, h.playerName, gold(h.principal), h.periods, Component.translatable("cobblemarket.bank.status.${h.status.lowercase()}")) to
                    Component.translatable("cobblemarket.bank.history_line", time(h.createdAt), gold(h.fee), Component.translatable("cobblemarket.bank.source.${h.source.lowercase()}"))
            })
            // For each card: its holder count against its maximum, then the holders' names, cut to
            // the panel width less 24.
            Tab.CARDS -> board?.let { b ->
                val names = { list: List<CardHolderBoardEntry> -> list.joinToString(", ") { it.name } }
                context.drawString(font, Component.translatable("cobblemarket.bank.holders", CardNames.volt(), b.purple.size, b.purpleMax), x + 12, LIST_TOP, 0xFFFFFF)
                context.drawString(font, TextUtil.truncateString(names(b.purple), MarketPanelBackground.WIDTH - 24), x + 12, LIST_TOP + 12, 0xAAAAAA)
                context.drawString(font, Component.translatable("cobblemarket.bank.holders", CardNames.genesis(), b.black.size, b.blackMax), x + 12, LIST_TOP + 30, 0xFFFFFF)
                context.drawString(font, TextUtil.truncateString(names(b.black), MarketPanelBackground.WIDTH - 24), x + 12, LIST_TOP + 42, 0xAAAAAA)
            }
        }
        // Green on success, red on failure, centred 48 px above the bottom.
        result?.let { context.drawCenteredString(font, it.message, width / 2, height - 48, if (it.success) 0x55FF55 else 0xFF5555) }
    }

    /** List rows: a row background with two lines of text each. */
    private fun rows(context: GuiGraphics, lines: List<Pair<Component, Component>>) {
        // REPAY and HISTORY both show the same empty message.
        if (lines.isEmpty()) context.drawCenteredString(font, Component.translatable("cobblemarket.bank.no_loans"), width / 2, LIST_TOP + 24, 0xAAAAAA)
        lines.forEachIndexed { i, (first, second) ->
            val y = LIST_TOP + i * ROW_H
            // Frame 0 of a 120-tall sheet is the normal frame.
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, left() + 8, y, MarketPanelBackground.WIDTH - 16, ROW_H, 0, 120)
            context.drawString(font, first, left() + 12, y + 3, 0xFFFFFF)
            context.drawString(font, second, left() + 12, y + 12, 0x888888)
        }
    }

    /**
     * Every bank amount is shown in the primary currency.
     */
    private fun gold(amount: Long) = CurrencyService.amountText(amount, MarketCurrency.PRIMARY)

    /**
     * Epoch milliseconds are shown in the client's system time zone.
     */
    private fun time(at: Long): String = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(TIME_FORMAT)

    private companion object {
        const val LIST_TOP = 56
        const val ROW_H = 22
        const val ROWS = 7
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    }
}
