/*
 * Exercises the buy order, auction and item market screens, checking server state, inventories and
 * replies after each click. Dev joins with a rendered client, while bob joins on the server only
 * and acts through payloads sent for him. Each test gets a fresh host on a config written for Dev
 * and stops it afterwards. The helpers click by drawn label and then tick once. They count an item
 * across the main inventory, read the labels of a fresh frame and fetch the server's order and
 * auction state. end() moves an auction's end into the past so it settles without waiting.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.api.MarketUiApi
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.market.AuctionState
import com.braronix.cobblemarket.market.BuyOrderState
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.network.CreateItemBuyOrderPayload
import com.braronix.cobblemarket.network.CreatePokemonAuctionPayload
import com.braronix.cobblemarket.network.CreatePokemonBuyOrderPayload
import com.braronix.cobblemarket.network.DeliverItemBuyOrderPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PlaceBidPayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.network.marketStatePayload
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import java.nio.file.Path
import java.util.UUID
import net.minecraft.client.gui.components.EditBox
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerMarketScreensTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var dev: ServerPlayer
    private lateinit var bob: ServerPlayer

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        dev = host.joinClient("Dev")
        bob = host.join("bob")
    }

    @AfterEach
    fun stop() = host.stop()

    private fun click(label: String) {
        host.clickTarget(label)!!.let { (x, y) -> host.click(x, y) }
        // Every click ticks once, so callers never tick between a click and their next check.
        host.tick()
    }
    private fun fill(label: String, text: String) { click(label); host.type(text) }
    /**
     * This sums stack sizes over inventory.items by registry path, so "diamond" counts
     * minecraft:diamond.
     */
    private fun count(p: ServerPlayer, item: String) = p.inventory.items.filter { BuiltInRegistries.ITEM.getKey(it.item).path == item }.sumOf { it.count }
    private fun drawn() = host.renderFrame().screen.map { it.label }
    private fun orders() = BuyOrderState.get(host.server).allOrders
    /**
     * This pairs the latest result's success flag with its raw message text. It throws if the
     * player has received no result.
     */
    private fun lastResult(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    private fun auctions() = AuctionState.get(host.server).activeAuctions

    /** Moves the end of auction [id] to just now, as time passing would, and lets the server settle it. */
    private fun end(id: UUID) {
        val state = AuctionState.get(host.server)
        // The copy keeps every field except endsAt, which is set one millisecond in the past, and
        // it is added back through addAuction.
        state.addAuction(state.getAuction(id)!!.copy(endsAt = System.currentTimeMillis() - 1))
        host.tick(20)
    }

    @Test
    fun `from the entry Dev orders 2 diamonds, bob delivers them, Dev reviews and accepts and has them, and a Pokemon order with no price is refused`() {
        host.give(dev, "gold_ingot", 40)
        host.command(dev, "market")
        click("Buy orders")
        click("New item order")
        fill("Item", "diamond")
        fill("Count", "2")
        fill("Min price", "5")
        fill("Max price", "10")
        click("Place order")
        val order = orders().single()
        // Placing the order takes 21 of Dev's 40 ingots.
        assertEquals(listOf<Any>("minecraft:diamond", 2, 40 - 21), listOf(order.itemId, order.remainingCount, count(dev, "gold_ingot")))

        host.give(bob, "diamond", 2)
        // bob delivers both diamonds at 8 each, which is inside the 5 to 10 range.
        host.send(bob, DeliverItemBuyOrderPayload(order.id, 2, 8, CompoundTag()))
        host.tick()
        assertTrue("Delivery waiting" in drawn(), "${drawn()}")
        click("Review")
        assertTrue("bob delivered item.minecraft.diamond x2" in drawn(), "${drawn()}")
        click("Accept")
        // bob is paid 2 × 8 = 16. Dev ends on 40 − 16 − 1 = 23, which is 4 above the 19 left after
        // placing and equals 2 × (10 − 8), the gap between the max and delivered prices.
        assertEquals(listOf(2, 16, 40 - 16 - 1), listOf(count(dev, "diamond"), count(bob, "gold_ingot"), count(dev, "gold_ingot")))
        assertTrue(orders().isEmpty())

        // A Pokémon order with only the species set is refused as bad_price, and the screen shows
        // the message.
        click("New Pokémon order")
        fill("Species", "pikachu")
        click("Place order")
        assertEquals(false to "cobblemarket.market.bad_price", lastResult(dev))
        assertTrue(orders().isEmpty() && "The price must be above zero." in drawn())
    }

    @Test
    fun `Dev delivers a caught Pokemon to bob's order, rejects bob's delivery to his own order with a reason, and in admin mode force-cancels`() {
        host.give(bob, "gold_ingot", 100)
        host.give(dev, "gold_ingot", 100)
        host.send(bob, CreatePokemonBuyOrderPayload("pikachu", -1, 0, -1, -1, -1, -1, -1, -1, listOf("*"), "", "", 1, 30, "", "PRIMARY"))
        val pikachu = host.catchPokemon(dev, "pikachu", 12)
        host.minecraft.setScreen(BuyOrderScreen())
        host.tick()
        // The sequence is Deliver, then the level 12 pikachu in the picker, then Deliver again.
        click("Deliver")
        click("Lv. 12")
        click("Deliver")
        assertEquals(1, orders().single().pendingDeliveries.size)
        // The delivery waits for bob's review, but the pikachu has already left Dev's party.
        assertTrue(Cobblemon.storage.getParty(dev).none { it.uuid == pikachu.uuid })

        // This order is Dev's own, so bob's delivery to it lands in Dev's review.
        host.send(dev, CreateItemBuyOrderPayload("minecraft:emerald", 1, 1, 5, "", false, null, "PRIMARY"))
        host.give(bob, "emerald", 1)
        val emeralds = orders().last().id
        host.send(bob, DeliverItemBuyOrderPayload(emeralds, 1, 5, CompoundTag()))
        host.tick()
        click("Review")
        fill("Reason", "wrong colour")
        click("Reject")
        // The rejected emerald returns to bob as one pending return, and his message carries Dev's
        // name and the typed reason.
        assertEquals(listOf(1), ItemMarketState.get(host.server).getPendingReturns(bob.uuid).map { it.quantity })
        assertEquals("cobblemarket.buy_order.rejected[Dev, wrong colour]", bob.messages.last().raw())

        host.minecraft.setScreen(BuyOrderScreen(isAdminMode = true))
        host.tick()
        assertFalse("New item order" in drawn())
        click("Force cancel")
        click("Force cancel")
        // After the two Force cancel presses, one of the two orders remains.
        assertEquals(1, orders().size)
    }

    @Test
    fun `MarketUiApi opens the Pokemon order form with the species filled in, but not while Pokemon orders are off`() {
        host.give(dev, "gold_ingot", 40)
        assertTrue(MarketUiApi.openBuyOrderCreate(host.minecraft, "eevee", setOf("alolan")))
        // The first field holds the species and the second holds the aspect.
        assertEquals(listOf("eevee", "alolan"), host.widgets().filterIsInstance<EditBox>().take(2).map { it.value })
        fill("Max price", "20")
        click("Place order")
        // The stored species gains the cobblemon namespace.
        assertEquals(listOf("cobblemon:eevee" to listOf("alolan")), orders().map { it.speciesId to it.aspects })

        MarketStateCache.buyOrderPokemonEnabled = false
        // The screen is cleared first, so the null check shows that nothing opened.
        host.minecraft.setScreen(null)
        assertFalse(MarketUiApi.openBuyOrderCreate(host.minecraft, "eevee"))
        assertEquals(null, host.minecraft.screen)
    }

    @Test
    fun `from the entry Dev auctions a caught Pokemon on the create screen, bob bids, and after the end bob has it`() {
        host.give(bob, "gold_ingot", 300)
        host.catchPokemon(dev, "pikachu", 12)
        host.command(dev, "market")
        click("Auctions")
        click("New auction")
        click("Lv. 12")
        fill("Starting price", "100")
        click("Start auction")
        val auction = auctions().single()
        // With only the starting price set, the increment equals that price and the auction runs
        // 720 minutes.
        assertEquals(listOf<Any>(100, 100, 720 * 60_000L), listOf(auction.startingPrice, auction.minIncrement, auction.endsAt - auction.createdAt))
        assertTrue(Cobblemon.storage.getParty(dev).none())

        click("#0")
        host.send(bob, PlaceBidPayload(auction.id, 150))
        host.tick()
        // bob's bid appears on Dev's open screen.
        assertTrue("Your listing" in drawn() && "150 item.minecraft.gold_ingot" in drawn(), "${drawn()}")
        end(auction.id)
        assertEquals(listOf("pikachu"), Cobblemon.storage.getParty(bob).map { it.species.resourceIdentifier.path })
        // bob's 300 less his 150 bid leaves 150, and Dev receives the 150 less 7.
        assertEquals(150 - 7 to 150, count(dev, "gold_ingot") to count(bob, "gold_ingot"))
        assertEquals("cobblemarket:auction_settle", host.minecraft.soundManager.played.last().toString())
        assertTrue("No auctions running." in drawn(), "${drawn()}")
    }

    @Test
    fun `the list sorts by end or by age, a bid under the least is refused from the bid dialog and the least is taken, and the held stack goes up for a chosen duration`() {
        host.give(dev, "gold_ingot", 300)
        for ((species, duration) in listOf("bulbasaur" to 0, "eevee" to 1)) {
            host.send(bob, CreatePokemonAuctionPayload(host.catchPokemon(bob, species).uuid, 100, 100, duration, "PRIMARY"))
            // The pause gives the two auctions different creation times, which makes the default
            // order bulbasaur then eevee.
            Thread.sleep(5)
        }
        host.minecraft.setScreen(AuctionScreen())
        host.tick()
        val rows = { drawn().filter { it.startsWith("cobblemon.species.") }.map { it.substringAfter("species.").take(2) } }
        assertEquals(listOf("bu", "ee"), rows())
        click("Ending soonest")
        // The test expects the auction sent with duration 1 to end before the one sent with 0.
        assertEquals(listOf("ee", "bu"), rows())

        click("Bid")
        assertEquals("Least bid: 100 item.minecraft.gold_ingot", drawn().single { it.startsWith("Least bid") })
        // Deleting one character from the field showing 100 leaves 10, which is under the least
        // bid.
        click("100")
        host.key("backspace")
        click("Place bid")
        assertEquals(false to "cobblemarket.auction.bid_too_low[100 item.minecraft.gold_ingot]", lastResult(dev))
        click("Bid")
        // A fresh dialog places the pre-filled 100, which is accepted, and Dev's 300 drops to 200.
        click("Place bid")
        assertEquals(listOf(100), auctions().filter { it.bids.isNotEmpty() }.map { it.currentPrice })
        assertEquals(200, count(dev, "gold_ingot"))
        assertTrue("You lead" in drawn())

        host.give(dev, "emerald", 3)
        // Selecting the emerald slot makes it the held stack that Held item auctions whole.
        dev.inventory.selected = dev.inventory.items.indexOfFirst { BuiltInRegistries.ITEM.getKey(it.item).path == "emerald" }
        click("New auction")
        click("Held item")
        fill("Starting price", "50")
        click("12h")
        click("Start auction")
        val emeralds = auctions().single { it.itemNbt != null }
        assertEquals(listOf<Any>(3, 1440 * 60_000L), listOf(emeralds.count, emeralds.endsAt - emeralds.createdAt))
        assertEquals(0, count(dev, "emerald"))
    }

    @Test
    fun `the search, the category and the own tab narrow the list, the balance owed is collected, and the entry follows the switch`() {
        for (item in listOf("diamond", "emerald")) {
            host.give(bob, item, 1)
            // The first non-empty slot is the stack just given, because the one before it has been
            // listed.
            host.send(bob, SellItemPayload("minecraft:$item", CompoundTag(), 1, 5, slot = bob.inventory.items.indexOfFirst { !it.isEmpty }))
        }
        host.give(dev, "iron_ingot", 3)
        host.send(dev, SellItemPayload("minecraft:iron_ingot", CompoundTag(), 3, 2))
        // Dev is owed 7 on the server, which the Collect button then pays out.
        MarketState.get(host.server).addPendingBalance(dev.uuid, 7)
        val rows = { host.renderFrame().screen.filter { it.kind == "item" }.map { it.label.substringAfterLast('.') }.sorted() }

        host.minecraft.setScreen(ItemMarketScreen())
        host.tick()
        assertEquals(listOf("diamond", "emerald", "iron_ingot"), rows())
        click("My listings")
        assertEquals(listOf("iron_ingot"), rows())
        // Under My listings, Dev's own listing offers Cancel and no Buy.
        assertTrue(host.clickTarget("Buy") == null && host.clickTarget("Cancel") != null)
        click("Listings")
        click("Search items")
        host.type("diam")
        host.tick()
        assertEquals(listOf("diamond"), rows())
        click("All categor")
        click("itemGroup.ingredients")
        assertEquals(listOf("diamond"), rows())

        assertEquals(0, count(dev, "gold_ingot"))
        click("Collect")
        assertEquals(7, count(dev, "gold_ingot"))
        assertTrue(host.widgets().none { host.labelOf(it).startsWith("Collect") })

        CobbleMarketConfig.itemMarketEnabled = false
        try {
            // The switch is pushed to Dev before the entry opens. The finally block restores the
            // shared config for the other tests.
            sendToPlayer(dev, marketStatePayload())
            host.minecraft.setScreen(MarketEntryScreen())
            assertFalse(host.widgets().any { host.labelOf(it) == "Item market" })
            assertTrue(host.widgets().any { host.labelOf(it) == "Auctions" })
        } finally {
            CobbleMarketConfig.itemMarketEnabled = true
        }
    }
}
