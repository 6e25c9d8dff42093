/*
 * Checks the two ways the market entry screen opens and what its ID card button does. The /market
 * command opens the entry, whose card button shows the player's own card and offers a share. A
 * quick-command slot bound to market opens the same entry.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.QuickCommandBind
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MarketEntryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `market opens the entry, whose ID card button shows the player's own card with the gold ingot as the unit and shares it`() {
        writeConfig(dir)
        // Each "#n" click presses the widget numbered n in the dump. #0 on the entry opens the
        // card, and #1 on the card shares it.
        val out = launch(dir, "give gold_ingot 7", "command /market", "screen", "click #0", "tick 6", "screen", "click #1", "tick", "screen", "quit")
        // The entry dump is the first one after the open and permission packets reach Dev.
        val entry = out.substringAfter("<- Dev OpenMarketPayload(dummy=0)\n<- Dev PermissionSnapshotPayload(").substringAfter("screen: ")
        assertTrue(entry.startsWith("MarketEntryScreen\n  #0 NineSliceButton") && "#2 NineSliceButton" in entry, out)
        val tips = JsonParser.parseString(javaClass.getResource("/assets/cobblemarket/tips/oak_tips/en_us.json")!!.readText()).asJsonArray
        assertTrue(tips.any { "text \"${it.asString}\"" in entry.substringBefore("screen: ") }, out) // Professor Oak's tip, whole
        val card = entry.substringAfter("screen: ")
        assertTrue(card.startsWith("IdCardScreen") && "text \"Dev\"" in card && "model \"Dev\"" in card, out)
        // The client asks for its balance as it joins and as the entry opens; the answer sets the unit the card draws.
        assertEquals(listOf("0", "7"), Regex("BalanceDataPayload\\(balance=(\\d+), points=0, currencyName=minecraft:gold_ingot\\)").findAll(out).map { it.groupValues[1] }.toList(), out)
        // The card draws the unit as the gold ingot item and does not show the ₽ text.
        assertTrue("item \"item.minecraft.gold_ingot\"" in card && "text \"₽\"" !in card, card)
        assertTrue(out.contains("<- Dev IdCardDataPayload(row=PlayerOverviewRow(uuid=") && out.contains("link Dev: /cobblemarket share "), out)
        // The share press returns a success, and the final dump shows that no screen is open.
        assertTrue(out.contains("<- Dev MarketResultPayload(success=true") && out.trimEnd().endsWith("screen: none"), out)
    }

    @Test
    fun `a quick-command slot bound to market opens the entry`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        host.joinClient("Dev")
        // Slot 0 gets the label Shop and the command market.
        ClientConfig.setQuickCommand(0, QuickCommandBind("Shop", "market"))
        val key = host.keyMapping("quick_showcase")!!
        host.key(key, down = true)
        host.tick(6)
        // The Shop target is clicked while the quick_showcase key is still held, six ticks after
        // the press. The key is released only after the click.
        host.clickTarget("Shop")!!.let { (x, y) -> host.click(x, y) }
        host.tick()
        host.key(key, down = false)
        assertTrue(host.minecraft.screen is MarketEntryScreen, "${host.minecraft.screen}")
        host.stop()
    }
}
