/*
 * Registers the two card items and every finance packet, and wires each client request to a
 * handler. Each handler runs behind one of two gates: bank, which needs financeEnabled, or admin,
 * which needs node finance. Handlers read and change FinanceState at one System.currentTimeMillis
 * instant passed down as now, call PersistHelper.requestSave after each change, log admin acts
 * through FinanceChangeLogger, and answer with sendResult or a data payload. Borrowing always runs
 * loanRefusal before lend. Manual repayment and the public tick share pay. payForBuy and tick are
 * the entry points used from outside.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.config.CurrencyHandler
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointMarketService
import com.braronix.cobblemarket.finance.CardApplyBlockEntry
import com.braronix.cobblemarket.finance.CardStatusSync
import com.braronix.cobblemarket.finance.CreditLimitRankComparator
import com.braronix.cobblemarket.finance.FinanceChangeLogger
import com.braronix.cobblemarket.finance.FinanceService
import com.braronix.cobblemarket.finance.FinanceState
import com.braronix.cobblemarket.finance.LoanBlockEntry
import com.braronix.cobblemarket.finance.LoanRecord
import com.braronix.cobblemarket.finance.LoanSource
import com.braronix.cobblemarket.finance.LoanStatus
import com.braronix.cobblemarket.finance.MeowthBlackCardItem
import com.braronix.cobblemarket.finance.RepayMethod
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.overview.PlayerSnapshotState
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PersistHelper
import com.braronix.cobblemarket.util.PlayerNameText
import java.util.UUID
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * The Meowth bank on the server, open while `financeEnabled` is on: deposits earning the daily rate, loans on the
 * config's plans under the player's credit limit (cash at the counter, or paying a market buy), repayment by
 * period or in full, the loan history, the overdue tick, and the purple and black cards with their holders' board.
 * Admins (node finance) block loans and card applications, revoke cards, set credit limits, and read the credit
 * rank, the finance change log and the bank's stats.
 */
object FinanceNetwork {
    /** The label keys of the seven card apply conditions, in the order the apply info lists them. */
    private val CONDITION_KEYS = listOf("asset", "volume", "credit", "deposit", "seen", "dex", "no_overdue").map { "cobblemarket.op.scfg_apply_$it" }

    /**
     * Items are registered before the packet types; applyCard later looks the card items up by
     * these same ids.
     */
    fun register() {
        // The purple card is a plain item that stacks to one, while the black card has its own
        // item class.
        Registry.register(BuiltInRegistries.ITEM, CobbleMarket.id("meowth_purple_card"), Item(Item.Properties().stacksTo(1)))
        Registry.register(BuiltInRegistries.ITEM, CobbleMarket.id("meowth_black_card"), MeowthBlackCardItem())
        registerS2CType(DepositInfoPayload.ID, DepositInfoPayload.CODEC)
        registerS2CType(RepayListDataPayload.ID, RepayListDataPayload.CODEC)
        registerS2CType(LoanHistoryDataPayload.ID, LoanHistoryDataPayload.CODEC)
        registerS2CType(PurpleCardApplyInfoPayload.ID, PurpleCardApplyInfoPayload.CODEC)
        registerS2CType(BlackCardApplyInfoPayload.ID, BlackCardApplyInfoPayload.CODEC)
        registerS2CType(CardHolderBoardPayload.ID, CardHolderBoardPayload.CODEC)
        // Answers with the balance and the interest accrued so far, both computed at the same now,
        // together with the configured daily rate.
        bank(RequestDepositInfoPayload.ID, RequestDepositInfoPayload.CODEC) { _, player ->
            val now = System.currentTimeMillis()
            val state = FinanceState.get(player.server)
            sendToPlayer(player, DepositInfoPayload(state.getDepositBalance(player.uuid, now), state.depositInterest(player.uuid, now), CobbleMarketConfig.dailyDepositRate))
        }
        bank(RequestDepositPayload.ID, RequestDepositPayload.CODEC) { p, player -> deposit(player, p.amount) }
        bank(RequestWithdrawPayload.ID, RequestWithdrawPayload.CODEC) { p, player -> withdraw(player, p.amount) }
        bank(RequestLoanPayload.ID, RequestLoanPayload.CODEC) { p, player -> cashLoan(player, p.amount, p.planIndex) }
        bank(RequestRepayListPayload.ID, RequestRepayListPayload.CODEC) { _, player ->
            val now = System.currentTimeMillis()
            // The fifth field is what this period asks for, capped by what is still owed: with an
            // installment of 100 and 40 owed, it is 40.
            sendToPlayer(player, RepayListDataPayload(openLoans(player).map { l ->
                RepayEntry(l.id, l.principal, l.periods, l.paidPeriods, minOf(l.installment, l.owed(now)), l.owed(now), l.dueAt, l.status.name, l.source.name)
            }))
        }
        bank(RequestRepayPayload.ID, RequestRepayPayload.CODEC) { p, player -> repay(player, p.loanId, p.settle) }
        bank(RequestLoanHistoryPayload.ID, RequestLoanHistoryPayload.CODEC) { p, player ->
            val everyone = p.all && MarketPermissions.has(player, MarketPermissions.FINANCE)
            val loans = FinanceState.get(player.server).allLoans.filter { everyone || it.playerUuid == player.uuid }
                .sortedWith(FinanceNetworkLoanHistoryComparator())
            sendToPlayer(player, LoanHistoryDataPayload(loans.map {
                LoanHistoryEntry(it.id, nameOf(player.server, it.playerUuid), it.principal, it.fee, it.periods, it.source.name, it.status.name, it.createdAt)
            }))
        }
        bank(RequestPurpleCardApplyInfoPayload.ID, RequestPurpleCardApplyInfoPayload.CODEC) { _, player -> sendToPlayer(player, cardInfo(player, false)) }
        bank(RequestPurpleCardApplyPayload.ID, RequestPurpleCardApplyPayload.CODEC) { _, player -> applyCard(player, black = false, redo = false) }
        bank(RequestPurpleCardRedoPayload.ID, RequestPurpleCardRedoPayload.CODEC) { _, player -> applyCard(player, black = false, redo = true) }
        bank(RequestBlackCardApplyInfoPayload.ID, RequestBlackCardApplyInfoPayload.CODEC) { _, player -> sendToPlayer(player, cardInfo(player, true)) }
        bank(RequestBlackCardApplyPayload.ID, RequestBlackCardApplyPayload.CODEC) { _, player -> applyCard(player, black = true, redo = false) }
        bank(RequestBlackCardRedoPayload.ID, RequestBlackCardRedoPayload.CODEC) { _, player -> applyCard(player, black = true, redo = true) }
        bank(RequestCardHolderBoardPayload.ID, RequestCardHolderBoardPayload.CODEC) { _, player ->
            val state = FinanceState.get(player.server)
            // Names are resolved through nameOf, so offline holders fall back to the profile cache
            // or to their uuid.
            fun rows(holders: Collection<UUID>) = holders.map { CardHolderBoardEntry(it, nameOf(player.server, it)) }
            // Each holder list goes with its configured card count, so the client can show how
            // many slots are taken.
            sendToPlayer(player, CardHolderBoardPayload(rows(state.getAllPurpleCardHolders()), CobbleMarketConfig.purpleCardCount,
                rows(state.getAllBlackCardHolders()), CobbleMarketConfig.blackCardCount))
        }
        // The admin handlers are registered last, inside the same register call.
        registerAdmin()
    }

