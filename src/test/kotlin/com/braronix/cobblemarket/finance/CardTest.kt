/*
 * Drives the card features through a host started on a temporary directory: each test writes a
 * config, starts the host, joins Dev as a client, sends request payloads as players, then checks
 * the MarketResultPayload replies, the card items in inventories, tags, scores and the payloads
 * the server pushes back. Replies are compared by their success flag and the raw message, a
 * translation key with its arguments in brackets. Each test stops the host at its end.
 */
package com.braronix.cobblemarket.finance

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.CardCelebrationPayload
import com.braronix.cobblemarket.network.CardHolderBoardPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestBlackCardApplyPayload
import com.braronix.cobblemarket.network.RequestBlackCardRedoPayload
import com.braronix.cobblemarket.network.RequestCardHolderBoardPayload
import com.braronix.cobblemarket.network.RequestDepositPayload
import com.braronix.cobblemarket.network.RequestPurpleCardApplyInfoPayload
import com.braronix.cobblemarket.network.RequestPurpleCardApplyPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CardTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var dev: ServerPlayer

    @BeforeEach
    fun start() {
        // The bank settings set a purple-card deposit of 5, a black-card fee of 10, a redo fee of
        // 3 and a single black card to give out; the black-card test counts against each of these.
        writeConfig(dir, "Dev", extra = bankConfig("purpleCardSelfApply" to true, "purpleCardApplyDeposit" to 5, "blackCardSelfApply" to true,
            "blackCardApplyFee" to 10, "blackCardRedoFee" to 3, "blackCardCount" to 1))
        host = StandInHost(dir)
        host.start()
        dev = host.joinClient("Dev")
    }

    /**
     * Pairs the success flag with the raw message of the newest result; last() throws if the
     * player has received no result yet.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    /**
     * Counts inventory slots whose item id path is meowth_<kind>_card, so it counts slots rather
     * than stack sizes.
     */
    private fun cards(p: ServerPlayer, kind: String) = p.inventory.items.count { BuiltInRegistries.ITEM.getKey(it.item).path == "meowth_${kind}_card" }
    /**
     * Reads the player's score in the named objective; the !! throws if that objective does not
     * exist on the server scoreboard.
     */
    private fun score(p: ServerPlayer, name: String) = host.server.scoreboard.let { it.getOrCreatePlayerScore(p, it.getObjective(name)!!).get() }

    @Test
    fun `a player who meets the conditions gets the purple card with a celebration, one who does not is told which fails, and the board shows the holder`() {
        val alice = host.join("alice")
        host.give(dev, "gold_ingot", 5)
        // Depositing 5 gold meets the purple deposit condition of 5, which alice, who deposits
        // nothing, fails below.
        host.send(dev, RequestDepositPayload(5))
        host.send(dev, RequestPurpleCardApplyInfoPayload())
        val info = dev.got<PurpleCardApplyInfoPayload>().last()
        // Seven conditions are reported, and every one passes for Dev, so the info marks Dev
        // eligible but not yet a holder.
        assertEquals(7, info.conditions.size)
        assertTrue(info.eligible && !info.isHolder)
        host.send(dev, RequestPurpleCardApplyPayload())
        assertEquals(CardCelebrationPayload("purple"), dev.got<CardCelebrationPayload>().single())
        assertEquals(true to "cobblemarket.card.granted[cobblemarket.card.purple_name]", last(dev))
        assertEquals(1, cards(dev, "purple"))
        // Dev sends no new info request, so the server pushes a fresh info payload after the
        // grant, now marking Dev a holder.
        assertTrue(dev.got<PurpleCardApplyInfoPayload>().last().isHolder)

        host.send(alice, RequestPurpleCardApplyPayload())
        // The refusal names the first failing condition, the deposit, and no celebration is sent.
        assertEquals(false to "cobblemarket.card.apply_condition_failed[cobblemarket.op.scfg_apply_deposit]", last(alice))
        assertTrue(alice.got<CardCelebrationPayload>().isEmpty())
        host.send(alice, RequestCardHolderBoardPayload())
        val board = alice.got<CardHolderBoardPayload>().single()
        // The board lists Dev as the only purple holder with a purple cap of 20.
        assertEquals(listOf("Dev") to 20L, board.purple.map { it.name } to board.purpleMax)
        host.stop()
    }

    @Test
    fun `card holding is mirrored into tags and scores when granted and when a player joins`() {
        host.give(dev, "gold_ingot", 5)
        host.send(dev, RequestDepositPayload(5))
        host.send(dev, RequestPurpleCardApplyPayload())
        // Granting the purple card adds the purple tag and leaves the black tag off.
        assertTrue(CardStatusSync.TAG_PURPLE in dev.tags && CardStatusSync.TAG_BLACK !in dev.tags)
        assertEquals(1 to 0, score(dev, CardStatusSync.SCORE_PURPLE) to score(dev, CardStatusSync.SCORE_BLACK))
        val alice = host.join("alice")
        // The purple tag is added by hand to a player who holds no card, to check that joining
        // resyncs it.
        alice.addTag(CardStatusSync.TAG_PURPLE)
        host.leave(alice)
        val back = host.join("alice")
        // On rejoin the tag is cleared and the purple score reads 0, because the finance state
        // says alice holds no card.
        assertFalse(CardStatusSync.TAG_PURPLE in back.tags)
        assertEquals(0, score(back, CardStatusSync.SCORE_PURPLE))
        host.stop()
    }

    @Test
    fun `the black card costs its fee, a holder renews it, a black holder takes no purple card, and applying needs a free card, no card held and self-apply on`() {
        val alice = host.join("alice")
        host.send(dev, RequestBlackCardApplyPayload())
        // With no gold Dev cannot pay the fee of 10, and the message names the amount and the
        // item.
        assertEquals(false to "cobblemarket.market.not_enough[10 item.minecraft.gold_ingot]", last(dev))
        host.give(dev, "gold_ingot", 20)
        host.send(dev, RequestBlackCardApplyPayload())
        assertEquals(CardCelebrationPayload("black"), dev.got<CardCelebrationPayload>().single())
        // 20 given less the fee of 10 leaves 10, and one black card is handed out.
        assertEquals(10 to 1, dev.inventory.countItem(Items.GOLD_INGOT) to cards(dev, "black"))
        host.send(dev, RequestBlackCardApplyPayload())
        // A holder cannot apply a second time.
        assertEquals(false to "cobblemarket.card.already_holder", last(dev))
        host.send(dev, RequestBlackCardRedoPayload())
        assertEquals(true to "cobblemarket.card.redone[cobblemarket.card.black_name]", last(dev))
        // The redo costs 3, so 10 becomes 7, and a second black card is given while the first
        // stays in the inventory.
        assertEquals(7 to 2, dev.inventory.countItem(Items.GOLD_INGOT) to cards(dev, "black"))
        host.send(dev, RequestPurpleCardApplyPayload())
        // Holding the black card blocks the purple application.
        assertEquals(false to "cobblemarket.card.black_already_holder", last(dev))

        host.give(alice, "gold_ingot", 10)
        host.send(alice, RequestBlackCardRedoPayload())
        // Only a holder can redo.
        assertEquals(false to "cobblemarket.card.not_holder", last(alice))
        host.send(alice, RequestBlackCardApplyPayload())
        // The single black card is already taken by Dev, so alice gets no_slot before any fee is
        // checked.
        assertEquals(false to "cobblemarket.card.no_slot", last(alice))
        // CobbleMarketConfig is a shared object, so the flag is put back in finally to keep it
        // from leaking into later tests.
        CobbleMarketConfig.blackCardSelfApply = false
        try {
            host.send(alice, RequestBlackCardApplyPayload())
            assertEquals(false to "cobblemarket.card.apply_closed", last(alice))
        } finally {
            CobbleMarketConfig.blackCardSelfApply = true
        }
        // None of the refused attempts charged alice: she still has the 10 given.
        assertEquals(10, alice.inventory.countItem(Items.GOLD_INGOT))
        host.stop()
    }

    @Test
    fun `a black card is taken from a player who does not hold it, and a dropped one vanishes`() {
        val alice = host.join("alice")
        host.give(alice, "cobblemarket:meowth_black_card")
        // One tick is enough for the server to take the card from a non-holder and tell them why.
        host.tick()
        assertEquals(0, cards(alice, "black"))
        assertEquals("cobblemarket.card.black_not_holder_removed", alice.messages.last().raw())

        val card = host.give(dev, "cobblemarket:meowth_black_card")
        host.tick()
        // Dev keeps the card after a tick although Dev never applied for one.
        assertEquals(1, cards(dev, "black"), "the server owner keeps it")
        dev.drop(card, false)
        val dropped = dev.serverLevel().allEntities.filterIsInstance<ItemEntity>().single()
        // Within 20 ticks the dropped card's entity is removed from the level.
        host.tick(20)
        assertTrue(dropped.isRemoved)
        host.stop()
    }
}
