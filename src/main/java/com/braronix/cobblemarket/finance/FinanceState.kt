package com.braronix.cobblemarket.finance

import com.braronix.cobblemarket.config.CobbleMarketConfig
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/**
 * The finance ledger, kept with the world: loans, cards, deposits (earning the configured daily rate
 * from when they were made), admin credit adjustments, loan blocks, card-apply blocks and each player's counted trades.
 */
class FinanceState private constructor() : SavedData() {
    private val loans = ArrayList<LoanRecord>()
    private val purpleCards = LinkedHashSet<UUID>()
    private val blackCards = LinkedHashSet<UUID>()
    /** Deposit principal and the time it started earning interest. */
    private val deposits = LinkedHashMap<UUID, Pair<Long, Long>>()
    private val creditAdjustments = LinkedHashMap<UUID, Long>()
    private val loanBlocks = LinkedHashMap<UUID, LoanBlockEntry>()
    private val cardApplyBlocks = LinkedHashMap<Pair<UUID, String>, CardApplyBlockEntry>()
    private val trades = LinkedHashMap<UUID, MutableList<TradeRecord>>()
    /** The addresses each player borrowed from, each with when it was last used. */
    private val loanIps = LinkedHashMap<UUID, MutableList<IpEntry>>()

    val allLoans: List<LoanRecord> get() = loans

    fun addLoan(loan: LoanRecord) {
        loans += loan
        setDirty()
    }

    /** The id the next loan takes. */
    fun nextLoanId(): Long = (loans.maxOfOrNull { it.id } ?: 0L) + 1

    /** Puts [loan] in place of the loan with its id. */
    fun updateLoan(loan: LoanRecord) {
        val i = loans.indexOfFirst { it.id == loan.id }
        if (i < 0) return
        loans[i] = loan
        setDirty()
    }

    fun isPurpleCardHolder(uuid: UUID): Boolean = uuid in purpleCards
    fun isBlackCardHolder(uuid: UUID): Boolean = uuid in blackCards
    fun getAllPurpleCardHolders(): Collection<UUID> = purpleCards
    fun getAllBlackCardHolders(): Collection<UUID> = blackCards

    fun grantCard(uuid: UUID, black: Boolean) {
        (if (black) blackCards else purpleCards).add(uuid)
        setDirty()
    }

    /** Takes the purple or [black] card from the player; false when they did not hold it. */
    fun revokeCard(uuid: UUID, black: Boolean): Boolean = (if (black) blackCards else purpleCards).remove(uuid).also { if (it) setDirty() }

    /** Players whose credit limit an admin has set, with the limit set. */
    fun getAdjustedPlayers(): Map<UUID, Long> = creditAdjustments

    fun setCreditLimit(uuid: UUID, limit: Long) {
        creditAdjustments[uuid] = limit
        setDirty()
    }

    /** Keeps [ip] among the addresses the player borrowed from, used at [now]. */
    fun recordLoanIp(uuid: UUID, ip: String, now: Long) {
        loanIps.getOrPut(uuid) { ArrayList() }.apply { removeIf { it.ip == ip }; add(IpEntry(ip, now)) }
        setDirty()
    }

    /** The players who borrowed from [ip]. */
    fun playersOfIp(ip: String): Set<UUID> = loanIps.filterValues { list -> list.any { it.ip == ip } }.keys

    fun isLoanBlocked(uuid: UUID, now: Long): Boolean = loanBlocks[uuid]?.expired(now) == false

    /** Puts [entry] in force, in place of any loan block of that player. */
    fun blockLoans(entry: LoanBlockEntry) {
        loanBlocks[entry.playerUuid] = entry
        setDirty()
    }

    /** Lifts the player's loan block in force at [now]; null when none is. */
    fun unblockLoans(uuid: UUID, now: Long): LoanBlockEntry? =
        loanBlocks[uuid]?.takeUnless { it.expired(now) }?.also { loanBlocks.remove(uuid); setDirty() }

    /** The loan blocks in force at [now], newest first. */
    fun activeLoanBlocks(now: Long): List<LoanBlockEntry> = loanBlocks.values.filter { !it.expired(now) }.sortedWith(ActiveLoanBlocksComparator())

    /** The player's block on applying for the [cardKind] card in force at [now], if any. */
    fun cardApplyBlock(uuid: UUID, cardKind: String, now: Long): CardApplyBlockEntry? = cardApplyBlocks[uuid to cardKind]?.takeUnless { it.expired(now) }

    /** Puts [entry] in force, in place of any block of that player's applications for that card. */
    fun blockCardApply(entry: CardApplyBlockEntry) {
        cardApplyBlocks[entry.playerUuid to entry.cardKind] = entry
        setDirty()
    }

    /** Lifts the player's block on the [cardKind] card in force at [now]; null when none is. */
    fun unblockCardApply(uuid: UUID, cardKind: String, now: Long): CardApplyBlockEntry? =
        cardApplyBlock(uuid, cardKind, now)?.also { cardApplyBlocks.remove(uuid to cardKind); setDirty() }

