/*
 * Checks the trade history: a player's own history, the admin-wide history and a shop's history,
 * along with their order, their permission gates, and the HistoryScreen reached from the market
 * menu. It also checks how listings, cancels, points shop buys, gacha rolls, auctions and
 * buy-order deliveries are each recorded. Two tests run on a StandInHost in the test itself. The
 * launcher test chains four runs over one directory, pulling ids out of one run's printed payloads
 * to use in the next, and then also reads the points ledger CSV and the finance stats. History
 * requests are throttled per player and kind, which is why the tests sleep or use a player who has
 * not asked before.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.GachaItemPick
import com.braronix.cobblemarket.currency.GachaTier
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.PointMarketService
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.currency.writeGachaTier
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.market.ItemMarketState
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.screen.HistoryScreen
import com.braronix.cobblemarket.screen.MarketEntryScreen
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.locale.Language
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryTest {
    @TempDir lateinit var dir: Path

    /**
     * Cuts each entry down to its type, buyer and seller, so whole histories can be compared as
     * short lists.
     */
    private fun HistoryDataPayload.rows() = entries.map { listOf(it.type, it.buyerName, it.sellerName) }

    @Test
    fun `a player's history lists their shop buy and gacha roll newest first, an admin's lists everyone's, a shop's lists its own`() {
        // The extra config turns on points and the main points shop, both of which the buys and
        // the gacha roll below need.
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true,"pointsMainShopEnabled":true}""").asJsonObject)
        val host = StandInHost(dir)
        host.start()
        Thread.sleep(550) // the request throttle is per player and kind, and outlives a test
        val alice = host.joinClient("alice")
        val dev = host.join("Dev")
        val bob = host.join("bob")
        host.send(dev, SavePointMarketEntryPayload(1, ShopEntry("item", 5, item = ShopItemSpec("minecraft:diamond")), "main"))
        host.send(dev, CreateCustomShopPayload("lucky", "Lucky", "both", "POINTS", "gacha", gachaPrice = 10))
        host.send(dev, BindCustomShopNpcPayload("lucky", host.spawnNpc(dev, "Wheel").uuid.toString()))
        val bag = GachaTier("bag", "Bag", GachaTierKind.ITEM, weight = 1, items = listOf(GachaItemPick(ShopItemSpec("minecraft:diamond"))))
        host.send(dev, SaveGachaTiersPayload("lucky", listOf(writeGachaTier(bag).toString()), emptyList()))
        // Each buy adds 100 points to the player, takes the main shop's only item entry to get its
        // index and entryId, and buys the given count of it.
        val buy = { p: ServerPlayer, count: Int ->
            PointsState.get(host.server).addBalance(p.uuid, 100)
            val (index, entry) = PointMarketService.pageEntries(host.server, 0, "item").single()
            host.send(p, BuyPointMarketEntryPayload(index, count, "item", entry.entryId, "main"))
            Thread.sleep(5)
        }
        buy(bob, 1)
        buy(alice, 2)
        host.send(alice, RollGachaPayload("lucky", false))

        host.command(alice, "market")
        // Clicking target #1 of the market menu opens the HistoryScreen, which asks the server for
        // alice's own history.
        host.clickTarget("#1")!!.let { (x, y) -> host.click(x, y) }
        host.tick()
        assertTrue(host.minecraft.screen is HistoryScreen)
        val own = alice.got<HistoryDataPayload>().single()
        // Alice's own history holds only her rows, newest first: the gacha roll with the shop's
        // name as seller, then her purchase with an empty seller. Bob's buy does not appear.
        assertEquals(listOf(listOf("gacha", "alice", "Lucky"), listOf("purchase", "alice", "")), own.rows())
        // The gacha roll counts the one item it drew, and the purchase counts the 2 alice bought.
        assertEquals(listOf(1, 2), own.entries.map { it.itemCount })
        Language.inject(Language.fromMap(emptyMap())) // the drawn text shows its keys
        val drawn = host.renderFrame().screen.map { it.label }
        // The gacha row's label is drawn before the purchase row's label, which follows the
        // payload's newest-first order.
        assertTrue(drawn.indexOf("cobblemarket.history.type.gacha") in 0 until drawn.indexOf("cobblemarket.history.type.purchase"), "$drawn")
        host.clickTarget("#0")!!.let { (x, y) -> host.click(x, y) }
        // Target #0 on the history screen leads back to the MarketEntryScreen.
        assertTrue(host.minecraft.screen is MarketEntryScreen)

        host.send(bob, RequestHistoryPayload(true))
        // Bob asks for all history without admin.history, so he gets only his own row.
        assertEquals(listOf(listOf("purchase", "bob", "")), bob.got<HistoryDataPayload>().single().rows(), "all needs admin.history")
        host.send(dev, RequestHistoryPayload(true))
        // The admin's full history lists every player's rows newest first, and ends with the one
        // "add" row, which has no buyer.
        assertEquals(listOf("gacha" to "alice", "purchase" to "alice", "purchase" to "bob", "add" to ""),
            dev.got<HistoryDataPayload>().last().entries.map { it.type to it.buyerName })

        host.send(dev, RequestShopHistoryPayload("main", false))
        // The main shop's history lists its buyers, with alice's later buy first.
        assertEquals(listOf("alice", "bob"), dev.got<HistoryDataPayload>().last().entries.map { it.buyerName })
        host.send(dev, RequestShopHistoryPayload("lucky", false, gacha = true))
        // The gacha flag selects the lucky shop's gacha rolls.
        assertEquals(listOf(listOf("gacha", "alice", "Lucky")), dev.got<HistoryDataPayload>().last().rows())
        host.send(dev, RequestShopHistoryPayload("nowhere", false))
        // An unknown shop is still answered, with an empty list.
        assertEquals(emptyList<HistoryEntry>(), dev.got<HistoryDataPayload>().last().entries)
        host.send(bob, RequestShopHistoryPayload("main", false))
        // Bob lacks points.shop, so he gets no reply, and his payload count stays at the one from
        // earlier.
        assertEquals(1, bob.got<HistoryDataPayload>().size, "a shop's history needs points.shop")

        // An offer taken out of a gold shop is cancelled in gold, as it was listed.
        Thread.sleep(550)
        host.send(dev, CreateCustomShopPayload("forge", "Forge", "both", "PRIMARY", "normal"))
        host.send(dev, SavePointMarketEntryPayload(0, ShopEntry("item", 5, item = ShopItemSpec("minecraft:diamond")), "forge"))
        host.send(dev, RemovePointMarketEntryPayload(0, "item", "forge"))
        host.send(dev, RequestHistoryPayload(true))
        // Of the admin's rows, only the cancel rows are kept, and their currency must be the
        // shop's PRIMARY.
        assertEquals(listOf("PRIMARY"), dev.got<HistoryDataPayload>().last().entries.filter { it.type == "cancel" }.map { it.currency })
        host.stop()
    }

    /** The rows of [player]'s history as the launcher printed it: type, species or item, price, buyer and seller, sorted. */
    private fun printedRows(out: String, player: String) = out.lines().last { it.startsWith("<- $player HistoryDataPayload(") }.let { line ->
        Regex("type=(\\w+), category=\\w+, species=([^,]*), price=(\\d+), buyerName=(\\w*), sellerName=(\\w*)").findAll(line)
            .map { it.groupValues.drop(1).joinToString(" ") }.toList().sorted()
    }

    @Test
    fun `through the launcher alice sells bob a Pokemon, diamonds, an RP auction and an RP buy order delivery, and both see them in My history, the ledger and the trade volume`() {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true,"pointsMarketEnabled":true,"tradePairMaxTrades":3,"creditLimitMin":100}""").asJsonObject)
        // Reads the first 36-character id printed after the given entry type. If none is found,
        // the test fails with the whole output.
        fun id(out: String, entry: String) = Regex("$entry\\(id=([0-9a-f-]{36})").find(out)?.groupValues?.get(1) ?: error(out)
        // First run: Dev makes one single-use code with amount 1000, and alice catches two
        // Pokemon, whose uuids are read from the "caught" lines.
        val first = launch(dir, """send CreatePointCodesPayload {"amount":1000,"count":1,"uses":1,"days":0,"boundName":""}""",
            "join alice", "as alice", "catch pikachu", "catch eevee", "quit")
        val code = Regex("codes=\\[([^\\]]+)]").find(first)?.groupValues?.get(1) ?: error(first)
        val (pika, eevee) = listOf("pikachu", "eevee").map { Regex("caught alice cobblemon:$it level 5 ([0-9a-f-]{36})").find(first)!!.groupValues[1] }

        // Second run: bob redeems the code and places a points buy order for 3 diamonds priced 5
        // to 10. Alice lists the pikachu for 100 gold, 2 diamonds at 10, and a points auction of
        // the eevee at 100. Dev's list requests print the ids the next run needs.
        val second = launch(dir, "join alice", "join bob", "as bob", """send RedeemPointCodePayload {"code":"$code"}""", "tick",
            """send CreateItemBuyOrderPayload {"itemId":"minecraft:diamond","totalCount":3,"minPrice":5,"maxPrice":10,"note":"","useHeldItem":false,"currency":"POINTS"}""",
            "as alice", "give diamond 2", """send SellFromStoragePayload {"pokemonUuid":"$pika","price":100}""",
            """send SellItemPayload {"itemId":"minecraft:diamond","itemNbt":{},"count":2,"price":10}""",
            """send CreatePokemonAuctionPayload {"pokemonUuid":"$eevee","startingPrice":100,"minIncrement":100,"durationIndex":0,"currency":"POINTS"}""",
            "as Dev", """send AdminRequestPokemonPayload {"speciesFilter":"","sellerFilter":"","sortMode":"","currency":""}""",
            """send RequestItemMarketPayload {"sortMode":"","query":"","itemIds":[],"tmMoves":[],"enchants":[],"currency":"","categoryId":""}""",
            """send RequestAuctionListPayload {"currency":""}""",
            """send RequestBuyOrderListPayload {"currency":"POINTS"}""", "quit")
        // Third run: bob buys both listings and bids 100 on the auction. Alice delivers 3 diamonds
        // at 8 to the buy order, and the delivery waits for bob to accept it.
        val third = launch(dir, "join alice", "join bob", "as bob", "give gold_ingot 200",
            """send BuyFromMarketPayload {"listingId":"${id(second, "ListingEntry")}","planIndex":-1}""",
            """send BuyItemPayload {"listingId":"${id(second, "ItemEntry")}","count":2,"planIndex":-1}""",
            """send PlaceBidPayload {"auctionId":"${id(second, "AuctionEntry")}","amount":100}""",
            "as alice", "give diamond 3", """send DeliverItemBuyOrderPayload {"orderId":"${id(second, "BuyOrderEntry")}","count":3,"price":8,"variantNbt":{}}""", "quit")
        val delivery = id(third, "BuyOrderPendingEntry")
        val auctions = dir.resolve("world/data/cobblemarket_auctions.dat") // the auction's time runs out, as it would
        NbtIo.readCompressed(auctions).also { root -> root.getCompound("data").let { d -> d.allKeys.forEach { d.getCompound(it).putLong("endsAt", 0) } } }
            .let { NbtIo.writeCompressed(it, auctions) }
        // Last run: the ticks settle the expired auction, bob accepts the delivery, both players
        // ask for their own history, and Dev asks for the finance stats and alice's credit.
        val out = launch(dir, "join alice", "join bob", "tick 20", "as bob",
            """send AcceptPendingDeliverPayload {"orderId":"${id(second, "BuyOrderEntry")}","deliveryId":"$delivery"}""",
            """send RequestHistoryPayload {"all":false}""", "as alice", """send RequestHistoryPayload {"all":false}""",
            "as Dev", "send RequestFinanceStatsPayload {}", """send RequestCreditLookupPayload {"playerName":"alice"}""", "quit")

        // Bob bought all four from alice: the pikachu at 100, the diamonds at 2 × 10 = 20, the
        // eevee auction at 100, and the delivery at 3 × 8 = 24.
        val trades = listOf("cobblemon.species.pikachu.name 100", "minecraft:diamond 20", "cobblemon.species.eevee.name 100", "minecraft:diamond 24")
            .map { "purchase $it bob alice" }
        assertEquals(trades.sorted(), printedRows(out, "bob"), out)
        // Alice also sees one add row for each of her two listings, with an empty buyer. The
        // auction and the buy order add no rows of their own.
        assertEquals((trades + "add cobblemon.species.pikachu.name 100  alice" + "add minecraft:diamond 10  alice").sorted(), printedRows(out, "alice"), out)

        // The en_us ledger CSV records only the points trades, the auction at 100 and the delivery
        // at 24, each as a spend by bob and an income to alice. The second, third and fifth fields
        // are compared.
        val ledger = Files.list(dir.resolve("config/cobblemarket/points")).use { l -> l.toList().single { it.toString().endsWith("_en_us.csv") } }
        assertEquals(listOf("Market spend,bob,100", "Market income,alice,100", "Market spend,bob,24", "Market income,alice,24"),
            Files.readAllLines(ledger).filter { ",Market " in it }.map { it.split(",").let { c -> "${c[1]},${c[2]},${c[4]}" } })
        // The ledger's last line is the delivery, noted as a player trade of 3 diamonds.
        assertTrue(Files.readAllLines(ledger).last().endsWith(",Player trade: minecraft:diamond x3"), ledger.toString())

        // the stats count each trade once; the fourth of the pair in the window counts nothing toward the limit
        assertTrue("<- Dev FinanceStatsPayload(totalVolume=${100 + 20 + 100 + 24}," in out, out)
        // Alice's limit is 0.6 × (100 + 20 + 100) = 132, which is above creditLimitMin of 100. The
        // delivery's 24 is left out because it is the fourth trade of the pair, past
        // tradePairMaxTrades of 3.
        assertTrue("playerName=alice, limit=${((100 + 20 + 100) * 0.6).toLong()}," in out, "above the minimum of 100: $out")
    }

    @Test
    fun `a listing cancelled by its seller or by an admin is a cancel in the seller's history`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val carol = host.join("carol") // not one who asked for their history in another test: requests of a kind are throttled
        host.send(carol, SellFromStoragePayload(host.catchPokemon(carol, "pikachu").uuid, 50))
        host.give(carol, "diamond", 3)
        host.send(carol, SellItemPayload("minecraft:diamond", CompoundTag(), 3, 7))
        // Carol cancels her Pokemon listing herself, and Dev cancels her item listing as admin.
        host.send(carol, CancelFromMarketPayload(MarketState.get(host.server).activeListings.single().id))
        host.send(dev, AdminCancelItemPayload(ItemMarketState.get(host.server).getActiveListings().single().id))
        host.send(carol, RequestHistoryPayload(false))
        // Each listing yields an add row and a cancel row, with the listing price and carol as
        // seller. Sorting both sides makes the comparison ignore order.
        assertEquals(listOf("add/pokemon/50/carol", "add/item/7/carol", "cancel/pokemon/50/carol", "cancel/item/7/carol").sorted(),
            carol.got<HistoryDataPayload>().single().entries.map { "${it.type}/${it.category}/${it.price}/${it.sellerName}" }.sorted())
        // Both item rows, the add and the cancel, carry the full count of 3.
        assertEquals(listOf(3, 3), carol.got<HistoryDataPayload>().single().entries.filter { it.category == "item" }.map { it.itemCount })
        host.stop()
    }
}
