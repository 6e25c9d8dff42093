/*
 * Checks the server settings screens. Each test writes Dev as owner, drives a sub-screen in a
 * scripted `launch` run, and reads the last ServerConfigDataPayload sent to Dev from its output.
 * Most tests then check that the server acts on the new values, either later in the same run or on
 * a host started in this process on the same world. `open` reaches a sub-screen from the market,
 * `retype` replaces a field's text, and `inProcess` reloads the config after the host starts so
 * the saved values apply.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.network.CreateItemAuctionPayload
import com.braronix.cobblemarket.network.CreateItemBuyOrderPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PlaceBidPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServerConfigScreensTest {
    @TempDir lateinit var dir: Path

    /** The owner's way from the market to a sub-screen of the server settings. */
    private fun open(subScreen: String) = arrayOf("command /market", "click Market admin", "click server_config_icon", "tick", "click $subScreen", "tick")

    /** Replaces the text of the open screen's field [field] (`#n`) with [text], as a player does: click, end, backspace. */
    private fun retype(field: String, text: String, length: Int = 1) = arrayOf("click $field", "key end") + Array(length) { "key backspace" } + "type $text"

    /**
     * Takes the output after the last config payload sent to Dev, which reflects the latest save;
     * the checks match substrings in it.
     */
    private fun lastConfig(out: String) = out.substringAfterLast("<- Dev ServerConfigDataPayload(")
    /**
     * The last result sent to [p], as success and raw message, e.g. `false to
     * "cobblemarket.market.max_listings[1]"`.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    /**
     * Builds an extra-settings object, letting Gson turn each value into JSON.
     */
    private fun config(vararg settings: Pair<String, Any>) = JsonObject().apply { for ((k, v) in settings) add(k, Gson().toJsonTree(v)) }

    /** A server on the same world and config in this process (the mod loads once a process, so the config is read again). */
    private fun inProcess(run: (StandInHost) -> Unit) {
        val host = StandInHost(dir)
        host.start()
        CobbleMarketConfig.load()
        // The host is stopped even when [run] throws.
        try { run(host) } finally { host.stop() }
    }

    @Test
    fun `the owner sets the auction fee and a one-minute duration, and a settled auction pays the seller less the new fee`() {
        writeConfig(dir, "Dev")
        // Typing 1 into #0 turns the fee's 5 into 15, and typing `1,` into #12 adds a one-minute
        // duration ahead of 720, as the payload then reads.
        val out = launch(dir, *open("Auction settings"), "click #0", "type 1", "click #12", "type 1,", "click Save", "tick", "quit")
        assertTrue(lastConfig(out).let { "auctionFee=15.0" in it && "auctionDurations=1,720,1440,2880,4320" in it }, out)

        inProcess { host ->
            val (alice, bob) = listOf("alice", "bob").map { host.join(it) }
            host.give(alice, "diamond")
            host.give(bob, "gold_ingot", 100)
            host.send(alice, CreateItemAuctionPayload("minecraft:diamond", CompoundTag(), 1, 100, 100, 0, "PRIMARY"))
            val state = AuctionState.get(host.server)
            val auction = state.activeAuctions.single()
            // 60 000 ms is the one-minute duration just added.
            assertEquals(60_000L, auction.endsAt - auction.createdAt)
            host.send(bob, PlaceBidPayload(auction.id, 100))
            // Re-adding a copy that ends now makes the next ticks settle the auction.
            state.addAuction(state.getAuction(auction.id)!!.copy(endsAt = System.currentTimeMillis()))
            host.tick(20)
            // The bid of 100 minus the 15% fee pays 85 gold, and this is the only gold Alice has.
            assertEquals(85, alice.inventory.items.filter { BuiltInRegistries.ITEM.getKey(it.item).path == "gold_ingot" }.sumOf { it.count })
        }
    }

    @Test
    fun `the owner sets one listing and one buy order a player on the Pokemon, item and buy-order settings, and a second of each is refused`() {
        writeConfig(dir, "Dev")
        // `retype` with one backspace replaces the one-digit limit on each screen with 1; Cancel
        // goes back to the list of sub-screens.
        val out = launch(dir, *open("Pokémon market settings"), *retype("#3", "1"), "click Save", "tick", "click Cancel",
            "click Item market settings", "tick", *retype("#3", "1"), "click Save", "tick", "click Cancel",
            "click Buy order settings", "tick", *retype("#6", "1"), "click Save", "tick", "quit")
        assertTrue(lastConfig(out).let { "maxPokemonListings=1," in it && "maxItemListings=1," in it && "maxBuyOrders=1," in it }, out)

        inProcess { host ->
            val alice = host.join("alice")
            // Each sale uses a newly caught Pikachu; the second is refused, with the limit of 1 in
            // the message.
            repeat(2) { host.send(alice, SellFromStoragePayload(host.catchPokemon(alice, "pikachu").uuid, 100)) }
            assertEquals(false to "cobblemarket.market.max_listings[1]", last(alice))
            host.give(alice, "diamond", 2)
            repeat(2) { host.send(alice, SellItemPayload("minecraft:diamond", CompoundTag(), 1, 10, slot = 0)) }
            assertEquals(false to "cobblemarket.market.max_listings[1]", last(alice))
            host.give(alice, "gold_ingot", 64)
            // With 64 gold given, the second of two buy orders still hits the limit of 1.
            repeat(2) { host.send(alice, CreateItemBuyOrderPayload("minecraft:emerald", 1, 5, 10, "", false, null, "PRIMARY")) }
            assertEquals(false to "cobblemarket.buy_order.max_orders[1]", last(alice))
        }
    }

    @Test
    fun `the owner turns points and its top-up shop on the points settings and adds a tier, and every player hears the status and the shop`() {
        writeConfig(dir, "Dev")
        // #2 and #6 turn on points and the top-up shop, and the tier's price of 6 becomes 600
        // cents. Bob joins first so that he is online to receive the status and shop info.
        val out = launch(dir, "join bob", "as Dev", *open("Points settings"), "click #2", "click #6", "click Add tier",
            "click #0", "type Small", "click #2", "type 6", "click #4", "type 60", "click Save", "tick", "quit")
        for (p in listOf("Dev", "bob")) {
            assertTrue(out.contains("<- $p PointsStatusPayload(enabled=true, marketEnabled=false, mainShopEnabled=true)"), out)
            assertTrue(out.contains("<- $p PointsShopInfoPayload(tiers=[ShopTierInfo(name=Small, priceCents=600, points=60"), out)
        }
    }

    @Test
    fun `the owner turns the bank on and sets its loan plans on the finance settings, and the bank lends on them`() {
        writeConfig(dir, "Dev", extra = config("creditLimitMin" to 100))
        // Plan `3:0.1` is three periods at 0.1; borrowing 30 gives 30 × 1.1 = 33, repaid as 3
        // periods of 11.
        val out = launch(dir, *open("Finance settings"), "click #1", "click Loan plans", "type 3:0.1", "click Save", "tick",
            "command /market", "click Bank", "click Borrow", "click Amount", "type 30", "click Plan no.", "type 1", "click Take loan", "tick", "screen", "quit")
        assertTrue(lastConfig(out).let { "financeEnabled=true" in it && "loanPlans=3:0.1," in it }, out)
        assertTrue(out.substringAfterLast("screen: ").contains("Borrowed 30 item.minecraft.gold_ingot, to repay in 3 periods of 11 "), out)
    }

    @Test
    fun `the owner sets the black card's credit condition through the finance settings, and an applicant under it is refused`() {
        writeConfig(dir, "Dev", extra = config("financeEnabled" to true, "blackCardSelfApply" to true, "creditLimitMin" to 100))
        // The condition in #6 becomes 500; Alice then asks for the apply info and applies.
        val out = launch(dir, *open("Finance settings"), "click Open", "tick", "click Open", "tick", *retype("#6", "500"), "click Save", "tick",
            "join alice", "as alice", "send RequestBlackCardApplyInfoPayload {}", "send RequestBlackCardApplyPayload {}", "quit")
        assertTrue(lastConfig(out).contains("blackCardApplyCredit=500,"), out)
        // 500 is needed against 100 held, so the condition is not met and the application fails.
        assertTrue(out.contains("ApplyConditionEntry(requirement=500, current=100, satisfied=false)"), out)
        assertTrue(out.contains("<- alice MarketResultPayload(success=false, message=translation{key='cobblemarket.card.apply_condition_failed', " +
            "args=[translation{key='cobblemarket.op.scfg_apply_credit'"), out)
        // The saved value is also written to `config/cobblemarket.json`.
        assertTrue(Files.readString(dir.resolve("config/cobblemarket.json")).contains("\"blackCardApplyCredit\": 500"))
    }

    @Test
    fun `leaving a sub-screen drops its unsaved edits, and a player who does not own the server cannot save`() {
        writeConfig(dir, "Dev")
        // The 15 typed into #0 is cancelled. Bob, an operator but not the owner, then tries to
        // save a fee of 50, and Dev asks for the config again.
        val out = launch(dir, *open("Auction settings"), "click #0", "type 1", "click Cancel", "click Auction settings", "tick", "screen",
            "join bob op", "as bob", "send SaveServerConfigPayload {\"auctionFee\":50.0}",
            "as Dev", "send RequestServerConfigPayload {}", "quit")
        val reopened = out.substringAfterLast("screen: ")
        // The reopened screen's #0 still shows 5.
        assertTrue(reopened.startsWith("AuctionConfigScreen") && "#0 EditBox [396,153 72x16] \"5\"" in reopened, out)
        assertFalse(out.contains("auctionFee=15.0") || out.contains("<- bob ServerConfigDataPayload"), out)
        // Dev's latest config still holds the defaults, with auctionFee=5.0.
        assertTrue(lastConfig(out).startsWith("pokemonFee=5.0, itemFee=5.0, maxPokemonListings=0, maxItemListings=0, listingDays=14, pendingDays=30, auctionFee=5.0,"), out)
    }
}
