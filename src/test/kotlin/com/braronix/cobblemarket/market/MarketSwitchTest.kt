/*
 * Checks the admin switches that close the whole market or only its item or Pokemon side. The
 * first test runs the launcher by script and reads its printed traffic, where a line starting "<-
 * name" is a payload sent to that player. The second runs a StandInHost in the test itself and
 * sets the flags on CobbleMarketConfig directly. It restores them in finally, because they are set
 * on the config object rather than on the host and would otherwise carry into later tests.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.BuyFromMarketPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MarketSwitchTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the admin closes the market, everyone hears of it, a sale is refused, and a plain player cannot switch it`() {
        writeConfig(dir, "Dev")
        // Dev is the configured admin. Bob's SetMarketEnabledPayload, sent after his sale, is the
        // plain player's attempt to reopen the market.
        val out = launch(dir,
            "join bob",
            "send SetMarketEnabledPayload {\"enabled\":false}",
            "as bob",
            "give diamond",
            "send SellItemPayload {\"itemId\":\"minecraft:diamond\",\"itemNbt\":{},\"count\":1,\"price\":5}",
            "send SetMarketEnabledPayload {\"enabled\":true}",
            "quit")
        // Both the admin and bob receive the closed state, so the change is broadcast to everyone,
        // not only answered to the sender.
        assertTrue(out.contains("<- Dev MarketStatePayload(enabled=false,") && out.contains("<- bob MarketStatePayload(enabled=false,"), out)
        assertTrue(out.lines().any { it.startsWith("<- bob MarketResultPayload(success=false") && "cobblemarket.market.disabled" in it }, out)
        // Only the text after the first closed-state broadcast is searched, so any later
        // enabled=true state would mean bob's switch took effect.
        assertFalse(out.substringAfter("MarketStatePayload(enabled=false").contains("MarketStatePayload(enabled=true"), out)
        // The switch is also written to the config file, pretty-printed with a space after the
        // colon.
        assertTrue(Files.readString(dir.resolve("config/cobblemarket.json")).contains("\"marketEnabled\": false"))
    }

    @Test
    fun `a closed part of the market refuses its own trades only`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        host.joinClient("Dev")
        val alice = host.join("alice")
        val bob = host.join("bob")
        CobbleMarketConfig.itemMarketEnabled = false
        try {
            host.give(alice, "diamond")
            host.send(alice, SellItemPayload("minecraft:diamond", CompoundTag(), 1, 5))
            // With only the item side closed, the diamond sale is refused with the disabled key,
            // while the Pokemon sale below still succeeds.
            assertEquals("cobblemarket.market.disabled", alice.got<MarketResultPayload>().last().message.raw())
            host.send(alice, SellFromStoragePayload(host.catchPokemon(alice, "pikachu").uuid, 5))
            assertTrue(alice.got<MarketResultPayload>().last().success)
            CobbleMarketConfig.pokemonMarketEnabled = false
            host.give(bob, "gold_ingot", 5)
            // The pikachu is the single active listing, and bob holds 5 gold against its price of
            // 5, so the refusal comes from the closed Pokemon side rather than from the price.
            host.send(bob, BuyFromMarketPayload(MarketState.get(host.server).activeListings.single().id, -1))
            assertEquals("cobblemarket.market.disabled", bob.got<MarketResultPayload>().last().message.raw())
        } finally {
            CobbleMarketConfig.itemMarketEnabled = true
            CobbleMarketConfig.pokemonMarketEnabled = true
        }
        host.stop()
    }
}