    private fun registerAdmin() {
        registerS2CType(LoanBlockListPayload.ID, LoanBlockListPayload.CODEC)
        registerS2CType(CardHolderListPayload.ID, CardHolderListPayload.CODEC)
        registerS2CType(CardApplyBlockListPayload.ID, CardApplyBlockListPayload.CODEC)
        registerS2CType(CreditAdjustListPayload.ID, CreditAdjustListPayload.CODEC)
        registerS2CType(CreditRankPayload.ID, CreditRankPayload.CODEC)
        registerS2CType(CreditLookupPayload.ID, CreditLookupPayload.CODEC)
        registerS2CType(FinanceChangesPayload.ID, FinanceChangesPayload.CODEC)
        registerS2CType(FinanceStatsPayload.ID, FinanceStatsPayload.CODEC)
        admin(RequestLoanBlockListPayload.ID, RequestLoanBlockListPayload.CODEC) { _, player ->
            val now = System.currentTimeMillis()
            // Only blocks still active at now are listed.
            sendToPlayer(player, LoanBlockListPayload(FinanceState.get(player.server).activeLoanBlocks(now).map {
                // The remaining time is expiry minus now; a block with no expiry lasts for good
                // and reports 0.
                LoanBlockInfo(it.playerUuid, it.playerName, it.blockedBy, it.expiresAt, it.expiresAt?.minus(now) ?: 0L, it.reason)
            }))
        }
        admin(AdminLoanBlockPayload.ID, AdminLoanBlockPayload.CODEC) { p, player ->
            block(player, p.playerName, p.duration) { uuid, name, now, expires ->
                FinanceState.get(player.server).blockLoans(LoanBlockEntry(uuid, name, player.name.string, now, expires, p.reason.trim()))
                // The logged duration is expiry minus now, which is the parsed length, or null
                // when the block lasts for good.
                FinanceChangeLogger.log(player.name.string, name, uuid, FinanceChangeLogger.ACTION_LOAN_BLOCK, expires?.minus(now), reason = p.reason.trim())
                Component.translatable("cobblemarket.finance.loans_blocked", PlayerNameText.of(name))
            }
        }
        admin(AdminLoanUnblockPayload.ID, AdminLoanUnblockPayload.CODEC) { p, player ->
            val lifted = FinanceState.get(player.server).unblockLoans(p.playerUuid, System.currentTimeMillis())
                ?: return@admin sendResult(player, false, Component.translatable("cobblemarket.finance.not_blocked"))
            FinanceChangeLogger.log(player.name.string, lifted.playerName, lifted.playerUuid, FinanceChangeLogger.ACTION_LOAN_UNBLOCK)
            PersistHelper.requestSave(player.server)
            sendResult(player, true, Component.translatable("cobblemarket.finance.loans_unblocked", PlayerNameText.of(lifted.playerName)))
        }
        admin(RequestCardHolderListPayload.ID, RequestCardHolderListPayload.CODEC) { _, player ->
            val state = FinanceState.get(player.server)
            // A player who holds both cards is in both sets; distinct keeps one entry, and that
            // entry carries both flags.
            sendToPlayer(player, CardHolderListPayload((state.getAllBlackCardHolders() + state.getAllPurpleCardHolders()).distinct().map {
                CardHolderEntry(it, nameOf(player.server, it), state.isPurpleCardHolder(it), state.isBlackCardHolder(it))
            }))
        }
        admin(RequestCardRevokePayload.ID, RequestCardRevokePayload.CODEC) { p, player ->
            val server = player.server
            // Any kind other than "black" is passed as false, so it revokes the purple card.
            if (!FinanceState.get(server).revokeCard(p.uuid, p.kind == "black"))
                return@admin sendResult(player, false, Component.translatable("cobblemarket.card.revoke_not_holder"))
            val name = nameOf(server, p.uuid)
            FinanceChangeLogger.log(player.name.string, name, p.uuid, FinanceChangeLogger.ACTION_CARD_REVOKE, cardKind = p.kind)
            // Runs only after a successful revoke, so the player's card status follows the change.
            CardStatusSync.sync(server, p.uuid)
            PersistHelper.requestSave(server)
            sendResult(player, true, Component.translatable("cobblemarket.card.revoked", PlayerNameText.of(name), Component.translatable("cobblemarket.card.${p.kind}_name")))
        }
        admin(RequestCardApplyBlockListPayload.ID, RequestCardApplyBlockListPayload.CODEC) { _, player ->
            val now = System.currentTimeMillis()
            // Only card-apply blocks still active at now are listed, with the remaining time
            // worked out as for loan blocks.
            sendToPlayer(player, CardApplyBlockListPayload(FinanceState.get(player.server).activeCardApplyBlocks(now).map {
                CardApplyBlockInfo(it.playerUuid, it.playerName, it.cardKind, it.blockedBy, it.expiresAt, it.expiresAt?.minus(now) ?: 0L, it.reason)
            }))
        }
        admin(AdminCardApplyBlockPayload.ID, AdminCardApplyBlockPayload.CODEC) { p, player ->
            block(player, p.playerName, p.duration) { uuid, name, now, expires ->
                FinanceState.get(player.server).blockCardApply(CardApplyBlockEntry(uuid, p.cardKind, name, player.name.string, now, expires, p.reason.trim()))
                FinanceChangeLogger.log(player.name.string, name, uuid, "\$cobblemarket.finance.action.card_apply_block", expires?.minus(now), cardKind = p.cardKind, reason = p.reason.trim())
                Component.translatable("cobblemarket.finance.card_apply_blocked", PlayerNameText.of(name), Component.translatable("cobblemarket.card.${p.cardKind}_name"))
            }
        }
        admin(AdminCardApplyUnblockPayload.ID, AdminCardApplyUnblockPayload.CODEC) { p, player ->
            val lifted = FinanceState.get(player.server).unblockCardApply(p.playerUuid, p.cardKind, System.currentTimeMillis())
                ?: return@admin sendResult(player, false, Component.translatable("cobblemarket.finance.not_blocked"))
            FinanceChangeLogger.log(player.name.string, lifted.playerName, lifted.playerUuid, "\$cobblemarket.finance.action.card_apply_unblock", cardKind = p.cardKind)
            PersistHelper.requestSave(player.server)
            sendResult(player, true, Component.translatable("cobblemarket.finance.card_apply_unblocked", PlayerNameText.of(lifted.playerName),
                Component.translatable("cobblemarket.card.${p.cardKind}_name")))
        }
        admin(RequestCreditAdjustListPayload.ID, RequestCreditAdjustListPayload.CODEC) { _, player ->
            sendToPlayer(player, CreditAdjustListPayload(creditRows(player.server, FinanceState.get(player.server).getAdjustedPlayers().keys)))
        }
        admin(RequestCreditRankPayload.ID, RequestCreditRankPayload.CODEC) { _, player ->
            val server = player.server
            val state = FinanceState.get(server)
            // Joins the online players, known snapshots, adjusted players and both card-holder
            // sets; duplicates collapse in creditRows, which works on a set.
            val known = server.playerList.players.map { it.uuid } + PlayerSnapshotState.get(server).allPlayers() + state.getAdjustedPlayers().keys +
                state.getAllPurpleCardHolders() + state.getAllBlackCardHolders()
            // Each row is paired with its limit so CreditLimitRankComparator can order the pairs,
            // and the pairs are then unwrapped back to rows.
            sendToPlayer(player, CreditRankPayload(creditRows(server, known).map { it to it.limit }.sortedWith(CreditLimitRankComparator()).map { it.first }))
        }
        admin(RequestCreditLookupPayload.ID, RequestCreditLookupPayload.CODEC) { p, player ->
            val (uuid, _) = BanState.resolvePlayer(player.server, p.playerName)
                ?: return@admin sendResult(player, false, Component.translatable("cobblemarket.ban.player_not_found", PlayerNameText.of(p.playerName)))
            // creditRows is given one uuid, so it yields exactly one row.
            sendToPlayer(player, CreditLookupPayload(creditRows(player.server, listOf(uuid)).single()))
        }
        admin(AdminCreditSetPayload.ID, AdminCreditSetPayload.CODEC) { p, player ->
            val server = player.server
            val (uuid, name) = BanState.resolvePlayer(server, p.playerName)
                ?: return@admin sendResult(player, false, Component.translatable("cobblemarket.ban.player_not_found", PlayerNameText.of(p.playerName)))
            // The current row is read before the change; its limit becomes prevValue in the log.
            val row = creditRows(server, listOf(uuid)).single()
            // A card holder's limit is fixed by the card, so setting it is refused before anything
            // is written.
            if (row.hasCard) return@admin sendResult(player, false, Component.translatable("cobblemarket.finance.credit_card_fixed_tip"))
            // The target limit is written as is; this handler does no range check of its own.
            FinanceState.get(server).setCreditLimit(uuid, p.targetLimit)
            FinanceChangeLogger.log(player.name.string, name, uuid, FinanceChangeLogger.ACTION_CREDIT_SET, value = p.targetLimit, prevValue = row.limit, reason = p.reason.trim())
            PersistHelper.requestSave(server)
            sendResult(player, true, Component.translatable("cobblemarket.finance.credit_set", PlayerNameText.of(name), gold(p.targetLimit)))
        }
        admin(RequestFinanceChangesPayload.ID, RequestFinanceChangesPayload.CODEC) { _, player ->
            sendToPlayer(player, FinanceChangesPayload(FinanceChangeLogger.readAll().map {
                FinanceChangesPayload.Row(it.timestamp, it.operator, it.targetName, it.actionKey, it.durationMs, it.value, it.prevValue, it.cardKind, it.reason)
            }))
        }
        admin(RequestFinanceStatsPayload.ID, RequestFinanceStatsPayload.CODEC) { _, player ->
            val state = FinanceState.get(player.server)
            // Bad debt is summed at now, while volume and the reserve pool need no time.
            sendToPlayer(player, FinanceStatsPayload(state.totalVolume(), state.reservePool(), state.badDebtTotal(System.currentTimeMillis())))
        }
    }