    /** The card-apply blocks in force at [now], newest first. */
    fun activeCardApplyBlocks(now: Long): List<CardApplyBlockEntry> = cardApplyBlocks.values.filter { !it.expired(now) }.sortedByDescending { it.blockedAt }

    /** All that was traded, as recorded. */
    /** The volume of all trades: each is kept for both sides, so counted once. */
    fun totalVolume(): Long = trades.values.sumOf { list -> list.sumOf { it.amount } } / 2

    /** What the bank holds: the deposits and what was repaid, less what it lent. */
    fun reservePool(): Long = deposits.values.sumOf { it.first } + loans.sumOf { it.repaid - it.principal }

    /** What is still owed on loans in bad debt at [now]. */
    fun badDebtTotal(now: Long): Long = loans.filter { it.status == LoanStatus.BAD_DEBT }.sumOf { it.owed(now) }

    fun getTotalCountedVolumeOf(uuid: UUID): Long = trades[uuid].orEmpty().sumOf { it.countedAmount }

    /**
     * Records a settled trade of [amount] between [a] and [b] for both sides at [now]; past tradePairMaxTrades trades of
     * the pair within tradePairWindowDays it is kept with a counted amount of 0.
     */
    fun recordTrade(a: UUID, b: UUID, amount: Long, now: Long) {
        val since = now - CobbleMarketConfig.tradePairWindowDays * LoanRecord.DAY_MS
        val counted = if (trades[a].orEmpty().count { it.counterpartyUuid == b && it.at >= since } < CobbleMarketConfig.tradePairMaxTrades) amount else 0L
        for ((side, other) in listOf(a to b, b to a)) trades.getOrPut(side) { mutableListOf() } += TradeRecord(amount, now, other, counted)
        setDirty()
    }

    fun depositInterest(uuid: UUID, now: Long): Long {
        val (principal, since) = deposits[uuid] ?: return 0L
        val days = ((now - since) / LoanRecord.DAY_MS).coerceAtLeast(0L)
        return (principal * CobbleMarketConfig.dailyDepositRate * days).toLong()
    }

    /** Adds [amount] to the player's deposit (a negative amount takes it out); the interest earned so far joins the principal, which earns from [now]. */
    fun changeDeposit(uuid: UUID, amount: Long, now: Long) {
        deposits[uuid] = (getDepositBalance(uuid, now) + amount) to now
        setDirty()
    }

    /** Principal plus the interest it has earned by [now]. */
    fun getDepositBalance(uuid: UUID, now: Long): Long = (deposits[uuid]?.first ?: 0L) + depositInterest(uuid, now)

    /** The deposit balance less what the player owes on open loans, interest included. */
    fun netDepositBalance(uuid: UUID, now: Long): Long =
        getDepositBalance(uuid, now) - loans.filter { it.playerUuid == uuid && it.status != LoanStatus.CLOSED }
            .sumOf { it.owed(now) }

