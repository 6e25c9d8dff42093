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
import com.braronix.cobblemarket.screen.HistoryScreen
import com.braronix.cobblemarket.screen.MarketEntryScreen
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Path
import net.minecraft.locale.Language
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryTest {
    @TempDir lateinit var dir: Path

    private fun HistoryDataPayload.rows() = entries.map { listOf(it.type, it.buyerName, it.sellerName) }

    @Test
    fun `a player's history lists their shop buy and gacha roll newest first, an admin's lists everyone's, a shop's lists its own`() {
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
        host.clickTarget("#1")!!.let { (x, y) -> host.click(x, y) }
        host.tick()
        assertTrue(host.minecraft.screen is HistoryScreen)
        val own = alice.got<HistoryDataPayload>().single()
        assertEquals(listOf(listOf("gacha", "alice", "Lucky"), listOf("purchase", "alice", "")), own.rows())
        assertEquals(listOf(1, 2), own.entries.map { it.itemCount })
        Language.inject(Language.fromMap(emptyMap())) // the drawn text shows its keys
        val drawn = host.renderFrame().screen.map { it.label }
        assertTrue(drawn.indexOf("cobblemarket.history.type.gacha") in 0 until drawn.indexOf("cobblemarket.history.type.purchase"), "$drawn")
        host.clickTarget("#0")!!.let { (x, y) -> host.click(x, y) }
        assertTrue(host.minecraft.screen is MarketEntryScreen)

        host.send(bob, RequestHistoryPayload(true))
        assertEquals(listOf(listOf("purchase", "bob", "")), bob.got<HistoryDataPayload>().single().rows(), "all needs admin.history")
        host.send(dev, RequestHistoryPayload(true))
        assertEquals(listOf("gacha" to "alice", "purchase" to "alice", "purchase" to "bob", "add" to ""),
            dev.got<HistoryDataPayload>().last().entries.map { it.type to it.buyerName })

        host.send(dev, RequestShopHistoryPayload("main", false))
        assertEquals(listOf("alice", "bob"), dev.got<HistoryDataPayload>().last().entries.map { it.buyerName })
        host.send(dev, RequestShopHistoryPayload("lucky", false, gacha = true))
        assertEquals(listOf(listOf("gacha", "alice", "Lucky")), dev.got<HistoryDataPayload>().last().rows())
        host.send(dev, RequestShopHistoryPayload("nowhere", false))
        assertEquals(emptyList<HistoryEntry>(), dev.got<HistoryDataPayload>().last().entries)
        host.send(bob, RequestShopHistoryPayload("main", false))
        assertEquals(1, bob.got<HistoryDataPayload>().size, "a shop's history needs points.shop")
        host.stop()
    }
}