    /** An admin request's handler: players without node finance get no answer. */
    private fun <T : CustomPacketPayload> admin(type: CustomPacketPayload.Type<T>, codec: StreamCodec<FriendlyByteBuf, T>, handler: (T, ServerPlayer) -> Unit) =
        registerC2S(type, codec) { p, player -> if (MarketPermissions.has(player, MarketPermissions.FINANCE)) handler(p, player) }

    /**
     * A block of the player named [playerName] for [duration] (blank: for good, else as bans read it): [write] records it
     * (uuid, name, now, expiry) and says what was done. An unknown player or an unreadable duration is refused.
     */
    private fun block(player: ServerPlayer, playerName: String, duration: String, write: (UUID, String, Long, Long?) -> Component) {
        // The player is resolved first, so an unknown name fails before the duration is even read.
        val (uuid, name) = BanState.resolvePlayer(player.server, playerName)
            ?: return sendResult(player, false, Component.translatable("cobblemarket.ban.player_not_found", PlayerNameText.of(playerName)))
        // The elvis belongs only to the else branch: a blank duration gives null with no refusal,
        // while a duration that will not parse is refused.
        val length = if (duration.isBlank()) null else BanState.parseDuration(duration)
            ?: return sendResult(player, false, Component.translatable("cobblemarket.ban.bad_duration", duration))
        val now = System.currentTimeMillis()
        // The expiry is now plus the parsed length, or null for a block that lasts for good; write
        // returns the message the admin sees.
        val done = write(uuid, name, now, length?.let { now + it })
        PersistHelper.requestSave(player.server)
        sendResult(player, true, done)
    }

