/*
 * Drives the item market's sell, buy, cancel and returns flow and checks the server's replies and
 * the screen dumps. The first two tests give launch a command script and search the log it
 * returns, slicing it at each "screen: " marker to read one dump at a time. The third test works
 * on the host directly, so it can list in loops and read inventory and Pokémon storage between
 * steps. It fills the returns tab past one page and claims from the second page.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.drawn
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.press
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.google.gson.JsonObject
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ItemMarketScreenTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `from the entry Dev sells his held stack, buys 1 of bob's 2 and claims his cancelled listing from the returns`() {
        writeConfig(dir)
        // Steps before "as bob" act for Dev, so the two emeralds are his held stack, later listed
        // at 4 each. bob's two diamonds go up at 3 each, giving Dev a listing to buy.
        val out = launch(dir, "give emerald 2", "join bob", "as bob", "give diamond 2",
            """send SellItemPayload {"itemId":"minecraft:diamond","itemNbt":{},"count":2,"price":3}""", "as Dev", "give gold_ingot 10",
            "command /market", "click Item market", "tick", "click Price each", "type 4", "click Sell held", "tick",
            "click Buy", "screen", "click Confirm", "tick", "screen",
            "click Cancel", "tick", "click Returns", "tick", "click Claim all", "tick", "screen", "quit")
        // The listed result names emeralds, so Sell held took the held stack and not the gold
        // given afterwards.
        assertTrue("<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.market.listed', args=[translation{key='item.minecraft.emerald'" in out, out)
        // The first dump follows "click Buy", and cutting at the next marker keeps only the
        // dialog.
        val dialog = out.substringAfter("screen: ").substringBefore("screen: ")
        // One diamond at bob's price of 3 gives the total of 3.
        assertTrue("text \"Total: 3 " in dialog.substringAfter("text \"Buy\""), dialog)
        assertTrue("<- bob MarketNoticePayload(" in out && "count=1, fromAuction=false)" in out, out)
        // After the bought result, bob's listing still shows, holding 1 of its 2 diamonds.
        val bought = out.substringAfter("cobblemarket.market.bought").substringAfter("screen: ")
        assertTrue("text \"item.minecraft.diamond x1\"" in bought && "text \"bob\"" in bought, bought)
        // The last dump follows Claim all. The one return, Dev's cancelled listing, is claimed and
        // the count drops to 0.
        val returns = out.substringAfterLast("screen: ")
        assertTrue("text \"1 returns claimed.\"" in returns && "\"Returns (0)\"" in returns, returns)
    }

    @Test
    fun `Dev's admin-cancelled Pokemon listing and force-cancelled Pokemon auction wait on the returns tab beside his diamonds, and Claim all gives both`() {
        writeConfig(dir, "Dev")
        // This launch only catches. The next launch reuses the same directory, so it can sell
        // these Pokémon by the UUIDs scraped from this log.
        val caught = launch(dir, "catch pikachu", "catch bulbasaur", "quit")
        // The UUID is the last token of each catch line, and matches come in log order, so pikachu
        // is first.
        val (pikachu, bulbasaur) = Regex("caught Dev \\S+ level 5 (\\S+)").findAll(caught).map { it.groupValues[1] }.toList()
        val out = launch(dir, """send SellFromStoragePayload {"pokemonUuid":"$pikachu","price":10}""",
            """send CreatePokemonAuctionPayload {"pokemonUuid":"$bulbasaur","startingPrice":100,"minIncrement":100,"currency":"PRIMARY"}""",
            "give diamond 2", """send SellItemPayload {"itemId":"minecraft:diamond","itemNbt":{},"count":2,"price":3}""",
            "command /market", "click Market admin", "click Pokémon", "tick", "click Cancel listing", "click Confirm", "tick",
            "click #0", "click Auctions", "tick", "click Force cancel", "click Confirm", "tick",
            "command /market", "click Item market", "tick", "click Cancel", "tick", "click Returns", "tick", "screen",
            "click Claim all", "tick", "screen", "quit")
        val (tab, claimed) = out.split("screen: ").drop(1)
        // The three returns are the admin-cancelled pikachu listing, the force-cancelled bulbasaur
        // auction and the two diamonds from Dev's own cancel.
        assertTrue(listOf("\"Returns (3)\"", "\"Pikachu Lv. 5\"", "\"Bulbasaur Lv. 5\"", "item.minecraft.diamond x2").all { it in tab }, out)
        val result = "<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.market.returns_claimed', args="
        // Claim all answers with two returns_claimed results, one with argument 1 and one with
        // argument 2.
        assertTrue("${result}[1]" in out && "${result}[2]" in out && "\"Returns (0)\"" in claimed && "Pikachu Lv. 5" !in claimed, out)
    }

    @Test
    fun `ten returns read Returns (10) before the tab is opened and after, and Claim all on page 2 claims both kinds either way round`() {
        // A duration of 0 days lets the listings made by expire() turn into returns within its
        // twenty ticks.
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("listingDurationDays", 0) })
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        fun expire(diamonds: Int, species: List<String>) {
            host.give(dev, "diamond", diamonds)
            // Each diamond is listed on its own, so nine diamonds make nine returns.
            repeat(diamonds) { host.send(dev, SellItemPayload("minecraft:diamond", CompoundTag(), 1, 5)) }
            species.forEach { host.send(dev, SellFromStoragePayload(host.catchPokemon(dev, it).uuid, 5)) }
            host.tick(20)
        }
        // Ten returns span two pages. Claim all is pressed on page 2 and must still claim page 1's
        // returns, after which the page indicator is gone.
        fun claimOnPage2() {
            host.press("Returns")
            host.tick()
            assertTrue(listOf("Returns (10)", "1/2").all { it in host.drawn() }, "${host.drawn()}")
            host.press(">")
            host.tick()
            host.press("Claim all")
            host.tick(2)
            assertTrue("Returns (0)" in host.drawn() && "1/2" !in host.drawn(), "${host.drawn()}")
        }
        // Round one is 9 diamonds plus 1 Pokémon. Round two reverses the mix, with 1 diamond plus
        // 9 Pokémon.
        expire(9, listOf("pikachu"))
        host.command(dev, "market")
        host.press("Item market")
        host.tick()
        assertTrue("Returns (10)" in host.drawn(), "${host.drawn()}")
        claimOnPage2()
        assertEquals(9 to listOf("pikachu"), dev.inventory.countItem(Items.DIAMOND) to Cobblemon.storage.getParty(dev).map { it.species.resourceIdentifier.path })
        expire(1, List(9) { "bulbasaur" })
        claimOnPage2()
        // Pokémon are counted over party and PC together, so the check holds wherever the claimed
        // ones were placed.
        assertEquals(10 to 10, dev.inventory.countItem(Items.DIAMOND) to Cobblemon.storage.getParty(dev).count() + Cobblemon.storage.getPC(dev).count())
        // The result count is taken first, so only the reply to the next press is compared.
        val results = dev.got<MarketResultPayload>().size
        host.press("Claim all")
        host.tick(2)
        assertEquals(listOf("cobblemarket.market.no_returns"), dev.got<MarketResultPayload>().drop(results).map { it.message.raw() })
        host.stop()
    }
}
