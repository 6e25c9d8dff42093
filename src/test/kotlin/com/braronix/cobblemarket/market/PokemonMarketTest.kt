/*
 * Runs the Pokemon market end to end on a StandInHost in the test: listing from storage, buying
 * with gold or points, cancels into pending returns and claiming them, balances kept for an
 * offline seller, paging my Pokemon, refusals, expiry and the admin listing view. start() gives
 * each test a fresh host with Dev joined as the admin client. The helpers read results from the
 * payloads the host recorded as sent to each player. Config fields changed by a test are reset in
 * finally, because they live on CobbleMarketConfig and not on the host.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AdminCancelPokemonPayload
import com.braronix.cobblemarket.network.AdminRequestPokemonPayload
import com.braronix.cobblemarket.network.BuyFromMarketPayload
import com.braronix.cobblemarket.network.CancelFromMarketPayload
import com.braronix.cobblemarket.network.ClaimPokemonReturnPayload
import com.braronix.cobblemarket.network.CollectBalancePayload
import com.braronix.cobblemarket.network.MarketDataPayload
import com.braronix.cobblemarket.network.MarketNoticePayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.MyPokemonListPayload
import com.braronix.cobblemarket.network.PokemonReturnDataPayload
import com.braronix.cobblemarket.network.RequestMyPokemonPayload
import com.braronix.cobblemarket.network.RequestPokemonReturnPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.nio.file.Path
import java.util.UUID
import net.minecraft.nbt.NbtIo
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PokemonMarketTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        admin = host.joinClient("Dev")
    }

    /**
     * Builds an admin query that leaves everything neutral except page, size, species, sort,
     * currency and the HP filter. ivHp opens a run of six values and ivOpHp opens a run of six
     * operators. The last test shows that operator 0 applies no filter, 2 with 10 keeps the HP
     * values 31 and 10, and 1 with 31 keeps only the 31.
     */
    private fun adminList(page: Int = 0, size: Int = 10, species: String = "", sort: String = "NEWEST", ivOpHp: Int = 0, ivHp: Int = 0, currency: String = "") =
        AdminRequestPokemonPayload(species, "", false, sort, page, ivHp, 0, 0, 0, 0, 0, ivOpHp, 0, 0, 0, 0, 0, size, false, 0, currency)

    /**
     * Catches a new Pokemon with the given HP IV, lists it, and returns the id of the seller's
     * newest active listing. If the sale was refused, that id belongs to an earlier listing of the
     * same seller, or is UUID(0, 0) when the seller has none.
     */
    private fun sell(p: ServerPlayer, species: String, price: Int, currency: String = "PRIMARY", hpIv: Int = 0): UUID {
        val mon = host.catchPokemon(p, species).apply { ivs[Stats.HP] = hpIv }
        host.send(p, SellFromStoragePayload(mon.uuid, price, currency))
        return MarketState.get(host.server).activeListings.lastOrNull { it.sellerUuid == p.uuid }?.id ?: UUID(0, 0)
    }

    /**
     * Returns the latest market result as its success flag paired with the raw message, which
     * prints the translation key followed by its arguments in brackets.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }
    private fun gold(p: ServerPlayer) = p.inventory.countItem(Items.GOLD_INGOT)
    private fun party(p: ServerPlayer) = Cobblemon.storage.getParty(p).map { it.species.resourceIdentifier.path }

    @Test
    fun `alice sells, bob buys, a cancelled listing is claimed back, a buyer short of gold is refused and the admin lists and cancels`() {
        val alice = host.join("alice")
        val bob = host.join("bob")
        host.give(bob, "gold_ingot", 250)
        val pika = sell(alice, "pikachu", 100)
        assertEquals(true to "cobblemarket.market.listed[cobblemon.species.pikachu.name, 100 item.minecraft.gold_ingot]", last(alice))
        // Listing takes the Pokemon out of the seller's party.
        assertTrue(party(alice).isEmpty())

        host.send(bob, BuyFromMarketPayload(pika, -1))
        assertEquals(listOf("pikachu"), party(bob))
        assertEquals(150, gold(bob))
        // Bob pays the full 100, so his 250 drops to 150, while alice gets 95, so the 5% fee is
        // taken only from the seller's side.
        assertEquals(95, gold(alice), "paid less the 5% fee")
        // Because alice is online when the sale happens, she gets a notice naming the species that
        // was sold.
        assertEquals("cobblemon:pikachu", alice.got<MarketNoticePayload>().single().speciesId)

        val bulba = sell(alice, "bulbasaur", 50)
        host.send(alice, CancelFromMarketPayload(bulba))
        // A cancelled Pokemon goes to the pending returns rather than back to the party, and it
        // stays there until it is claimed.
        host.send(alice, RequestPokemonReturnPayload(0, 10))
        assertEquals(listOf("cobblemon:bulbasaur"), alice.got<PokemonReturnDataPayload>().single().pokemon.map { it.speciesId })
        host.send(alice, ClaimPokemonReturnPayload())
        assertEquals(listOf("bulbasaur"), party(alice))

        val charm = sell(alice, "charmander", 200)
        host.send(bob, BuyFromMarketPayload(charm, -1))
        // Bob has 150 gold against a price of 200, so the buy is refused and his gold is left
        // untouched.
        assertEquals(false to "cobblemarket.market.not_enough[200 item.minecraft.gold_ingot]", last(bob))
        assertEquals(150, gold(bob))

        host.send(admin, adminList())
        assertEquals(listOf(charm), admin.got<MarketDataPayload>().single().entries.map { it.id })
        host.send(admin, AdminCancelPokemonPayload(charm))
        assertTrue(MarketState.get(host.server).activeListings.isEmpty())
        // An admin cancel also sends the Pokemon to the seller's pending returns.
        assertEquals(listOf(charm), MarketState.get(host.server).getPendingReturns(alice.uuid).map { it.id })
        host.stop()

        // A return saved before listings had a currency still loads, in gold.
        val file = dir.resolve("world/data/cobblemarket_market.dat")
        val root = NbtIo.readCompressed(file)
        // Tag type 10 is the NBT compound type. Removing "currency" from the saved return gives
        // the shape of an older save, which must still load with PRIMARY.
        root.getCompound("data").getCompound("pendingReturns").getList(alice.uuid.toString(), 10).getCompound(0).remove("currency")
        NbtIo.writeCompressed(root, file)
        // A new host on the same directory reloads the edited file from disk.
        host = StandInHost(dir)
        host.start()
        assertEquals(listOf(charm to MarketCurrency.PRIMARY), MarketState.get(host.server).getPendingReturns(alice.uuid).map { it.id to it.currency })
        host.stop()
    }

    @Test
    fun `a sale while the seller is away waits as their balance and is collected, and my Pokemon pages the party then the PC`() {
        var alice = host.join("alice")
        val bob = host.join("bob")
        host.give(bob, "gold_ingot", 100)
        val pika = sell(alice, "pikachu", 100)
        host.leave(alice)
        host.send(bob, BuyFromMarketPayload(pika, -1))
        // Alice is offline when the sale happens, so her 95, after the fee, is held as a pending
        // balance instead of going to her inventory.
        assertEquals(95L, MarketState.get(host.server).getPendingBalance(alice.uuid))

        alice = host.join("alice")
        host.send(alice, CollectBalancePayload())
        assertEquals(95, gold(alice))
        assertEquals(0L, MarketState.get(host.server).getPendingBalance(alice.uuid))
        // A second collect, with nothing left to collect, is refused with no_balance.
        host.send(alice, CollectBalancePayload())
        assertEquals(false to "cobblemarket.market.no_balance", last(alice))

        // Seven catches fill the six party slots and put the seventh into the PC, so the reply
        // lists six party entries followed by one PC entry.
        repeat(7) { host.catchPokemon(alice, "eevee") }
        host.send(alice, RequestMyPokemonPayload(0, 7))
        val list = alice.got<MyPokemonListPayload>().single()
        assertEquals(List(6) { "party" } + "pc", list.pokemon.map { it.source })
        // The reply carries 7 back as its requestId, reports page 0, and says there is nothing
        // more to page through.
        assertEquals(listOf(7, 0, false), listOf(list.requestId, list.page, list.hasMore))
        host.stop()
    }

    @Test
    fun `a sale is refused at a bad price, for an untradeable Pokemon, past the maximum, to its own seller or for no listing, and a listing past its days returns`() {
        val alice = host.join("alice")
        // With a limit of one listing per player, the bulbasaur sale is the one past the maximum.
        // The limit goes back to 0 in finally.
        CobbleMarketConfig.maxPokemonListingsPerPlayer = 1
        try {
            // A price of 0 is refused before anything is listed.
            sell(alice, "eevee", 0)
            assertEquals(false to "cobblemarket.market.bad_price", last(alice))
            host.send(alice, SellFromStoragePayload(host.catchPokemon(alice, "eevee").apply { tradeable = false }.uuid, 10))
            assertEquals(false to "cobblemarket.market.not_tradeable", last(alice))
            val pika = sell(alice, "pikachu", 10)
            sell(alice, "bulbasaur", 10)
            assertEquals(false to "cobblemarket.market.max_listings[1]", last(alice))
            host.send(alice, BuyFromMarketPayload(pika, -1))
            assertEquals(false to "cobblemarket.market.own_listing", last(alice))
            host.send(alice, BuyFromMarketPayload(UUID.randomUUID(), -1))
            // An id that matches no listing is refused under the network key rather than a market
            // key.
            assertEquals(false to "cobblemarket.network.not_found", last(alice))
            assertEquals(listOf(pika), MarketState.get(host.server).activeListings.map { it.id })

            host.send(alice, CancelFromMarketPayload(pika))
            // A duration of 0 days makes the new listing expire at once, so a single tick moves it
            // to returns. The pikachu was cancelled earlier, so it already sits ahead of the new
            // listing in that list.
            CobbleMarketConfig.listingDurationDays = 0
            val soon = sell(alice, "charmander", 10)
            host.tick()
            assertTrue(MarketState.get(host.server).activeListings.isEmpty())
            assertEquals(listOf(pika, soon), MarketState.get(host.server).getPendingReturns(alice.uuid).map { it.id })
        } finally {
            CobbleMarketConfig.maxPokemonListingsPerPlayer = 0
            CobbleMarketConfig.listingDurationDays = 14
        }
        host.stop()
    }

    @Test
    fun `the admin list filters by species and IVs, sorts and pages, for holders of the market node only`() {
        val alice = host.join("alice")
        // The prices 300, 100 and 200 and the HP IVs 31, 0 and 10 differ from each other, so every
        // sort and filter below has exactly one expected order.
        val pika = sell(alice, "pikachu", 300, hpIv = 31)
        val bulba = sell(alice, "bulbasaur", 100, hpIv = 0)
        val charm = sell(alice, "charmander", 200, hpIv = 10)
        val ids = { p: AdminRequestPokemonPayload -> host.send(admin, p); admin.got<MarketDataPayload>().last().entries.map { it.id } }
        assertEquals(listOf(bulba, charm, pika), ids(adminList(sort = "PRICE_ASC")))
        assertEquals(listOf(pika, charm, bulba), ids(adminList(sort = "PRICE_DESC")))
        // With a page size of 2, page 0 holds bulba and charm in ascending price, and page 1 of
        // the two holds pika alone.
        assertEquals(listOf(pika), ids(adminList(page = 1, size = 2, sort = "PRICE_ASC")))
        admin.got<MarketDataPayload>().last().let { assertEquals(2 to 1, it.totalPages to it.currentPage) }
        // The species filter matches the upper-case "PIKA" against pikachu, so matching ignores
        // case and needs only part of the name.
        assertEquals(listOf(pika), ids(adminList(species = "PIKA")))
        // OLDEST returns the listings in the order they were made, and the operator 2 filter with
        // 10 drops only bulba, whose HP IV is 0.
        assertEquals(listOf(pika, charm), ids(adminList(sort = "OLDEST", ivOpHp = 2, ivHp = 10)))
        assertEquals(listOf(pika), ids(adminList(ivOpHp = 1, ivHp = 31)))
        // Every listing here was made in PRIMARY, so a POINTS filter returns none.
        assertEquals(emptyList<UUID>(), ids(adminList(currency = "POINTS")))
        // Alice lacks the market node, so her admin request gets no MarketDataPayload at all.
        host.send(alice, adminList())
        assertTrue(alice.got<MarketDataPayload>().isEmpty())
        host.stop()
    }

    @Test
    fun `a points listing needs the points market, and moves points less the points fee`() {
        val alice = host.join("alice")
        val bob = host.join("bob")
        sell(alice, "pikachu", 100, "POINTS")
        // Points are off by default, so the points sale is refused. Only the key is checked, not
        // its arguments.
        assertEquals(false to true, last(alice).let { (ok, text) -> ok to text.startsWith("cobblemarket.network.points_market_disabled[") })
        CobbleMarketConfig.pointsEnabled = true
        CobbleMarketConfig.pointsMarketEnabled = true
        // With a 10% fee on points listings, bob pays 100 of his 150 points and alice receives 90.
        CobbleMarketConfig.pointsPokemonListingFeePercent = 10.0
        try {
            val points = PointsState.get(host.server)
            points.addBalance(bob.uuid, 150)
            host.send(bob, BuyFromMarketPayload(sell(alice, "pikachu", 100, "POINTS"), -1))
            assertEquals(50L to 90L, points.getBalance(bob.uuid) to points.getBalance(alice.uuid))
            assertEquals(listOf("pikachu"), party(bob))
        } finally {
            CobbleMarketConfig.pointsEnabled = false
            CobbleMarketConfig.pointsMarketEnabled = false
        }
        host.stop()
    }
}