    /** The credit row of each player: the limit in force, how far an admin moved it from the rule's, whether a card fixes it. */
    private fun creditRows(server: MinecraftServer, uuids: Collection<UUID>): List<CreditRowInfo> {
        // Both overviews are computed at the same now, so the two limits can be compared.
        val now = System.currentTimeMillis()
        val state = FinanceState.get(server)
        // Converting to a set drops duplicate uuids, so each player gets one row.
        val set = uuids.toSet()
        // Gives the limit with admin adjustments applied.
        val limits = state.creditOverviewFor(set, now)
        // Gives the limit the rule alone would set, with adjusted = false.
        val ruled = state.creditOverviewFor(set, now, adjusted = false)
        return set.map {
            // getValue expects an entry for every uuid asked for; the second part of each pair is
            // the limit, as in loanRefusal.
            val limit = limits.getValue(it).second
            // The adjustment is the limit in force minus the ruled one: with 5000 in force and
            // 3000 by rule, the row shows +2000.
            CreditRowInfo(it, nameOf(server, it), limit, limit - ruled.getValue(it).second, state.isPurpleCardHolder(it) || state.isBlackCardHolder(it))
        }
    }

    /** A bank request's handler; while finance is off the player is told so instead. */
    private fun <T : CustomPacketPayload> bank(type: CustomPacketPayload.Type<T>, codec: StreamCodec<FriendlyByteBuf, T>, handler: (T, ServerPlayer) -> Unit) =
        registerC2S(type, codec) { p, player ->
            if (CobbleMarketConfig.financeEnabled) handler(p, player) else sendResult(player, false, Component.translatable("cobblemarket.finance.disabled"))
        }

