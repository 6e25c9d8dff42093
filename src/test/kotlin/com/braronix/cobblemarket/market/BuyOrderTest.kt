/*
 * Tests buy orders: a buyer posts what they want with a price range and has money held, sellers
 * deliver into a pending list, and the buyer accepts or rejects each delivery. One test runs three
 * separate launch() sessions on the same dir and reads the printed payload log, so state must
 * persist between launches. The other tests drive a StandInHost directly and check gold counts,
 * BuyOrderState, ItemMarketState returns and replies. The gold figures trace a hold of the price
 * plus a fee, and the fee is the part that does not come back on cancel or expiry.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.AcceptPendingDeliverPayload
import com.braronix.cobblemarket.network.BuyOrderEventPayload
import com.braronix.cobblemarket.network.CancelBuyOrderPayload
import com.braronix.cobblemarket.network.CreateItemBuyOrderPayload
import com.braronix.cobblemarket.network.CreatePokemonBuyOrderPayload
import com.braronix.cobblemarket.network.DeliverItemBuyOrderPayload
import com.braronix.cobblemarket.network.DeliverPokemonBuyOrderPayload
import com.braronix.cobblemarket.network.ForceCancelBuyOrderPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RejectPendingDeliverPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.nio.file.Path
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuyOrderTest {
    @TempDir lateinit var dir: Path
    /**
     * Set by start(), which every test except the launcher one calls first; the helpers below use
     * it.
     */
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    private fun start() {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        admin = host.joinClient("Dev")
    }

    /**
     * Newest MarketResultPayload to p as success paired with its raw key text.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    /**
     * Sums every main-inventory stack whose registry path equals item, such as "gold_ingot",
     * across all slots.
     */
    private fun count(p: ServerPlayer, item: String) = p.inventory.items.filter { BuiltInRegistries.ITEM.getKey(it.item).path == item }.sumOf { it.count }
    /**
     * Reads the server's BuyOrderState on each call, so it reflects the latest sends.
     */
    private fun orders() = BuyOrderState.get(host.server).allOrders

    /** [p] orders [count] diamonds at 5 to [max] each; the new order. */
    private fun orderDiamonds(p: ServerPlayer, count: Int = 3, max: Int = 10): BuyOrder? {
        // The arguments follow the launcher JSON below: itemId, totalCount, minPrice 5, maxPrice,
        // note, useHeldItem, then currency "PRIMARY".
        host.send(p, CreateItemBuyOrderPayload("minecraft:diamond", count, 5, max, "", false, null, "PRIMARY"))
        // Null only when no order exists at all.
        return orders().lastOrNull()
    }

    /** [p] orders one [species] Pokemon (any form) at up to [max], with these conditions; the new order. */
    private fun orderPokemon(p: ServerPlayer, species: String, max: Int, shiny: Int = -1, ivSpd: Int = -1, nature: String = ""): BuyOrder =
        CreatePokemonBuyOrderPayload(species, shiny, 0, -1, -1, -1, -1, -1, ivSpd, listOf("*"), "", nature, 1, max, "", "PRIMARY")
            .let { host.send(p, it); orders().last() }

    @Test
    fun `through the launcher alice orders 3 diamonds with gold held, bob delivers them and is paid when she accepts, and she has them`() {
        writeConfig(dir, "Dev")
        // Captures the 36-character order UUID from the first BuyOrderEntry in the printed log.
        val order = "BuyOrderEntry\\(id=([0-9a-f-]{36})".toRegex()
        val first = launch(dir, "join alice", "as alice", "give gold_ingot 40",
            "send CreateItemBuyOrderPayload {\"itemId\":\"minecraft:diamond\",\"totalCount\":3,\"minPrice\":5,\"maxPrice\":10,\"note\":\"\",\"useHeldItem\":false,\"currency\":\"PRIMARY\"}",
            "send RequestBuyOrderListPayload {\"currency\":\"PRIMARY\"}", "quit")
        // alice has 40 gold. The log must mention 31, the hold for 3 at 10 plus a fee of 1.
        assertTrue(first.contains("<- alice MarketResultPayload(success=true, message=translation{key='cobblemarket.buy_order.created'") && "literal{31}" in first, first)
        val id = order.find(first)?.groupValues?.get(1) ?: error(first)

        // A second launch on the same dir. alice joins too, so the delivery event reaches her
        // while bob delivers 3 at 8.
        val second = launch(dir, "join alice", "join bob", "as bob", "give diamond 3",
            "send DeliverItemBuyOrderPayload {\"orderId\":\"$id\",\"count\":3,\"price\":8,\"variantNbt\":{}}", "quit")
        val event = second.lines().firstOrNull { it.startsWith("<- alice BuyOrderEventPayload(event=delivery, entry=BuyOrderEntry(id=$id") } ?: error(second)
        // Pulls the pending delivery id from alice's event line; the next launch needs it to
        // accept.
        val delivery = "pendingPokemon=BuyOrderPendingEntry\\(id=([0-9a-f-]{36}), sellerName=bob, price=8".toRegex().find(event)!!.groupValues[1]

        // The third launch accepts and then lists the 3 diamonds at 9; a successful listing proves
        // she now holds them.
        val third = launch(dir, "join bob", "join alice", "as alice",
            "send AcceptPendingDeliverPayload {\"orderId\":\"$id\",\"deliveryId\":\"$delivery\"}",
            "send SellItemPayload {\"itemId\":\"minecraft:diamond\",\"itemNbt\":{},\"count\":3,\"price\":9}",
            "send RequestBuyOrderListPayload {\"currency\":\"PRIMARY\"}", "quit")
        assertTrue(third.lines().any { it.startsWith("<- bob MarketNoticePayload(isPokemon=false") && "count=3" in it }, third)
        // The accept reply carries 24, the price of 3 at 8.
        assertTrue(third.contains("key='cobblemarket.buy_order.accepted', args=[literal{}[siblings=[literal{24}"), third)
        assertTrue(third.contains("<- alice MarketResultPayload(success=true, message=translation{key='cobblemarket.market.listed'"), "she holds the 3 diamonds: $third")
        // The only order is filled, so the list comes back empty.
        assertTrue(third.contains("<- alice BuyOrderListDataPayload(entries=[])"), third)
    }

    @Test
    fun `a delivery rejected goes back to the seller's returns, a Pokemon order takes only a Pokemon that matches, alice cancels an order with a refund and the admin force-cancels one`() {
        start()
        val alice = host.join("alice")
        val bob = host.join("bob")
        host.give(alice, "gold_ingot", 200)
        host.give(bob, "diamond", 6)
        val diamonds = orderDiamonds(alice)!!.id
        // 200 − 169 = 31 held: 3 × 10 plus a fee of 1.
        assertEquals(169, count(alice, "gold_ingot"), "3 at 10 and the 5% fee held")
        // Two deliveries of 3 each. Both wait as pending, and all 6 diamonds leave bob.
        repeat(2) { host.send(bob, DeliverItemBuyOrderPayload(diamonds, 3, 10, CompoundTag())) }
        assertEquals(0, count(bob, "diamond"))
        assertEquals(listOf("delivery", "delivery"), alice.got<BuyOrderEventPayload>().map { it.event })
        val (first, second) = BuyOrderState.get(host.server).getOrder(diamonds)!!.pendingDeliveries
        host.send(alice, RejectPendingDeliverPayload(diamonds, first.id, "too many"))
        // The rejected delivery goes to bob's item returns under the same id, still 3 diamonds.
        assertEquals(listOf(first.id to 3), ItemMarketState.get(host.server).getPendingReturns(bob.uuid).map { it.id to it.quantity })
        assertEquals("cobblemarket.buy_order.rejected[alice, too many]", bob.messages.last().raw())
        host.send(alice, AcceptPendingDeliverPayload(diamonds, second.id))
        // Accepting pays bob the full 3 × 10 = 30; no fee is taken from him.
        assertEquals(3 to 30, count(alice, "diamond") to count(bob, "gold_ingot"))
        assertTrue(orders().isEmpty(), "an order that wants no more closes")

        // shiny = 1 requires a shiny, so the plain pikachu delivered next is refused.
        val pika = orderPokemon(alice, "pikachu", 50, shiny = 1).id
        host.send(bob, DeliverPokemonBuyOrderPayload(pika, host.catchPokemon(bob, "pikachu").uuid, 50))
        assertEquals(false to "cobblemarket.buy_order.no_match", last(bob))
        // The shiny one is delivered at 40, under the order's maximum of 50.
        host.send(bob, DeliverPokemonBuyOrderPayload(pika, host.catchPokemon(bob, "pikachu", shiny = true).uuid, 40))
        host.send(alice, AcceptPendingDeliverPayload(pika, orders().single().pendingDeliveries.single().id))
        assertEquals(listOf(true), Cobblemon.storage.getParty(alice).map { it.shiny })
        assertEquals(30 + 40, count(bob, "gold_ingot"))
        // 169 − 52 held for the order (50 plus a fee of 2), then 50 − 40 = 10 comes back after bob
        // is paid 40, giving 127.
        assertEquals(169 - 52 + 10, count(alice, "gold_ingot"), "what was held above the price comes back")

        val eevee = orderPokemon(alice, "eevee", 20).id
        host.send(alice, CancelBuyOrderPayload(eevee))
        // 21 is held (20 plus a fee of 1) and 20 is refunded, which leaves 127 − 1 = 126.
        assertEquals(127 - 1, count(alice, "gold_ingot"), "the price comes back, the fee does not")
        val bulba = orderPokemon(alice, "bulbasaur", 20).id
        // bob sends the force-cancel without the node, so the order stays.
        host.send(bob, ForceCancelBuyOrderPayload(bulba))
        assertEquals(listOf(bulba), orders().map { it.id }, "bob has no buy-order node")
        host.send(admin, ForceCancelBuyOrderPayload(bulba))
        assertTrue(orders().isEmpty())
        // 126 − 21 held for bulbasaur + 20 refunded on the admin's force-cancel = 125.
        assertEquals(125, count(alice, "gold_ingot"))
        host.stop()
    }

    @Test
    fun `an order is refused past the buyer's maximum or short of money, and a delivery past the count, off the price range, to one's own order or short of IVs or nature`() {
        start()
        val alice = host.join("alice")
        val bob = host.join("bob")
        orderDiamonds(alice)
        // alice has no gold yet; 31 is the hold for 3 at 10 plus the fee.
        assertEquals(false to "cobblemarket.market.not_enough[31 item.minecraft.gold_ingot]", last(alice))
        host.give(alice, "gold_ingot", 200)
        // The limit is set through the type itself, so it outlives this test; the finally block
        // puts it back to 5 even when an assertion fails.
        CobbleMarketConfig.maxBuyOrdersPerPlayer = 1
        try {
            val diamonds = orderDiamonds(alice)!!.id
            orderDiamonds(alice)
            assertEquals(false to "cobblemarket.buy_order.max_orders[1]", last(alice))
            host.give(alice, "diamond", 4)
            host.give(bob, "diamond", 4)
            // 4 is more than the 3 the order wants.
            host.send(bob, DeliverItemBuyOrderPayload(diamonds, 4, 10, CompoundTag()))
            assertEquals(false to "cobblemarket.market.bad_count", last(bob))
            // 11 is above the order's range of 5 to 10.
            host.send(bob, DeliverItemBuyOrderPayload(diamonds, 3, 11, CompoundTag()))
            assertEquals(false to "cobblemarket.price_limit.out_of_range[5, 10]", last(bob))
            host.send(alice, DeliverItemBuyOrderPayload(diamonds, 3, 10, CompoundTag()))
            assertEquals(false to "cobblemarket.market.own_listing", last(alice))
            host.send(alice, CancelBuyOrderPayload(diamonds))
        } finally {
            CobbleMarketConfig.maxBuyOrdersPerPlayer = 5
        }
        // The order wants a speed IV of 31 and a Timid nature, and both must hold at delivery.
        val fast = orderPokemon(alice, "pikachu", 10, ivSpd = 31, nature = "cobblemon.nature.timid").id
        // Speed 30 with Timid misses only on the IV.
        val mon = host.catchPokemon(bob, "pikachu").apply { ivs[Stats.SPEED] = 30; nature = Natures.TIMID }
        host.send(bob, DeliverPokemonBuyOrderPayload(fast, mon.uuid, 10))
        assertEquals(false to "cobblemarket.buy_order.no_match", last(bob))
        // The caught Pokemon is changed in place, so each delivery sees its current IVs and
        // nature.
        mon.ivs[Stats.SPEED] = 31
        // The IV is now right but the nature is wrong, so there is still no match.
        mon.nature = Natures.HARDY
        host.send(bob, DeliverPokemonBuyOrderPayload(fast, mon.uuid, 10))
        assertEquals(false to "cobblemarket.buy_order.no_match", last(bob))
        mon.nature = Natures.TIMID
        host.send(bob, DeliverPokemonBuyOrderPayload(fast, mon.uuid, 10))
        assertEquals(true to "cobblemarket.buy_order.delivered", last(bob))
        host.stop()
    }

    @Test
    fun `an order past its days closes on the tick, the buyer is refunded and a waiting delivery goes back to the seller's returns`() {
        start()
        val alice = host.join("alice")
        val bob = host.join("bob")
        host.give(alice, "gold_ingot", 100)
        host.give(bob, "diamond", 2)
        val order = orderDiamonds(alice)!!
        // A new order runs 3 days: 3 × 86,400,000 ms.
        assertEquals(3 * 86_400_000L, order.expiresAt - order.createdAt)
        // 2 of the 3 wanted diamonds are left waiting as a pending delivery when the order
        // expires.
        host.send(bob, DeliverItemBuyOrderPayload(order.id, 2, 10, CompoundTag()))
        // Re-adding a copy with the same id and expiresAt set to now makes the order due.
        BuyOrderState.get(host.server).let { it.addOrder(it.getOrder(order.id)!!.copy(expiresAt = System.currentTimeMillis())) }
        // Twenty ticks give the closing check a chance to run.
        host.tick(20)
        assertTrue(orders().isEmpty())
        // 100 − 31 held + 30 refunded = 99; the fee of 1 is kept.
        assertEquals(99, count(alice, "gold_ingot"))
        assertEquals(listOf(2), ItemMarketState.get(host.server).getPendingReturns(bob.uuid).map { it.quantity })
        host.stop()
    }
}
