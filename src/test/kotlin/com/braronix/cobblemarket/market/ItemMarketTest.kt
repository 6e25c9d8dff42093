/*
 * Tests the item market: players sell held stacks into ItemMarketState listings, and others query
 * and buy them. Cancelled listings wait as pending returns until claimed or dropped, and admins
 * list and cancel across sellers. Every test gets a fresh host from the @BeforeEach start(). The
 * helpers send payloads and then read state or the latest reply. Sale proceeds reach the seller
 * less a fee, traced as 19 for 2 at 10 and 29 for 3 at 10.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AdminCancelItemPayload
import com.braronix.cobblemarket.network.AdminRequestItemPayload
import com.braronix.cobblemarket.network.BuyItemPayload
import com.braronix.cobblemarket.network.CancelItemPayload
import com.braronix.cobblemarket.network.ClaimItemReturnPayload
import com.braronix.cobblemarket.network.ItemMarketDataPayload
import com.braronix.cobblemarket.network.ItemReturnDataPayload
import com.braronix.cobblemarket.network.PendingReturnsPayload
import com.braronix.cobblemarket.network.MarketNoticePayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RequestItemMarketPayload
import com.braronix.cobblemarket.network.RequestItemReturnPayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ItemMarketTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    /**
     * JUnit runs this before each test, so every test has a running host on a fresh TempDir with
     * the admin "Dev" joined.
     */
    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        admin = host.joinClient("Dev")
    }

    /** [p] holds [count] of [item] and sells [sold] of them at [price] each; the new listing's id. */
    private fun sell(p: ServerPlayer, item: String, count: Int, price: Int, sold: Int = count): UUID {
        host.give(p, item, count)
        // Selects the first slot holding the item, because a sell payload without a slot acts on
        // the held stack.
        p.inventory.selected = p.inventory.items.indexOfFirst { it.item == BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:$item")) }
        host.send(p, SellItemPayload("minecraft:$item", CompoundTag(), sold, price))
        // Returns UUID(0, 0) when no active listing exists, for example after a refused sale.
        return ItemMarketState.get(host.server).getActiveListings().lastOrNull()?.id ?: UUID(0, 0)
    }

    private fun count(p: ServerPlayer, item: String) = p.inventory.items.filter { BuiltInRegistries.ITEM.getKey(it.item).path == item }.sumOf { it.count }
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    /**
     * Builds a market query with NEWEST sort, page 0 and 10 per page by default; the empty lists
     * and strings leave the remaining filters unset.
     */
    private fun request(mine: Boolean = false, query: String = "", ids: List<String> = emptyList(), sort: String = "NEWEST", page: Int = 0, size: Int = 10, category: String = "") =
        RequestItemMarketPayload(sort, page, mine, size, query, ids, emptyList(), emptyList(), "", category)

    @Test
    fun `returns kept past the setting's days are dropped on the tick, Pokemon and items, while newer ones stay`() {
        val alice = host.join("alice")
        // One day past the retention setting: (days + 1) × 86,400,000 ms before now.
        val old = System.currentTimeMillis() - (CobbleMarketConfig.pendingReturnRetentionDays + 1) * 86_400_000L
        val state = ItemMarketState.get(host.server)
        val emerald = sell(alice, "emerald", 1, 7)
        // Back-dates the listing itself. The cancel below still counts retention from the cancel,
        // so this return must survive.
        state.addListing(state.getListing(emerald)!!.copy(listedAt = old))
        host.send(alice, CancelItemPayload(emerald))
        // A second return for alice, with a new id, an old listedAt and expiresAt 0, is due to be
        // dropped.
        state.addPendingReturn(alice.uuid, state.getPendingReturns(alice.uuid).single().copy(id = UUID.randomUUID(), listedAt = old, expiresAt = 0))
        // A Pokemon return in MarketState with both times old, so the tick must drop Pokemon
        // returns as well.
        MarketState.get(host.server).addPendingReturn(alice.uuid, MarketListing(UUID.randomUUID(), alice.uuid, "", CompoundTag(), "pikachu", 5, false, 0,
            old, old, ListingStatus.CANCELLED, emptyMap(), MarketCurrency.PRIMARY))
        // Twenty ticks let the cleanup run.
        host.tick(20)
        assertEquals(listOf(emerald), state.getPendingReturns(alice.uuid).map { it.id }, "a listing cancelled now is kept from now")
        assertTrue(MarketState.get(host.server).getPendingReturns(alice.uuid).isEmpty())
        // After the cleanup, alice is told she has one return left.
        assertEquals(1, alice.got<PendingReturnsPayload>().last().count)
        host.stop()
    }

    @Test
    fun `alice sells diamonds that bob buys in two goes, and a cancelled emerald waits in her returns until claimed or dropped`() {
        val alice = host.join("alice")
        val bob = host.join("bob")
        // bob's 100 gold pays for 5 diamonds at 10, leaving 50.
        host.give(bob, "gold_ingot", 100)
        val diamonds = sell(alice, "diamond", 5, 10)
        assertEquals(0, count(alice, "diamond"))
        host.send(bob, request())
        assertEquals(listOf(5), bob.got<ItemMarketDataPayload>().single().entries.map { it.count })

        // Buying 2 of 5 leaves a listing of 3; the next buy of 3 empties it and removes it from
        // the active list.
        host.send(bob, BuyItemPayload(diamonds, 2, -1))
        assertEquals(3, ItemMarketState.get(host.server).getListing(diamonds)?.quantity)
        host.send(bob, BuyItemPayload(diamonds, 3, -1))
        assertTrue(ItemMarketState.get(host.server).getActiveListings().isEmpty())
        assertEquals(5 to 50, count(bob, "diamond") to count(bob, "gold_ingot"))
        // 2 × 10 = 20 less a fee of 1 = 19, and 3 × 10 = 30 less a fee of 1 = 29.
        assertEquals(19 + 29, count(alice, "gold_ingot"), "each sale paid less the 5% fee")
        // One notice per purchase, each with its count.
        assertEquals(listOf(2, 3), alice.got<MarketNoticePayload>().map { it.count })

        val emerald = sell(alice, "emerald", 1, 7)
        host.send(alice, CancelItemPayload(emerald))
        host.send(alice, RequestItemReturnPayload(0, 10))
        assertEquals(listOf("minecraft:emerald"), alice.got<ItemReturnDataPayload>().single().items.map { it.itemId })
        // 64 × 36 stone fills all 36 main slots, leaving no room for the emerald.
        host.give(alice, "stone", 64 * 36)
        // With false the claim is refused for lack of room. With true the emerald is dropped for
        // alice and her returns empty.
        host.send(alice, ClaimItemReturnPayload(false))
        assertEquals(false to "cobblemarket.market.no_room[0]", last(alice))
        host.send(alice, ClaimItemReturnPayload(true))
        assertEquals("emerald", BuiltInRegistries.ITEM.getKey(alice.dropped.last().item).path)
        assertTrue(ItemMarketState.get(host.server).getPendingReturns(alice.uuid).isEmpty())
        host.stop()
    }

    @Test
    fun `the list filters by text, item, seller and category, sorts and pages, and the admin list and cancel need the market node`() {
        val alice = host.join("alice")
        val bob = host.join("bob")
        val diamond = sell(alice, "diamond", 3, 10)
        val emerald = sell(alice, "emerald", 1, 5)
        // Prices of 10, 5 and 1 give the ascending order iron, emerald, diamond. Creation order is
        // diamond, emerald, then bob's iron.
        val iron = sell(bob, "iron_ingot", 2, 1)
        // Sends r as p and returns the entry ids of the newest data payload p got.
        val ids = { p: ServerPlayer, r: CustomPacketPayload -> host.send(p, r); p.got<ItemMarketDataPayload>().last().entries.map { it.id } }
        assertEquals(listOf(iron, emerald, diamond), ids(bob, request(sort = "PRICE_ASC")))
        // "DIAM" matches diamond regardless of case.
        assertEquals(listOf(diamond), ids(bob, request(query = "DIAM")))
        assertEquals(listOf(emerald), ids(bob, request(ids = listOf("minecraft:emerald"))))
        // mine = true limits bob to his own iron.
        assertEquals(listOf(iron), ids(bob, request(mine = true)))
        assertEquals(listOf(iron, emerald, diamond), ids(bob, request(sort = "PRICE_ASC", category = "minecraft:ingredients")))
        // OLDEST with 2 per page: page 0 holds diamond and emerald, so page 1 holds only iron, and
        // 3 listings make 2 pages.
        assertEquals(listOf(iron), ids(bob, request(sort = "OLDEST", page = 1, size = 2)))
        bob.got<ItemMarketDataPayload>().last().let { assertEquals(2 to 1, it.totalPages to it.currentPage) }

        // This lambda is named admin and shadows the field, hence this.admin for the admin player
        // below.
        val admin = { seller: String -> AdminRequestItemPayload(seller, "", emptyList(), emptyList(), emptyList(), "PRICE_DESC", 0, 10, false, "PRIMARY") }
        // Seller "ALI" matches alice regardless of case; PRICE_DESC puts diamond (10) before
        // emerald (5).
        assertEquals(listOf(diamond, emerald), ids(this.admin, admin("ALI")))
        val lists = bob.got<ItemMarketDataPayload>().size
        // bob lacks the market node, so his admin list gets no reply and his cancel changes
        // nothing.
        host.send(bob, admin(""))
        host.send(bob, AdminCancelItemPayload(diamond))
        assertEquals(lists, bob.got<ItemMarketDataPayload>().size, "no admin list for bob")
        assertEquals(3, ItemMarketState.get(host.server).getActiveListings().size)
        host.send(this.admin, AdminCancelItemPayload(diamond))
        // The admin's cancel moves the diamond listing into alice's pending returns under the same
        // id.
        assertEquals(listOf(diamond), ItemMarketState.get(host.server).getPendingReturns(alice.uuid).map { it.id })
        host.stop()
    }

    @Test
    fun `a sale or purchase is refused for another item than held, a count out of range or the seller's own listing`() {
        val alice = host.join("alice")
        host.give(alice, "gold_ingot", 100)
        // alice holds 2 but offers 3.
        sell(alice, "diamond", 2, 10, sold = 3)
        assertEquals(false to "cobblemarket.market.bad_count", last(alice))
        // No slot is given and the held stack is diamond, so the emerald is not found.
        host.send(alice, SellItemPayload("minecraft:emerald", CompoundTag(), 1, 10))
        assertEquals(false to "cobblemarket.network.not_found", last(alice))
        // slot names the held diamond stack, and only 1 of its 2 is listed.
        host.send(alice, SellItemPayload("minecraft:diamond", CompoundTag(), 1, 10, slot = alice.inventory.selected))
        val listing = ItemMarketState.get(host.server).getActiveListings().single()
        assertEquals(1 to 1, listing.quantity to count(alice, "diamond"))
        host.send(alice, BuyItemPayload(listing.id, 1, -1))
        assertEquals(false to "cobblemarket.market.own_listing", last(alice))
        val bob = host.join("bob")
        host.give(bob, "gold_ingot", 100)
        // bob asks for 2 from a listing of 1; this is refused before any gold moves.
        host.send(bob, BuyItemPayload(listing.id, 2, -1))
        assertEquals(false to "cobblemarket.market.bad_count", last(bob))
        assertEquals(100, count(bob, "gold_ingot"))
        host.stop()
    }
}