    /**
     * Amounts in all finance messages are shown in the primary currency.
     */
    private fun gold(amount: Long) = CurrencyService.amountText(amount, MarketCurrency.PRIMARY)

    private fun notEnough(amount: Long) = Component.translatable("cobblemarket.market.not_enough", gold(amount))

    /**
     * Tries the online player, then the server's profile cache, and in the end the uuid text, so a
     * name is always found.
     */
    private fun nameOf(server: MinecraftServer, uuid: UUID): String =
        server.playerList.getPlayer(uuid)?.name?.string ?: server.profileCache.get(uuid).orElse(null)?.name ?: uuid.toString()

    /**
     * Every status except CLOSED counts as open, overdue and bad-debt loans included.
     */
    private fun openLoans(player: ServerPlayer) = FinanceState.get(player.server).allLoans.filter { it.playerUuid == player.uuid && it.status != LoanStatus.CLOSED }

    /** Gives the player [amount] gold; what the inventory cannot hold waits as their pending balance. */
    private fun payOut(player: ServerPlayer, amount: Long) {
        // A positive result from creditSeller triggers sendPendingReturns, which tells the player
        // about what is waiting for them.
        if (CurrencyService.creditSeller(player.server, player.uuid, MarketCurrency.PRIMARY, amount) > 0) sendPendingReturns(player, player.server, false)
    }

    private fun deposit(player: ServerPlayer, amount: Long) {
        // The amount is checked before any gold is taken, and the gold is taken before the deposit
        // grows, so a failed removal changes nothing.
        if (amount <= 0) return sendResult(player, false, Component.translatable("cobblemarket.finance.bad_amount"))
        if (!CurrencyService.remove(player, MarketCurrency.PRIMARY, amount)) return sendResult(player, false, notEnough(amount))
        FinanceState.get(player.server).changeDeposit(player.uuid, amount, System.currentTimeMillis())
        PersistHelper.requestSave(player.server)
        sendResult(player, true, Component.translatable("cobblemarket.finance.deposited", gold(amount)))
    }

    /** Takes [amount] out of the deposit (its interest included), never more than it holds. */
    private fun withdraw(player: ServerPlayer, amount: Long) {
        val now = System.currentTimeMillis()
        val state = FinanceState.get(player.server)
        // The balance already includes accrued interest, so interest can be withdrawn.
        val balance = state.getDepositBalance(player.uuid, now)
        if (amount <= 0) return sendResult(player, false, Component.translatable("cobblemarket.finance.bad_amount"))
        if (amount > balance) return sendResult(player, false, Component.translatable("cobblemarket.finance.withdraw_too_much", gold(balance)))
        // The deposit shrinks before the gold is paid out, both at the same now.
        state.changeDeposit(player.uuid, -amount, now)
        PersistHelper.requestSave(player.server)
        payOut(player, amount)
        sendResult(player, true, Component.translatable("cobblemarket.finance.withdrawn", gold(amount)))
    }

    /**
     * Why [player] may not borrow [amount] on plan [planIndex] at [now]: no such plan, a loan block, a loan in bad
     * debt or late past `overdueFreezeDays`, the debt would pass the credit limit, or the debt of the players who
     * borrowed from the player's address would pass `ipDebtLimit` (0: none). Null when they may.
     */
    private fun loanRefusal(player: ServerPlayer, amount: Long, planIndex: Int, now: Long): Component? {
        val state = FinanceState.get(player.server)
        // Destructures this player's (debt, limit) pair from the overview.
        val (debt, limit) = state.creditOverviewFor(setOf(player.uuid), now).getValue(player.uuid)
        // Adds the player's own uuid to the set of players seen on their address, so they are
        // counted once, and sums the debt part of each.
        val ipDebt = state.creditOverviewFor(state.playersOfIp(player.ipAddress) + player.uuid, now).values.sumOf { it.first }
        // Checks run in order and the first that matches is returned, so a bad amount is reported
        // before a block or a frozen loan.
        return when {
            amount <= 0 -> Component.translatable("cobblemarket.finance.bad_amount")
            planIndex !in CobbleMarketConfig.loanPlans.indices -> Component.translatable("cobblemarket.finance.bad_plan", CobbleMarketConfig.loanPlans.size)
            state.isLoanBlocked(player.uuid, now) -> Component.translatable("cobblemarket.finance.loan_blocked")
            // A loan freezes new borrowing once it is bad debt or at least overdueFreezeDays late.
            openLoans(player).any { it.status == LoanStatus.BAD_DEBT || it.daysLate(now) >= CobbleMarketConfig.overdueFreezeDays } ->
                Component.translatable("cobblemarket.finance.loan_frozen")
            // With a limit of 500, a debt of 400 and a request of 200, this refuses and shows 100
            // left; the room is never shown below 0.
            debt + amount > limit -> Component.translatable("cobblemarket.finance.over_limit", gold((limit - debt).coerceAtLeast(0)))
            // With ipDebtLimit 1000, an address debt of 800 and a request of 300, this refuses and
            // shows 200 left.
            CobbleMarketConfig.ipDebtLimit > 0 && ipDebt + amount > CobbleMarketConfig.ipDebtLimit ->
                Component.translatable("cobblemarket.finance.ip_over_limit", gold((CobbleMarketConfig.ipDebtLimit - ipDebt).coerceAtLeast(0)))
            else -> null
        }
    }