    /**
     * Debt (principal of loans not closed) and credit limit for each player. A card holder's limit is
     * the card's; an admin-set limit comes next (unless not [adjusted]); otherwise the limit weighs the last 30 days' counted
     * trades, all counted trades and the debt, kept within the configured bounds.
     */
    fun creditOverviewFor(uuids: Set<UUID>, now: Long, adjusted: Boolean = true): Map<UUID, Pair<Long, Long>> {
        val debts = HashMap<UUID, Long>()
        for (loan in loans) if (loan.status != LoanStatus.CLOSED) debts.merge(loan.playerUuid, loan.principal, debtIndexAdder)
        return uuids.associateWith { uuid ->
            val debt = debts[uuid] ?: 0L
            val limit = when {
                uuid in blackCards -> CobbleMarketConfig.blackCardCreditLimit
                uuid in purpleCards -> CobbleMarketConfig.purpleCardCreditLimit
                else -> creditAdjustments[uuid]?.takeIf { adjusted } ?: run {
                    val counted = trades[uuid].orEmpty()
                    val recent = counted.filter { it.at >= now - 30 * LoanRecord.DAY_MS }.sumOf { it.countedAmount }
                    (recent * CobbleMarketConfig.creditLimitRecent30Weight + counted.sumOf { it.countedAmount } *
                        CobbleMarketConfig.creditLimitHistoryWeight - debt * CobbleMarketConfig.creditLimitDebtWeight)
                        .toLong().coerceAtLeast(CobbleMarketConfig.creditLimitMin).coerceAtMost(CobbleMarketConfig.creditLimitMax)
                }
            }
            debt to limit
        }
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        nbt.put("loans", ListTag().apply {
            for (l in loans) add(CompoundTag().apply {
                putLong("id", l.id); putUUID("player", l.playerUuid); putLong("principal", l.principal)
                putDouble("dailyRate", l.dailyRate); putLong("createdAt", l.createdAt); putString("status", l.status.name)
                putInt("periods", l.periods); putLong("fee", l.fee); putLong("repaid", l.repaid); putString("source", l.source.name)
                putBoolean("feeDoubled", l.feeDoubled); l.repayMethod?.let { putString("repayMethod", it.name) }
            })
        })
        nbt.put("purpleCardHolders", ListTag().apply { purpleCards.forEach { add(StringTag.valueOf(it.toString())) } })
        nbt.put("blackCardHolders", ListTag().apply { blackCards.forEach { add(StringTag.valueOf(it.toString())) } })
        nbt.put("deposits", CompoundTag().apply {
            for ((u, d) in deposits) put(u.toString(), CompoundTag().apply { putLong("principal", d.first); putLong("since", d.second) })
        })
        nbt.put("creditAdjustments", CompoundTag().apply { for ((u, v) in creditAdjustments) putLong(u.toString(), v) })
        nbt.put("loanBlocks", CompoundTag().apply {
            for ((u, b) in loanBlocks) put(u.toString(), CompoundTag().apply {
                putString("name", b.playerName); putString("by", b.blockedBy); putLong("at", b.blockedAt)
                b.expiresAt?.let { putLong("expires", it) }; putString("reason", b.reason)
            })
        })
        nbt.put("cardApplyBlocks", ListTag().apply {
            for (b in cardApplyBlocks.values) add(CompoundTag().apply {
                putUUID("player", b.playerUuid); putString("kind", b.cardKind); putString("name", b.playerName); putString("by", b.blockedBy)
                putLong("at", b.blockedAt); b.expiresAt?.let { putLong("expires", it) }; putString("reason", b.reason)
            })
        })
        nbt.put("trades", CompoundTag().apply {
            for ((u, list) in trades) put(u.toString(), ListTag().apply {
                for (t in list) add(CompoundTag().apply {
                    putLong("amount", t.amount); putLong("at", t.at); putUUID("with", t.counterpartyUuid); putLong("counted", t.countedAmount)
                })
            })
        })
        nbt.put("loanIps", CompoundTag().apply {
            for ((u, list) in loanIps) put(u.toString(), ListTag().apply {
                for (e in list) add(CompoundTag().apply { putString("ip", e.ip); putLong("at", e.at) })
            })
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ FinanceState() }, { nbt, _ ->
            FinanceState().apply {
                for (t in nbt.getList("loans", Tag.TAG_COMPOUND.toInt()).map { it as CompoundTag }) {
                    loans += LoanRecord(t.getLong("id"), t.getUUID("player"), t.getLong("principal"), t.getDouble("dailyRate"),
                        t.getLong("createdAt"), LoanStatus.valueOf(t.getString("status")), t.getInt("periods").coerceAtLeast(1), t.getLong("fee"),
                        t.getLong("repaid"), LoanSource.entries.firstOrNull { it.name == t.getString("source") } ?: LoanSource.COUNTER, t.getBoolean("feeDoubled"),
                        RepayMethod.entries.firstOrNull { it.name == t.getString("repayMethod") })
                }
                nbt.getList("purpleCardHolders", Tag.TAG_STRING.toInt()).let { l -> for (i in 0 until l.size) purpleCards += UUID.fromString(l.getString(i)) }
                nbt.getList("blackCardHolders", Tag.TAG_STRING.toInt()).let { l -> for (i in 0 until l.size) blackCards += UUID.fromString(l.getString(i)) }
                val dep = nbt.getCompound("deposits")
                for (k in dep.allKeys) dep.getCompound(k).let { deposits[UUID.fromString(k)] = it.getLong("principal") to it.getLong("since") }
                val adj = nbt.getCompound("creditAdjustments")
                for (k in adj.allKeys) creditAdjustments[UUID.fromString(k)] = adj.getLong(k)
                val blocks = nbt.getCompound("loanBlocks")
                for (k in blocks.allKeys) {
                    val b = blocks.getCompound(k)
                    val uuid = UUID.fromString(k)
                    loanBlocks[uuid] = LoanBlockEntry(uuid, b.getString("name"), b.getString("by"), b.getLong("at"),
                        if (b.contains("expires")) b.getLong("expires") else null, b.getString("reason"))
                }
                for (b in nbt.getList("cardApplyBlocks", Tag.TAG_COMPOUND.toInt()).map { it as CompoundTag }) {
                    cardApplyBlocks[b.getUUID("player") to b.getString("kind")] = CardApplyBlockEntry(b.getUUID("player"), b.getString("kind"), b.getString("name"),
                        b.getString("by"), b.getLong("at"), if (b.contains("expires")) b.getLong("expires") else null, b.getString("reason"))
                }
                val tr = nbt.getCompound("trades")
                for (k in tr.allKeys) trades[UUID.fromString(k)] = tr.getList(k, Tag.TAG_COMPOUND.toInt()).map {
                    val t = it as CompoundTag
                    TradeRecord(t.getLong("amount"), t.getLong("at"), t.getUUID("with"), t.getLong("counted"))
                }.toMutableList()
                val ips = nbt.getCompound("loanIps")
                for (k in ips.allKeys) loanIps[UUID.fromString(k)] = ips.getList(k, Tag.TAG_COMPOUND.toInt()).map {
                    (it as CompoundTag).let { e -> IpEntry(e.getString("ip"), e.getLong("at")) }
                }.toMutableList()
            }
        }, null)

        fun get(server: MinecraftServer): FinanceState = server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_finance")
    }
}
