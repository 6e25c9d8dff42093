/*
 * Covers the round trip of the server config through network payloads. The owner requests the
 * config and gets one data payload. A save from a non-owner is ignored. The owner's save is
 * normalised, answered with the refreshed data, broadcast to every player as a new market state
 * and written to config/cobblemarket.json. A second launch in the same directory then shows the
 * saved value read back from disk.
 */
package com.braronix.cobblemarket.config

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.MarketStatePayload
import com.braronix.cobblemarket.network.RequestServerConfigPayload
import com.braronix.cobblemarket.network.ServerConfigDataPayload
import com.braronix.cobblemarket.payloadFrom
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServerConfigTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the owner reads and saves the server config, everyone gets the new market state, and it outlives a restart`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val owner = host.joinClient("Dev")
        val alice = host.join("alice")

        host.send(owner, RequestServerConfigPayload())
        // single() also proves that the request is answered with exactly one payload.
        val before = owner.got<ServerConfigDataPayload>().single()
        assertEquals(5.0, before.pokemonFee)
        assertEquals("720,1440,2880,4320", before.auctionDurations)

        // payloadFrom builds a save payload by copying the fields of the current data and
        // overriding the named ones. Alice is not the owner, so she gets no reply and the live fee
        // stays 5.0.
        host.send(alice, payloadFrom("SaveServerConfigPayload", before, "pokemonFee" to 1.0))
        assertTrue(alice.got<ServerConfigDataPayload>().isEmpty())
        assertEquals(5.0, CobbleMarketConfig.pokemonListingFeePercent)

        // The values are chosen to exercise normalisation: "60, 120" has a space, and the seen
        // threshold (10) is below the dex threshold (30).
        host.send(owner, payloadFrom("SaveServerConfigPayload", before,
            "pokemonFee" to 7.5, "auctionDurations" to "60, 120", "itemMarketEnabled" to false,
            "purpleCardApplyDex" to 30, "purpleCardApplySeen" to 10, "blackCardApplyCredit" to 500))
        // One tick runs before reading the results, so the answer and the market state broadcast
        // have been sent.
        host.tick()
        val after = owner.got<ServerConfigDataPayload>().last()
        assertEquals(7.5, after.pokemonFee)
        // The space in "60, 120" is dropped on save.
        assertEquals("60,120", after.auctionDurations)
        // The seen threshold of 10 is raised to the dex threshold of 30.
        assertEquals(30L, after.purpleCardApplySeen, "seen is never below dex")
        assertEquals(500L, after.blackCardApplyCredit)
        // Alice is not the owner but still gets the new market state, so the change is broadcast
        // to every player.
        assertFalse(alice.got<MarketStatePayload>().last().itemMarketEnabled)
        assertFalse(owner.got<MarketStatePayload>().last().itemMarketEnabled)
        assertTrue(Files.readString(dir.resolve("config/cobblemarket.json")).contains("7.5"))
        host.stop()

        // After host.stop(), a fresh launch over the same directory reads
        // config/cobblemarket.json, so the 7.5 in its answer comes from disk.
        val out = launch(dir, "send RequestServerConfigPayload {}", "quit")
        assertTrue(out.contains("ServerConfigDataPayload(pokemonFee=7.5"), out)
    }
}