    /** Records a loan of [amount] on plan [planIndex], its fee the plan's rate of it. */
    private fun lend(player: ServerPlayer, amount: Long, planIndex: Int, source: LoanSource, now: Long): LoanRecord {
        // planIndex must already have passed loanRefusal, or the list lookup throws.
        val plan = CobbleMarketConfig.loanPlans[planIndex]
        val state = FinanceState.get(player.server)
        // The fee is the amount times the plan's fee rate, cut to a whole number: 1000 at 0.05
        // gives 50.
        val loan = LoanRecord(state.nextLoanId(), player.uuid, amount, 0.0, now, LoanStatus.ACTIVE, plan.periods, (amount * plan.feeRate).toLong(), source = source)
        state.addLoan(loan)
        // Records the address the loan was taken from; later ipDebt sums in loanRefusal group
        // players by it.
        state.recordLoanIp(player.uuid, player.ipAddress, now)
        PersistHelper.requestSave(player.server)
        return loan
    }

    /** A cash loan at the counter: the gold is paid out at once. */
    private fun cashLoan(player: ServerPlayer, amount: Long, planIndex: Int) {
        // The cash-loan switch is checked before any rule, clock or state.
        if (!CobbleMarketConfig.cashLoanEnabled) return sendResult(player, false, Component.translatable("cobblemarket.finance.loan_disabled"))
        val now = System.currentTimeMillis()
        loanRefusal(player, amount, planIndex, now)?.let { return sendResult(player, false, it) }
        // The loan is recorded and saved before the gold is paid out.
        val loan = lend(player, amount, planIndex, LoanSource.COUNTER, now)
        payOut(player, amount)
        sendResult(player, true, Component.translatable("cobblemarket.finance.loan_taken", gold(amount), loan.periods, gold(loan.installment)))
    }

    /**
     * Pays [cost] of a market buy: from the player's money, or, with a plan ([planIndex] ≥ 0), by a consumer loan
     * of that much on it (gold only, while finance and consumer loans are on). The refusal, or null once paid.
     */
    fun payForBuy(player: ServerPlayer, currency: MarketCurrency, cost: Long, planIndex: Int, source: LoanSource): Component? {
        // With no plan, payment works in any currency, with no finance switch and no loan checks.
        if (planIndex < 0) return if (CurrencyService.remove(player, currency, cost)) null else Component.translatable("cobblemarket.market.not_enough", CurrencyService.amountText(cost, currency))
        val now = System.currentTimeMillis()
        val refusal = when {
            !CobbleMarketConfig.financeEnabled -> Component.translatable("cobblemarket.finance.disabled")
            // Consumer loans pay only in the primary currency; any other currency is refused even
            // while loans are on.
            !CobbleMarketConfig.consumerLoanEnabled || currency != MarketCurrency.PRIMARY -> Component.translatable("cobblemarket.finance.loan_disabled")
            else -> loanRefusal(player, cost, planIndex, now)
        }
        // The loan is recorded but no gold is paid out: the loan itself covers the cost, and a
        // null result tells the caller the buy is paid.
        if (refusal == null) lend(player, cost, planIndex, source, now)
        return refusal
    }

    /**
     * Pays one period's part of the player's loan [loanId] (or, [settle], all it owes: an early payment before the
     * last period ends); paid up, the loan closes.
     */
    private fun repay(player: ServerPlayer, loanId: Long, settle: Boolean) {
        val now = System.currentTimeMillis()
        // at(now) brings the loan up to date before its amount is read, and only the caller's own
        // open loans are found.
        val loan = openLoans(player).firstOrNull { it.id == loanId }?.at(now)
            ?: return sendResult(player, false, Component.translatable("cobblemarket.network.not_found"))
        // A period payment is capped by what is owed: with an installment of 100 and 60 owed, 60
        // is paid.
        val amount = if (settle) loan.owed(now) else minOf(loan.installment, loan.owed(now))
        // Settling counts as early only before createdAt plus periods days; a three-period loan
        // settled within three days of its start is EARLY.
        val early = settle && now < loan.createdAt + loan.periods * LoanRecord.DAY_MS
        // pay sends its own success message, so only the shortfall has to be reported here.
        if (!pay(player, loan, amount, if (early) RepayMethod.EARLY else RepayMethod.MANUAL, now)) sendResult(player, false, notEnough(amount))
    }

