/*
 * Tests the admin market pages, covering Pokémon and item listings, auctions, bans, blacklists and
 * price limits. The first case runs in process on a StandInHost: alice lists a caught Pikachu and
 * two diamonds and opens an auction, then the owner filters the listings, cancels them and
 * force-cancels the auction, and the test checks MarketState, ItemMarketState and AuctionState
 * directly. The second case is a launch script for an admin holding three nodes, and its output is
 * cut at each "screen" print into five parts checked in order.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.drawn
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.network.CreateItemAuctionPayload
import com.braronix.cobblemarket.network.PlaceBidPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.press
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AdminMarketScreensTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the owner lists alice's Pokémon and item listings, filters them, cancels each back to her returns, and force-cancels her auction`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val alice = host.join("alice")
        val bob = host.join("bob")
        // The Pikachu is caught and sold from storage at 10.
        host.send(alice, SellFromStoragePayload(host.catchPokemon(alice, "pikachu").uuid, 10))
        host.give(alice, "diamond", 2)
        // Both diamonds are listed at 7 with no extra NBT.
        host.send(alice, SellItemPayload("minecraft:diamond", CompoundTag(), 2, 7))
        host.command(dev, "market")
        host.tick()
        host.press("Market admin")
        host.press("Pokémon")
        host.tick()
        // host.drawn() is the list of drawn texts, which must include alice's Pikachu and its
        // seller line.
        assertTrue(host.drawn().containsAll(listOf("Pikachu Lv. 5", "Seller: alice")), "${host.drawn()}")
        host.press("Seller")
        host.type("bob")
        host.press("Search")
        host.tick()
        // Filtering by seller "bob" hides alice's listing.
        assertTrue("Nothing here" in host.drawn() && "Pikachu Lv. 5" !in host.drawn())
        // Leaving to the hub and reopening clears the seller filter.
        host.press("#0") // a fresh page shows everything again
        host.press("Pokémon")
        host.tick()
        host.press("Cancel listing")
        assertTrue("Take alice's Pikachu off the market?" in host.drawn(), "${host.drawn()}")
        host.press("Confirm")
        host.tick()
        // The cancelled Pokémon goes to alice's pending returns rather than to her party.
        assertEquals(1, MarketState.get(host.server).getPendingReturns(alice.uuid).size)
        assertTrue(MarketState.get(host.server).activeListings.isEmpty() && "Nothing here" in host.drawn())

        host.press("#0")
        host.press("Items")
        host.tick()
        assertTrue("Seller: alice" in host.drawn(), "${host.drawn()}")
        host.press("Cancel listing")
        host.press("Confirm")
        host.tick()
        // Both diamonds come back as one return of quantity 2.
        assertEquals(listOf(2), ItemMarketState.get(host.server).getPendingReturns(alice.uuid).map { it.quantity })
        assertTrue(host.minecraft.gui.chat.lines.last().string.startsWith("Listing cancelled"))

        host.give(alice, "emerald", 3)
        host.send(alice, CreateItemAuctionPayload("minecraft:emerald", CompoundTag(), 3, 50, 100, 0, "PRIMARY"))
        val auction = AuctionState.get(host.server).activeAuctions.single()
        host.give(bob, "gold_ingot", 50)
        // bob bids 50 of his 50 gold ingots, so the refund can be checked as a full 50.
        host.send(bob, PlaceBidPayload(auction.id, 50))
        host.press("#0")
        host.press("Auctions")
        host.tick()
        // The line must start with "Ends in: 11h", so the drawn time left is at least 11 hours.
        assertTrue(host.drawn().any { it.startsWith("Seller: alice · Ends in: 11h") }, "${host.drawn()}")
        host.press("Force cancel")
        host.press("Confirm")
        host.tick()
        assertTrue(AuctionState.get(host.server).activeAuctions.isEmpty() && "Nothing here" in host.drawn())
        // After the force cancel bob holds all 50 ingots again.
        assertEquals(50, bob.inventory.countItem(Items.GOLD_INGOT), "the top bid is refunded")
        // The emeralds are added after the diamonds, so the returns read 2 then 3 in order.
        assertEquals(listOf(2, 3), ItemMarketState.get(host.server).getPendingReturns(alice.uuid).map { it.quantity })
        host.stop()
    }

    @Test
    fun `an admin with the ban, blacklist and price-limit nodes bans and unbans bob with the log, and adds and removes rules and a limit`() {
        writeConfig(dir, "Boss")
        // This builds the JSON list of three quoted node ids, ban, blacklist and pricelimit, under
        // cobblemarket.admin.
        val nodes = listOf("ban", "blacklist", "pricelimit").joinToString(",") { "\"cobblemarket.admin.$it\"" }
        // Dev holds a diamond so that the "Add held" buttons on the Items blacklist and on the
        // price limits have an item to use.
        val out = launch(dir, "join Boss", "join bob", "as Boss",
            "send SavePlayerPermissionsPayload {\"playerUuid\":\"${playerId("Dev")}\",\"playerName\":\"Dev\",\"nodes\":[$nodes]}",
            "as Dev", "give diamond", "command /market", "click Market admin",
            "click Market ban", "tick", "click Ban a player", "click Player name", "type bob", "click Duration", "type 7d",
            "click Reason", "type spam", "click Confirm", "tick", "screen",
            "click Edit", "tick", "click #2", "type !", "click Confirm", "tick",
            "click Change log", "tick", "screen", "click Bans", "tick", "click Unban", "tick", "click #0",
            "click Blacklist", "tick", "click Add rule", "click Species", "type Pikachu", "click Confirm", "tick", "screen", "click Remove", "tick",
            "click Items", "tick", "click Add held", "tick", "screen", "click Remove", "tick", "click #0",
            "click Price limits", "tick", "click Add held", "click Lowest", "type 5", "click Highest", "type 50", "click Confirm", "tick", "screen",
            "click Remove", "tick", "quit")
        // The five parts are, in order, the ban list, the change log, the Pokémon rules, the item
        // rules and the price limits; each part includes the output printed after it.
        val (bans, log, rules, items, limits) = out.split("screen: ").drop(1)
        // A 7d ban already reads "6d23h left" when drawn.
        assertTrue(bans.startsWith("AdminBanScreen") && listOf("\"bob\"", "\"6d23h left\"", "\"By: Dev · spam\"").all { it in bans }, out)
        // The log keeps both the first ban (7d0h, spam) and the edit made through "#2" that
        // appended "!".
        assertTrue(log.startsWith("AdminBanScreen") && "\"Dev → bob\"" in log && "\"7d0h · spam\"" in log && "\"6d23h · spam!\"" in log, out)
        assertTrue(log.contains("client chat: bob is no longer banned.") && log.contains("<- Dev BanListPayload(bans=[])"), out)
        // The Pokémon rule is sent as speciesId=cobblemon:pikachu, and that line is printed before
        // the log's part ends.
        assertTrue(rules.startsWith("BlacklistScreen") && "text \"Pikachu\"" in rules && "speciesId=cobblemon:pikachu" in log, out)
        // Adding the held diamond shows up in the output after the rules print.
        assertTrue(items.startsWith("BlacklistScreen") && "<- Dev ItemBlacklistDataPayload(entries=[ItemBlacklistEntry(itemId=minecraft:diamond" in rules, out)
        assertTrue("<- Dev PokemonBlacklistDataPayload(entries=[])" in rules && "<- Dev ItemBlacklistDataPayload(entries=[])" in items, out)
        assertTrue(limits.startsWith("PriceLimitScreen") && "\"5 item.minecraft.gold_ingot – 50 item.minecraft.gold_ingot\"" in limits, out)
        // The limit of 5 to 50 is stored with a null componentsSpec and PRIMARY currency, and it
        // is printed in the items part because it was added after that print.
        assertTrue(items.contains("ItemPriceLimitEntry(itemId=minecraft:diamond, componentsSpec=null, minPrice=5, maxPrice=50, currency=PRIMARY)"), out)
        assertTrue(limits.contains("<- Dev ItemPriceLimitDataPayload(entries=[])"), out)
    }
}
