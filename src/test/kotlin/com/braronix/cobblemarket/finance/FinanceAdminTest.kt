/*
 * Exercises the finance admin payloads sent by Dev: loan blocks, card-application blocks, card
 * revocation, credit limits, the change log, name suggestions and the stats, checking both the
 * replies and FinanceState. Most tests use a started host with Dev, bob and alice joined and read
 * the last payload of each type a player received. Two tests stop that host and run a scripted
 * launch on the same directory, reading the printed payload lines, and one of these shows a block
 * surviving the restart. Admin requests from bob or alice are checked to draw no reply.
 */
package com.braronix.cobblemarket.finance

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.AdminCardApplyBlockPayload
import com.braronix.cobblemarket.network.AdminCardApplyUnblockPayload
import com.braronix.cobblemarket.network.AdminCreditSetPayload
import com.braronix.cobblemarket.network.AdminLoanBlockPayload
import com.braronix.cobblemarket.network.AdminLoanUnblockPayload
import com.braronix.cobblemarket.network.CardApplyBlockListPayload
import com.braronix.cobblemarket.network.CardHolderListPayload
import com.braronix.cobblemarket.network.CreditLookupPayload
import com.braronix.cobblemarket.network.CreditRankPayload
import com.braronix.cobblemarket.network.FinanceStatsPayload
import com.braronix.cobblemarket.network.LoanBlockListPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestCardApplyBlockListPayload
import com.braronix.cobblemarket.network.RequestCardHolderListPayload
import com.braronix.cobblemarket.network.RequestCardRevokePayload
import com.braronix.cobblemarket.network.RequestCreditLookupPayload
import com.braronix.cobblemarket.network.RequestCreditRankPayload
import com.braronix.cobblemarket.network.RequestDepositPayload
import com.braronix.cobblemarket.network.RequestFinanceStatsPayload
import com.braronix.cobblemarket.network.RequestLoanBlockListPayload
import com.braronix.cobblemarket.network.RequestLoanPayload
import com.braronix.cobblemarket.network.RequestPurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestPurpleCardApplyPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FinanceAdminTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var dev: ServerPlayer
    private lateinit var bob: ServerPlayer
    private lateinit var alice: ServerPlayer

    @BeforeEach
    fun start() {
        // Only purple self-apply is switched on, with every other bank setting left at its
        // configured value.
        writeConfig(dir, "Dev", extra = bankConfig("purpleCardSelfApply" to true))
        host = StandInHost(dir)
        host.start()
        dev = host.joinClient("Dev")
        bob = host.join("bob")
        alice = host.join("alice")
    }

    /**
     * Pairs the success flag with the raw message of the newest result; throws if the player has
     * received none.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }

    @Test
    fun `bob's loans blocked for a day are refused and listed, and once unblocked he borrows`() {
        // A one-day loan block on bob with the reason late.
        host.send(dev, AdminLoanBlockPayload("bob", "1d", "late"))
        host.send(bob, RequestLoanPayload(10, 0))
        assertEquals(false to "cobblemarket.finance.loan_blocked", last(bob))
        host.send(dev, RequestLoanBlockListPayload())
        val block = dev.got<LoanBlockListPayload>().last().entries.single()
        assertEquals(listOf("bob", "Dev", "late"), listOf(block.playerName, block.blockedBy, block.reason))
        // The remaining time must lie within one minute below a full day, allowing for the time
        // spent between blocking and listing.
        assertTrue(block.remainingMs in LoanRecord.DAY_MS - 60_000..LoanRecord.DAY_MS, "${block.remainingMs}")
        host.send(dev, AdminLoanUnblockPayload(bob.uuid))
        host.send(bob, RequestLoanPayload(10, 0))
        // Once unblocked by uuid, the same loan request of 10 succeeds.
        assertEquals(true, last(bob).first)
        host.stop()
    }

    @Test
    fun `alice's purple card is revoked, and bob's application blocked is refused with its reason, and unblocked he gets the card`() {
        host.send(alice, RequestPurpleCardApplyPayload())
        host.send(dev, RequestCardHolderListPayload())
        // Entries are flattened to name, purple held and black held, so alice shows as holding
        // only the purple card.
        assertEquals(listOf("alice true false"), dev.got<CardHolderListPayload>().last().entries.map { "${it.name} ${it.holdsPurple} ${it.holdsBlack}" })
        host.send(dev, RequestCardRevokePayload(alice.uuid, "purple"))
        host.send(dev, RequestCardHolderListPayload())
        assertTrue(dev.got<CardHolderListPayload>().last().entries.isEmpty())
        // Revoking clears the holder flag in FinanceState as well as removing alice from the list.
        assertFalse(FinanceState.get(host.server).isPurpleCardHolder(alice.uuid))

        // An empty duration makes the block permanent, which the list shows as a null expiry.
        host.send(dev, AdminCardApplyBlockPayload("bob", "purple", "", "spam"))
        host.send(dev, RequestCardApplyBlockListPayload())
        assertEquals(listOf("bob purple null"), dev.got<CardApplyBlockListPayload>().last().entries.map { "${it.playerName} ${it.cardKind} ${it.expiresAt}" })
        host.send(bob, RequestPurpleCardApplyInfoPayload())
        // The info payload carries the block and its reason, so the client can show both before
        // bob applies.
        assertEquals(true to "spam", bob.got<PurpleCardApplyInfoPayload>().last().let { it.applyBlocked to it.applyBlockReason })
        host.send(bob, RequestPurpleCardApplyPayload())
        // The refusal message carries the card name and the block reason as arguments.
        assertEquals(false to "cobblemarket.card.apply_blocked[cobblemarket.card.purple_name, spam]", last(bob))
        host.send(dev, AdminCardApplyUnblockPayload(bob.uuid, "purple"))
        host.send(bob, RequestPurpleCardApplyPayload())
        assertEquals(true to "cobblemarket.card.granted[cobblemarket.card.purple_name]", last(bob))
        host.stop()
    }

    @Test
    fun `bob's credit set to 5000 is looked up, ranks above alice's and lets him borrow 200, while a card holder's cannot be set`() {
        host.send(dev, AdminCreditSetPayload("bob", 5000, "vip"))
        host.send(dev, RequestCreditLookupPayload("bob"))
        // Setting 5000 gives an adjustment of 4900, the target less a base of 100; the change log
        // reports the same 100 as the previous value.
        assertEquals(listOf(5000L, 4900L), dev.got<CreditLookupPayload>().last().row.let { listOf(it.limit, it.adjust) })
        host.send(dev, RequestCreditRankPayload())
        val rank = dev.got<CreditRankPayload>().last().rows.map { it.playerName }
        // With 5000 bob ranks first, and alice still appears at her base limit.
        assertTrue(rank.first() == "bob" && "alice" in rank, "$rank")
        host.send(bob, RequestLoanPayload(200, 0))
        // The raised limit lets bob borrow 200.
        assertEquals(true, last(bob).first)

        host.send(alice, RequestPurpleCardApplyPayload())
        host.send(dev, AdminCreditSetPayload("alice", 9, ""))
        // A card holder's credit is fixed, so setting it is refused with a tip.
        assertEquals(false to "cobblemarket.finance.credit_card_fixed_tip", last(dev))
        host.send(dev, RequestCreditLookupPayload("alice"))
        // The lookup marks alice as holding a card.
        assertTrue(dev.got<CreditLookupPayload>().last().row.hasCard)
        host.stop()
    }

    @Test
    fun `the change log lists the block and the credit set, names complete bo to bob and to bobby who left, and a player without the node gets no answer`() {
        // The started host is stopped first, because the scripted launch runs on the same
        // directory.
        host.stop()
        // bobby joins and leaves before bob joins, so the suggestions must cover offline names;
        // 'as alice' sends the following commands as alice, and 'as Dev' switches back.
        val out = launch(dir, "join bobby", "leave bobby", "join bob", "join alice",
            "send AdminLoanBlockPayload {\"playerName\":\"bob\",\"duration\":\"1d\",\"reason\":\"late\"}",
            "send AdminCreditSetPayload {\"playerName\":\"bob\",\"targetLimit\":5000,\"reason\":\"vip\"}",
            "send RequestFinanceChangesPayload {}", "send RequestPlayerNameSuggestionsPayload {\"prefix\":\"bo\"}",
            "as alice", "send AdminCreditSetPayload {\"playerName\":\"alice\",\"targetLimit\":9000,\"reason\":\"\"}",
            "send RequestFinanceChangesPayload {}", "send RequestPlayerNameSuggestionsPayload {\"prefix\":\"bo\"}",
            "as Dev", "send RequestCreditLookupPayload {\"playerName\":\"alice\"}", "quit")
        // Exactly one change-log reply must reach Dev; single throws otherwise.
        val changes = out.lines().single { it.startsWith("<- Dev FinanceChangesPayload") }
        // 86400000 ms is one day, 24 × 3600 × 1000.
        assertTrue("loan_block, durationMs=86400000, value=null, prevValue=null, cardKind=, reason=late" in changes, out)
        assertTrue("credit_set, durationMs=null, value=5000, prevValue=100, cardKind=, reason=vip" in changes, out)
        // The prefix bo completes to both bob and bobby.
        assertTrue("<- Dev PlayerNameSuggestionsPayload(names=[bob, bobby])" in out, out)
        assertFalse("<- alice FinanceChangesPayload" in out || "<- alice PlayerNameSuggestionsPayload" in out, out)
        // alice's own attempt to set 9000 changed nothing: her limit is still the base 100 with no
        // adjustment.
        assertTrue("playerName=alice, limit=100, adjust=0" in out, out)
    }

    @Test
    fun `unknown names and unreadable durations are refused, lifting no block says so, and an expired block neither lists nor stops a loan`() {
        host.send(dev, AdminLoanBlockPayload("nobody", "1d", ""))
        // A name no player has used is refused with the name echoed back.
        assertEquals(false to "cobblemarket.ban.player_not_found[nobody]", last(dev))
        host.send(dev, AdminCardApplyBlockPayload("bob", "purple", "soon", ""))
        // soon is not a readable duration, so the block is refused before it is stored.
        assertEquals(false to "cobblemarket.ban.bad_duration[soon]", last(dev))
        host.send(dev, RequestCreditLookupPayload("nobody"))
        assertEquals(false to "cobblemarket.ban.player_not_found[nobody]", last(dev))
        host.send(dev, AdminLoanUnblockPayload(bob.uuid))
        // Lifting a block bob does not have is reported as not blocked.
        assertEquals(false to "cobblemarket.finance.not_blocked", last(dev))

        val now = System.currentTimeMillis()
        // A block whose two timestamps both lie in the past is written straight into the state, to
        // model one that has already expired.
        FinanceState.get(host.server).blockLoans(LoanBlockEntry(bob.uuid, "bob", "Dev", now - 2000, now - 1000, ""))
        host.send(dev, RequestLoanBlockListPayload())
        // The expired block is left out of the list and does not stop bob's loan.
        assertTrue(dev.got<LoanBlockListPayload>().last().entries.isEmpty())
        host.send(bob, RequestLoanPayload(10, 0))
        assertEquals(true, last(bob).first)
        host.stop()
    }

    @Test
    fun `a card-apply block outlives a restart`() {
        host.send(dev, AdminCardApplyBlockPayload("bob", "purple", "2d", "spam"))
        host.stop()
        val out = launch(dir, "join bob", "as bob", "send RequestPurpleCardApplyInfoPayload {}", "quit")
        // A two-day purple block written before the stop is still reported, with its reason, by
        // the freshly launched server.
        assertTrue(out.contains("applyBlocked=true, applyBlockReason=spam)"), out)
    }

    @Test
    fun `the stats, where the reserve pool holds deposits and repayments less loans, and bad debt is what such loans still owe`() {
        host.give(dev, "gold_ingot", 50)
        host.send(dev, RequestDepositPayload(50))
        host.send(bob, RequestLoanPayload(30, 0))
        val state = FinanceState.get(host.server)
        // The only loan is rewritten with status BAD_DEBT through updateLoan.
        state.updateLoan(state.allLoans.single().copy(status = LoanStatus.BAD_DEBT))
        host.send(dev, RequestFinanceStatsPayload())
        // 20 is the 50 deposited less the 30 lent to bob, and 33 is what that bad loan still owes,
        // more than its principal of 30.
        assertEquals(FinanceStatsPayload(0, 20, 33), dev.got<FinanceStatsPayload>().last())
        host.send(bob, RequestFinanceStatsPayload())
        // bob lacks the admin node, so his stats request draws no reply.
        assertTrue(bob.got<FinanceStatsPayload>().isEmpty())
        host.stop()
    }
}