    /** Takes [amount] of the player's gold for [loan] at [now], recorded as paid by [method], and tells them; false when they lack it. */
    private fun pay(player: ServerPlayer, loan: LoanRecord, amount: Long, method: RepayMethod, now: Long): Boolean {
        // Nothing is changed unless the gold is removed first.
        if (!CurrencyService.remove(player, MarketCurrency.PRIMARY, amount)) return false
        // When the payment clears the debt, the loan is CLOSED; otherwise it is brought to now so
        // its status reflects the new balance.
        val paid = loan.copy(repaid = loan.repaid + amount, repayMethod = method).let { if (it.owed(now) == 0L) it.copy(status = LoanStatus.CLOSED) else it.at(now) }
        FinanceState.get(player.server).updateLoan(paid)
        PersistHelper.requestSave(player.server)
        sendResult(player, true, Component.translatable(if (paid.status == LoanStatus.CLOSED) "cobblemarket.finance.loan_closed" else "cobblemarket.finance.repaid", gold(amount), loan.id))
        return true
    }

    /**
     * Each second: dropped black cards vanish; a due part of an online player's loan is paid from their gold when
     * at least `autoRepayMinBalance` is left; and loans turn overdue, double their fee or turn to bad debt as their parts come late.
     */
    fun tick(server: MinecraftServer) {
        // Runs once every 20 ticks, which is once a second at the normal tick rate.
        if (server.tickCount % 20 != 0) return
        // Dropped black cards are swept even while finance is off.
        MeowthBlackCardItem.scanAndDiscardDroppedCards(server)
        if (!CobbleMarketConfig.financeEnabled) return
        val now = System.currentTimeMillis()
        val state = FinanceState.get(server)
        // Iterates over a copy, since pay and updateLoan change the loan list during the loop.
        for (loan in state.allLoans.toList()) {
            val next = loan.at(now)
            val player = server.playerList.getPlayer(loan.playerUuid)
            // The amount due now, capped by what is owed, as in the repay list.
            val due = minOf(next.installment, next.owed(now))
            // Auto-pay needs the player online, the loan open and due, and a balance that stays at
            // or above autoRepayMinBalance: with 1000 held, 300 due and a floor of 800, it is
            // skipped.
            if (player != null && next.status != LoanStatus.CLOSED && now >= next.dueAt &&
                CurrencyHandler.getBalance(player).toLong() - due >= CobbleMarketConfig.autoRepayMinBalance && pay(player, next, due, RepayMethod.AUTO, now)) continue
            // When neither the status nor the amounts changed, nothing is written; when auto-pay
            // was skipped or failed, the aged loan is stored instead.
            if (next == loan) continue
            state.updateLoan(next)
            PersistHelper.requestSave(server)
        }
    }

    /**
     * The apply conditions of the purple or [black] card for [player], in [CONDITION_KEYS]' order: wallet and
     * deposit, counted trade volume, credit limit, deposit, species seen and caught, no loan overdue (1 when so,
     * required only when the config asks). A condition is met when the current value reaches the requirement.
     */
    private fun conditions(player: ServerPlayer, black: Boolean): List<ApplyConditionEntry> {
        val c = CobbleMarketConfig
        val now = System.currentTimeMillis()
        val state = FinanceState.get(player.server)
        val deposit = state.getDepositBalance(player.uuid, now)
        val dex = FinanceService.getDexCounts(player.server, player.uuid)
        // Only OVERDUE and BAD_DEBT loans spoil this; an ACTIVE loan does not.
        val clean = openLoans(player).none { it.status == LoanStatus.OVERDUE || it.status == LoanStatus.BAD_DEBT }
        val rows = listOf(
            (if (black) c.blackCardApplyAsset else c.purpleCardApplyAsset) to CurrencyHandler.getBalance(player).toLong() + deposit,
            (if (black) c.blackCardApplyVolume else c.purpleCardApplyVolume) to state.getTotalCountedVolumeOf(player.uuid),
            (if (black) c.blackCardApplyCredit else c.purpleCardApplyCredit) to state.creditOverviewFor(setOf(player.uuid), now).getValue(player.uuid).second,
            (if (black) c.blackCardApplyDeposit else c.purpleCardApplyDeposit) to deposit,
            (if (black) c.blackCardApplySeen else c.purpleCardApplySeen) to dex.seen.toLong(),
            (if (black) c.blackCardApplyDex else c.purpleCardApplyDex) to dex.caught.toLong(),
            (if (if (black) c.blackCardApplyNoOverdue else c.purpleCardApplyNoOverdue) 1L else 0L) to (if (clean) 1L else 0L),
        )
        // A condition is met when current reaches the requirement, so a requirement of 0 is met by
        // any value of 0 or more.
        return rows.map { (requirement, current) -> ApplyConditionEntry(requirement, current, current >= requirement) }
    }

    private fun holders(server: MinecraftServer, black: Boolean): Collection<UUID> =
        FinanceState.get(server).let { if (black) it.getAllBlackCardHolders() else it.getAllPurpleCardHolders() }

