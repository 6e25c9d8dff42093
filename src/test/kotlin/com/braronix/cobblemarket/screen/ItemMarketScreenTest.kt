package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.network.marketStatePayload
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ItemMarketScreenTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `from the entry Dev sells his held stack, buys 1 of bob's 2 and claims his cancelled listing from the returns`() {
        writeConfig(dir)
        val out = launch(dir, "give emerald 2", "join bob", "as bob", "give diamond 2",
            """send SellItemPayload {"itemId":"minecraft:diamond","itemNbt":{},"count":2,"price":3}""", "as Dev", "give gold_ingot 10",
            "command /market", "click Item market", "tick", "click Price each", "type 4", "click Sell held", "tick",
            "click Buy", "screen", "click Confirm", "tick", "screen",
            "click Cancel", "tick", "click Returns", "tick", "click Claim all", "tick", "screen", "quit")
        assertTrue("<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.market.listed', args=[translation{key='item.minecraft.emerald'" in out, out)
        val dialog = out.substringAfter("click Buy").substringAfter("screen: ").substringBefore("screen: ")
        assertTrue("text \"Total: 3 " in dialog.substringAfter("text \"Buy\""), dialog)
        assertTrue("<- bob MarketNoticePayload(" in out && "count=1, fromAuction=false)" in out, out)
        val bought = out.substringAfter("cobblemarket.market.bought").substringAfter("screen: ")
        assertTrue("text \"item.minecraft.diamond x1\"" in bought && "text \"bob\"" in bought, bought)
        val returns = out.substringAfterLast("screen: ")
        assertTrue("text \"1 returns claimed.\"" in returns && "\"Returns (0)\"" in returns, returns)
    }

    @Test
    fun `the search, the category and the own tab narrow the list, the balance owed is collected, and the entry follows the switch`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val bob = host.join("bob")
        for (item in listOf("diamond", "emerald")) {
            host.give(bob, item, 1)
            host.send(bob, SellItemPayload("minecraft:$item", CompoundTag(), 1, 5, slot = bob.inventory.items.indexOfFirst { !it.isEmpty }))
        }
        host.give(dev, "iron_ingot", 3)
        host.send(dev, SellItemPayload("minecraft:iron_ingot", CompoundTag(), 3, 2))
        MarketState.get(host.server).addPendingBalance(dev.uuid, 7)
        val click = { label: String -> host.clickTarget(label)!!.let { (x, y) -> host.click(x, y) }; host.tick() }
        val rows = { host.renderFrame().screen.filter { it.kind == "item" }.map { it.label.substringAfterLast('.') }.sorted() }
        val gold = { dev.inventory.items.filter { BuiltInRegistries.ITEM.getKey(it.item).path == "gold_ingot" }.sumOf { it.count } }

        host.minecraft.setScreen(ItemMarketScreen())
        host.tick()
        assertEquals(listOf("diamond", "emerald", "iron_ingot"), rows())
        click("My listings")
        assertEquals(listOf("iron_ingot"), rows())
        assertTrue(host.clickTarget("Buy") == null && host.clickTarget("Cancel") != null)
        click("Listings")
        click("Search items")
        host.type("diam")
        host.tick()
        assertEquals(listOf("diamond"), rows())
        click("All categor")
        click("itemGroup.ingredients")
        assertEquals(listOf("diamond"), rows())

        assertEquals(0, gold())
        click("Collect")
        assertEquals(7, gold())
        assertTrue(host.widgets().none { host.labelOf(it).startsWith("Collect") })

        CobbleMarketConfig.itemMarketEnabled = false
        sendToPlayer(dev, marketStatePayload())
        host.minecraft.setScreen(MarketEntryScreen())
        assertFalse(host.widgets().any { host.labelOf(it) == "Item market" })
        host.stop()
    }
}
