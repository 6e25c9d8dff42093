/*
 * Tests the bank, which deals in gold ingots: deposits and withdrawals, cash loans on a plan,
 * repayment by period or in full, overdue and bad debt, buying market listings on a plan,
 * automatic repayment, the per-address debt limit, the credit limit and counted trade volume.
 * Before each test, start() writes bankConfig, starts a host and joins Dev. Helpers read the
 * newest MarketResultPayload, request the open loans afresh on each read, and age a loan by
 * rewriting its createdAt in FinanceState, which the next tick or request then acts on. Tests that
 * change CobbleMarketConfig set it back in finally.
 */
package com.braronix.cobblemarket.finance

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.network.BuyFromMarketPayload
import com.braronix.cobblemarket.network.BuyItemPayload
import com.braronix.cobblemarket.network.DepositInfoPayload
import com.braronix.cobblemarket.network.LoanHistoryDataPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RepayEntry
import com.braronix.cobblemarket.network.RepayListDataPayload
import com.braronix.cobblemarket.network.RequestDepositInfoPayload
import com.braronix.cobblemarket.network.RequestDepositPayload
import com.braronix.cobblemarket.network.RequestLoanHistoryPayload
import com.braronix.cobblemarket.network.RequestLoanPayload
import com.braronix.cobblemarket.network.RequestRepayListPayload
import com.braronix.cobblemarket.network.RequestRepayPayload
import com.braronix.cobblemarket.network.RequestWithdrawPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The bank's config: finance on, one plan of two periods at a 10% fee, a credit limit of 100, and [more]. */
fun bankConfig(vararg more: Pair<String, Any>) = JsonObject().apply {
    addProperty("financeEnabled", true)
    add("loanPlans", Gson().toJsonTree(listOf(mapOf("periods" to 2, "feeRate" to 0.1))))
    addProperty("creditLimitMin", 100)
    // Each extra value is turned into JSON by Gson, and a key added again replaces the default, so
    // "creditLimitMin" to 500 overrides the 100.
    for ((k, v) in more) add(k, Gson().toJsonTree(v))
}

class BankTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var dev: ServerPlayer

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev", extra = bankConfig())
        host = StandInHost(dir)
        host.start()
        dev = host.joinClient("Dev")
    }

    /**
     * Counts gold ingots, the currency that every bank message names.
     */
    private fun gold(p: ServerPlayer) = p.inventory.countItem(Items.GOLD_INGOT)
    /**
     * The raw message holds the key and its arguments, for example withdrawn with 4 gold ingots.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    private fun loans(p: ServerPlayer): List<RepayEntry> {
        // A new repay list is requested on every call, so closed loans drop out of it.
        host.send(p, RequestRepayListPayload())
        return p.got<RepayListDataPayload>().last().entries
    }
    private fun status(p: ServerPlayer) = loans(p).map { it.status }
    /** Moves loan [id] back as if taken [days] ago. */
    private fun age(id: Long, days: Double) = FinanceState.get(host.server).let { s ->
        s.updateLoan(s.allLoans.first { it.id == id }.copy(createdAt = System.currentTimeMillis() - (days * LoanRecord.DAY_MS).toLong()))
    }

    @Test
    fun `ten gold deposited and four withdrawn move between inventory and balance, more than the balance is refused, and the balance outlives a restart`() {
        host.give(dev, "gold_ingot", 20)
        // Depositing 10 of 20 ingots leaves 10 in the inventory; withdrawing 4 gives 14 and leaves
        // a balance of 6.
        host.send(dev, RequestDepositPayload(10))
        assertEquals(10, gold(dev))
        host.send(dev, RequestWithdrawPayload(4))
        assertEquals(true to "cobblemarket.finance.withdrawn[4 item.minecraft.gold_ingot]", last(dev))
        assertEquals(14, gold(dev))
        // Seven is more than the balance of 6, so nothing moves and the message names the 6.
        host.send(dev, RequestWithdrawPayload(7))
        assertEquals(false to "cobblemarket.finance.withdraw_too_much[6 item.minecraft.gold_ingot]", last(dev))
        assertEquals(14, gold(dev))
        host.send(dev, RequestDepositInfoPayload())
        assertEquals(6L, dev.got<DepositInfoPayload>().last().balance)
        host.stop()

        val out = launch(dir, "send RequestDepositInfoPayload {}", "quit")
        // After a restart the balance is still 6, with no interest yet and the default daily rate
        // of 0.0001.
        assertTrue(out.contains("<- Dev DepositInfoPayload(balance=6, interest=0, rate=1.0E-4)"), out)
    }

    @Test
    fun `a loan on plan 0 pays out and is listed, is repaid one period then settled, one over the limit is refused, and an unpaid one goes overdue on the tick`() {
        host.give(dev, "gold_ingot", 20)
        // A loan of 50 on plan 0 adds 50 gold to the 20 already held.
        host.send(dev, RequestLoanPayload(50, 0))
        assertEquals(70, gold(dev))
        val loan = loans(dev).single()
        // The 10% fee makes 55 to repay in full, split over 2 periods as 28 each, which is 27.5
        // rounded up.
        assertEquals(listOf(50L, 28L, 55L), listOf(loan.principal, loan.periodAmount, loan.settleAmount))
        // With 50 owed and a limit of 100 only 50 more may be lent, so 60 is refused and the
        // message names 50.
        host.send(dev, RequestLoanPayload(60, 0))
        assertEquals(false to "cobblemarket.finance.over_limit[50 item.minecraft.gold_ingot]", last(dev))

        // Paying one period takes 28, leaving 42 gold, and lowers the amount to settle to 55 less
        // 28, which is 27.
        host.send(dev, RequestRepayPayload(loan.loanId, false))
        assertEquals(42, gold(dev))
        assertEquals(RepayMethod.MANUAL, FinanceState.get(host.server).allLoans.single().repayMethod)
        assertEquals(1 to 27L, loans(dev).single().let { it.paidPeriods to it.settleAmount })
        // Settling pays the 27 left, leaving 15 gold, and closes the loan, which drops off the
        // repay list and is marked EARLY.
        host.send(dev, RequestRepayPayload(loan.loanId, true))
        assertEquals(true to "cobblemarket.finance.loan_closed[27 item.minecraft.gold_ingot, 1]", last(dev))
        assertEquals(15, gold(dev))
        assertTrue(loans(dev).isEmpty())
        assertEquals(RepayMethod.EARLY, FinanceState.get(host.server).allLoans.single().repayMethod, "settled before the second period's end")

        // The new loan of 10 gets id 2. Aged 1.5 days with nothing paid, it turns OVERDUE on the
        // next tick, and the history lists it before the closed loan 1.
        host.send(dev, RequestLoanPayload(10, 0))
        age(2, 1.5)
        host.tick(20)
        assertEquals(listOf("OVERDUE"), status(dev))
        host.send(dev, RequestLoanHistoryPayload(false))
        assertEquals(listOf("2 OVERDUE", "1 CLOSED"), dev.got<LoanHistoryDataPayload>().last().entries.map { "${it.loanId} ${it.status}" })
        host.stop()
    }

    @Test
    fun `a late loan doubles its fee, freezes new loans and turns to bad debt for good, and paying the late part makes it active again`() {
        host.give(dev, "gold_ingot", 64)
        // Loan 1 is 20 with a fee of 2, so 22 in two periods of 11; one period is paid once it is
        // due.
        host.send(dev, RequestLoanPayload(20, 0))
        age(1, 1.5)
        host.send(dev, RequestRepayPayload(1, false))
        assertEquals(listOf("ACTIVE"), status(dev), "the second period is not due yet")

        // At 10 days the loan is overdue and its fee has doubled to 4, so 24 less the 11 paid
        // leaves 13, and a new loan is still granted.
        age(1, 10.0)
        host.tick(20)
        assertEquals(listOf("OVERDUE"), status(dev))
        assertEquals(24L - 11, loans(dev).single().settleAmount, "the fee of 2 doubled after 7 days")
        host.send(dev, RequestLoanPayload(5, 0))
        assertEquals(true, last(dev).first)
        // At 16 days new loans are frozen.
        age(1, 16.0)
        host.send(dev, RequestLoanPayload(5, 0))
        assertEquals(false to "cobblemarket.finance.loan_frozen", last(dev))

        // At 40 days the tick makes it bad debt, and paying one period does not change that;
        // settling in full removes it, leaving the loan of 5 ACTIVE.
        age(1, 40.0)
        host.tick(20)
        host.send(dev, RequestRepayPayload(1, false))
        assertEquals("BAD_DEBT", status(dev).first())
        host.send(dev, RequestRepayPayload(1, true))
        assertEquals(listOf("ACTIVE"), status(dev), "only the second loan is left")
        host.stop()
    }

    @Test
    fun `requests are refused while the bank is closed, for no amount, no such plan, closed cash loans or missing gold`() {
        // With finance off even a deposit info request is refused and no info payload is sent;
        // finally restores the shared config for later tests.
        CobbleMarketConfig.financeEnabled = false
        try {
            host.send(dev, RequestDepositInfoPayload())
            assertEquals(false to "cobblemarket.finance.disabled", last(dev))
            assertTrue(dev.got<DepositInfoPayload>().isEmpty())
        } finally {
            CobbleMarketConfig.financeEnabled = true
        }
        // A zero amount, a deposit without gold, the absent plan 1 and the unknown loan 99 are
        // each refused with their own message.
        host.send(dev, RequestDepositPayload(0))
        assertEquals(false to "cobblemarket.finance.bad_amount", last(dev))
        host.send(dev, RequestDepositPayload(5))
        assertEquals(false to "cobblemarket.market.not_enough[5 item.minecraft.gold_ingot]", last(dev))
        host.send(dev, RequestLoanPayload(5, 1))
        assertEquals(false to "cobblemarket.finance.bad_plan[1]", last(dev))
        host.send(dev, RequestRepayPayload(99, true))
        assertEquals(false to "cobblemarket.network.not_found", last(dev))
        // With cash loans off a plain loan is refused; the flag is restored in finally.
        CobbleMarketConfig.cashLoanEnabled = false
        try {
            host.send(dev, RequestLoanPayload(5, 0))
            assertEquals(false to "cobblemarket.finance.loan_disabled", last(dev))
        } finally {
            CobbleMarketConfig.cashLoanEnabled = true
        }
        host.stop()
    }

    @Test
    fun `a deposit earns the daily rate for each full day, and the loan history shows everyone's loans only to holders of the finance node`() {
        val alice = host.join("alice")
        // At a rate of 0.01, 1000 deposited three days and one second ago earns 30 for the three
        // full days, so 1030 can be withdrawn as gold.
        CobbleMarketConfig.dailyDepositRate = 0.01
        try {
            FinanceState.get(host.server).changeDeposit(alice.uuid, 1000, System.currentTimeMillis() - 3 * LoanRecord.DAY_MS - 1000)
            host.send(alice, RequestDepositInfoPayload())
            assertEquals(DepositInfoPayload(1030, 30, 0.01), alice.got<DepositInfoPayload>().last())
            host.send(alice, RequestWithdrawPayload(1030))
            assertEquals(1030, gold(alice))
        } finally {
            CobbleMarketConfig.dailyDepositRate = 0.0001
        }
        host.send(alice, RequestLoanPayload(10, 0))
        host.send(dev, RequestLoanPayload(20, 0))
        // Asking for everyone's history, alice sees only her own loan, while Dev sees both, newest
        // first.
        host.send(alice, RequestLoanHistoryPayload(true))
        assertEquals(listOf("alice 10"), alice.got<LoanHistoryDataPayload>().last().entries.map { "${it.playerName} ${it.principal}" })
        host.send(dev, RequestLoanHistoryPayload(true))
        assertEquals(listOf("Dev 20", "alice 10"), dev.got<LoanHistoryDataPayload>().last().entries.map { "${it.playerName} ${it.principal}" })
        host.stop()
    }

    @Test
    fun `buying a market listing on plan 0 lends its price and pays the seller`() {
        val alice = host.join("alice")
        // Alice lists her pikachu for 100 gold from her party. Dev, holding no gold, buys it on
        // plan 0, so the price is lent to him as a POKEMON_BUY loan, and alice receives 95.
        host.send(alice, SellFromStoragePayload(host.catchPokemon(alice, "pikachu").uuid, 100, "PRIMARY"))
        host.send(dev, BuyFromMarketPayload(MarketState.get(host.server).activeListings.single().id, 0))
        assertEquals(listOf("pikachu"), Cobblemon.storage.getParty(dev).map { it.species.resourceIdentifier.path })
        assertEquals(95, gold(alice))
        assertEquals(listOf("100 POKEMON_BUY"), loans(dev).map { "${it.principal} ${it.source}" })
        host.stop()
    }

    @Test
    fun `a plan buy is refused past the credit limit, for points or with consumer loans closed, and an item bought on a plan is lent`() {
        val alice = host.join("alice")
        // Dev's 80 leaves 20 of the 100 limit, so buying all three diamonds at 10 each, 30 in all,
        // is refused and the message names 20.
        host.send(dev, RequestLoanPayload(80, 0))
        host.give(alice, "diamond", 3)
        // The diamond stack is made the selected slot before the sell.
        alice.inventory.selected = alice.inventory.items.indexOfFirst { it.`is`(Items.DIAMOND) }
        host.send(alice, SellItemPayload("minecraft:diamond", CompoundTag(), 3, 10))
        val listing = ItemMarketState.get(host.server).getActiveListings().single().id
        host.send(dev, BuyItemPayload(listing, 3, 0))
        assertEquals(false to "cobblemarket.finance.over_limit[20 item.minecraft.gold_ingot]", last(dev))
        CobbleMarketConfig.consumerLoanEnabled = false
        try {
            host.send(dev, BuyItemPayload(listing, 1, 0))
            assertEquals(false to "cobblemarket.finance.loan_disabled", last(dev))
        } finally {
            CobbleMarketConfig.consumerLoanEnabled = true
        }
        // Two diamonds cost 20, within the limit, and become an ITEM_BUY loan of 20.
        host.send(dev, BuyItemPayload(listing, 2, 0))
        assertEquals(2, dev.inventory.countItem(Items.DIAMOND))
        assertEquals(listOf("80 COUNTER", "20 ITEM_BUY"), loans(dev).map { "${it.principal} ${it.source}" })
        assertEquals(19, gold(alice), "20 less the 5% fee")

        CobbleMarketConfig.pointsEnabled = true
        CobbleMarketConfig.pointsMarketEnabled = true
        try {
            // A listing priced in points cannot be bought on a plan, so the buy is refused with
            // loan_disabled.
            host.send(alice, SellFromStoragePayload(host.catchPokemon(alice, "eevee").uuid, 1, "POINTS"))
            host.send(dev, BuyFromMarketPayload(MarketState.get(host.server).activeListings.single().id, 0))
            assertEquals(false to "cobblemarket.finance.loan_disabled", last(dev))
        } finally {
            CobbleMarketConfig.pointsEnabled = false
            CobbleMarketConfig.pointsMarketEnabled = false
        }
        host.stop()
    }

    @Test
    fun `through the launcher a due part is repaid on the tick, as AUTO, from gold that keeps the minimum, and not from gold that would fall below it`() {
        val alice = host.join("alice")
        // Both loans are 20, so 22 in periods of 11, and aged 1.5 days their first period is due.
        // The host then stops so the config can be rewritten with an automatic-repay minimum of 10
        // gold.
        host.send(dev, RequestLoanPayload(20, 0))
        host.send(alice, RequestLoanPayload(20, 0))
        age(1, 1.5)
        age(2, 1.5)
        host.stop()
        writeConfig(dir, "Dev", extra = bankConfig("autoRepayMinBalance" to 10))

        // On the tick Dev's 30 gold pays 11 and keeps 19, which is at least 10. Alice's 15 would
        // fall to 4, so her loan is left alone and she gets no result.
        val out = launch(dir, "give gold_ingot 30", "join alice", "as alice", "give gold_ingot 15", "tick 20", "quit")
        assertTrue("<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.finance.repaid'" in out, out)
        assertFalse("<- alice MarketResultPayload" in out, out)
        val saved = NbtIo.readCompressed(dir.resolve("world/data/cobblemarket_finance.dat")).getCompound("data").getList("loans", 10)
        // The saved loans show Dev's as AUTO with 11 repaid, and alice's with no method string and
        // 0 repaid.
        assertEquals(listOf("AUTO 11", " 0"), saved.map { (it as CompoundTag).let { l -> "${l.getString("repayMethod")} ${l.getLong("repaid")}" } })
    }

    @Test
    fun `through the launcher two players from one address are refused a loan past its debt limit, and a third from another address is not`() {
        host.stop()
        writeConfig(dir, "Dev", extra = bankConfig("ipDebtLimit" to 50))
        val loan = "send RequestLoanPayload {\"amount\": 30, \"planIndex\": 0}"
        // Alice and bob join on one address and share a debt limit of 50: alice's 30 is lent,
        // bob's 30 would bring it to 60, so he is refused with 20 left, and carol on another
        // address is lent hers.
        val out = launch(dir, "join alice 10.0.0.5", "join bob op 10.0.0.5", "join carol 10.0.0.6",
            "as alice", loan, "as bob", loan, "as carol", loan, "quit")
        assertTrue("<- alice MarketResultPayload(success=true" in out, out)
        assertTrue(out.lines().any { it.startsWith("<- bob MarketResultPayload(success=false") && "cobblemarket.finance.ip_over_limit" in it && "20" in it }, out)
        assertTrue("<- carol MarketResultPayload(success=true" in out, out)
    }

    @Test
    fun `through the launcher a credit minimum saved above the maximum leaves the maximum as the limit and loans answered`() {
        host.stop()
        // With the minimum of 500 above the maximum of 100 the limit is 100, so the first loan of
        // 60 is granted and the second is refused with 40 left; the wait keeps the two sends
        // apart.
        writeConfig(dir, "Dev", extra = bankConfig("creditLimitMin" to 500, "creditLimitMax" to 100))
        val out = launch(dir, "send RequestLoanPayload {\"amount\": 60, \"planIndex\": 0}", "wait 600",
            "send RequestLoanPayload {\"amount\": 60, \"planIndex\": 0}", "quit")
        assertTrue("<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.finance.loan_taken'" in out, out)
        assertTrue(out.lines().any { it.startsWith("<- Dev MarketResultPayload(success=false") && "cobblemarket.finance.over_limit" in it && "40" in it }, out)
    }

    @Test
    fun `a trade counts for both sides until the pair's trades in the window reach the maximum, while older trades and another pair's count apart`() {
        val (alice, bob, carol) = listOf("alice", "bob", "carol").map(::playerId)
        val state = FinanceState.get(host.server)
        val now = System.currentTimeMillis()
        // The 100 from 31 days ago is outside the window but still counts for both players. Of the
        // four alice and bob trades made now, only three count, because the pair reaches the
        // maximum in the window.
        state.recordTrade(alice, bob, 100, now - 31 * LoanRecord.DAY_MS)
        repeat(3) { state.recordTrade(bob, alice, 10, now) }
        state.recordTrade(alice, bob, 10, now)
        state.recordTrade(alice, carol, 10, now)
        // Alice counts 100 plus 30 plus carol's 10, which is 140; bob counts 100 plus 30, which is
        // 130; carol counts 10.
        assertEquals(listOf(140L, 130L, 10L), listOf(alice, bob, carol).map(state::getTotalCountedVolumeOf))
        host.stop()
    }
}