    /** What the apply screen shows of the purple or [black] card: conditions, fees, whether the player may apply or holds it, its perks. */
    private fun cardInfo(player: ServerPlayer, black: Boolean): CustomPacketPayload {
        val c = CobbleMarketConfig
        val state = FinanceState.get(player.server)
        val conditions = conditions(player, black)
        // There is a free slot only while holders are fewer than the configured count: with a
        // count of 10 and 10 holders, no slot is free.
        val free = holders(player.server, black).size < if (black) c.blackCardCount else c.purpleCardCount
        // A black card holder can never be eligible for the purple card.
        val eligible = conditions.all { it.satisfied } && free && (black || !state.isBlackCardHolder(player.uuid))
        val shop = PointMarketService.shopDiscountAvailable(player.server, black)
        // Looks up an active block for this card kind; the screen shows whether one exists and its
        // reason.
        val block = state.cardApplyBlock(player.uuid, if (black) "black" else "purple", System.currentTimeMillis())
        return if (black) BlackCardApplyInfoPayload(conditions, c.blackCardApplyFee, eligible, c.blackCardSelfApply, state.isBlackCardHolder(player.uuid),
            c.blackCardRedoFee, c.blackCardCreditLimit, c.blackCardFeeDiscount, shop, block != null, block?.reason.orEmpty())
        else PurpleCardApplyInfoPayload(conditions, c.purpleCardApplyFee, eligible, c.purpleCardSelfApply, state.isPurpleCardHolder(player.uuid),
            c.purpleCardRedoFee, state.isBlackCardHolder(player.uuid), c.purpleCardCreditLimit, c.purpleCardFeeDiscount, shop, block != null, block?.reason.orEmpty())
    }

    /**
     * Applies for the purple or [black] card (or, [redo], has a holder's card made again): refused unless self-apply
     * is on, the player does not hold it (nor, for purple, the black card), meets every condition (the first that
     * fails is named) and a card is free; then the fee is paid, the card granted, logged and mirrored into tags
     * and scores. Either way the card item comes into the inventory and the client celebrates.
     */
    private fun applyCard(player: ServerPlayer, black: Boolean, redo: Boolean) {
        val c = CobbleMarketConfig
        val server = player.server
        val state = FinanceState.get(server)
        val kind = if (black) "black" else "purple"
        val holder = if (black) state.isBlackCardHolder(player.uuid) else state.isPurpleCardHolder(player.uuid)
        // Gives the index of the first unmet condition, matching CONDITION_KEYS, or -1 when every
        // condition holds.
        val failed = conditions(player, black).indexOfFirst { !it.satisfied }
        val block = state.cardApplyBlock(player.uuid, kind, System.currentTimeMillis())
        // A redo is charged the redo fee; a new application is charged the apply fee.
        val fee = if (black) (if (redo) c.blackCardRedoFee else c.blackCardApplyFee) else if (redo) c.purpleCardRedoFee else c.purpleCardApplyFee
        // Checks run in order and the first match wins. A redo by a holder skips every check,
        // slots and conditions included. The fee is taken only when no refusal was found; a fee of
        // 0 takes nothing, and a failed removal becomes notEnough.
        val refusal = when {
            redo && !holder -> Component.translatable("cobblemarket.card.not_holder")
            redo -> null
            holder -> Component.translatable("cobblemarket.card.already_holder")
            !(if (black) c.blackCardSelfApply else c.purpleCardSelfApply) -> Component.translatable("cobblemarket.card.apply_closed")
            block != null -> Component.translatable(if (block.reason.isBlank()) "cobblemarket.card.apply_blocked_no_reason" else "cobblemarket.card.apply_blocked",
                Component.translatable("cobblemarket.card.${kind}_name"), block.reason)
            !black && state.isBlackCardHolder(player.uuid) -> Component.translatable("cobblemarket.card.black_already_holder")
            failed >= 0 -> Component.translatable("cobblemarket.card.apply_condition_failed", Component.translatable(CONDITION_KEYS[failed]))
            holders(server, black).size >= if (black) c.blackCardCount else c.purpleCardCount -> Component.translatable("cobblemarket.card.no_slot")
            else -> null
        } ?: if (fee > 0 && !CurrencyService.remove(player, MarketCurrency.PRIMARY, fee)) notEnough(fee) else null
        if (refusal != null) return sendResult(player, false, refusal)
        // A redo grants nothing and logs nothing; it only hands out another card item.
        if (!redo) {
            state.grantCard(player.uuid, black)
            // The player is both the operator and the target, since they applied themselves.
            FinanceChangeLogger.log(player.name.string, player.name.string, player.uuid, FinanceChangeLogger.ACTION_CARD_GRANT, cardKind = kind)
            CardStatusSync.sync(server, player)
        }
        // Finds the item registered in register by the id built from the kind.
        val card = ItemStack(BuiltInRegistries.ITEM.get(CobbleMarket.id("meowth_${kind}_card")))
        // When the inventory has no room, the card is dropped at the player instead.
        if (!player.inventory.add(card)) player.drop(card, false)
        PersistHelper.requestSave(server)
        CelebrationNetwork.sendCard(player, kind)
        sendResult(player, true, Component.translatable(if (redo) "cobblemarket.card.redone" else "cobblemarket.card.granted", Component.translatable("cobblemarket.card.${kind}_name")))
        // Sends fresh apply info afterwards, so the screen shows the new holder state.
        sendToPlayer(player, cardInfo(player, black))
    }
}
