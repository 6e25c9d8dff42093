/*
 * Checks that the owner, and no plain player, can read and save the points config, that a save is
 * cleaned and broadcast, and that it lasts across a restart. Each save is built by payloadFrom
 * from the config just read, changing only the named fields. The second test shows that naming
 * images that do not load fails the save result, while the names are still stored.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PointsConfigPayload
import com.braronix.cobblemarket.network.PointsShopInfoPayload
import com.braronix.cobblemarket.network.PointsStatusPayload
import com.braronix.cobblemarket.network.PointsTierConfig
import com.braronix.cobblemarket.network.RequestPointsConfigPayload
import com.braronix.cobblemarket.payloadFrom
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointsConfigTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the owner reads and saves the points config, everyone hears the new status and shop, and it outlives a restart`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val owner = host.joinClient("Dev")
        val alice = host.join("alice")

        // A plain player gets no config payload, and its save below changes nothing.
        host.send(alice, RequestPointsConfigPayload(false))
        assertTrue(alice.got<PointsConfigPayload>().isEmpty())
        host.send(owner, RequestPointsConfigPayload(false))
        val before = owner.got<PointsConfigPayload>().single()
        assertFalse(before.pointsEnabled)

        host.send(alice, payloadFrom("SavePointsConfigPayload", before, "pointsEnabled" to true))
        assertFalse(CobbleMarketConfig.pointsEnabled)

        // Of the three tiers only " Small " is kept, trimmed to "Small"; the tier with a blank
        // name and the tier priced 0 are dropped.
        host.send(owner, payloadFrom("SavePointsConfigPayload", before,
            "pointsEnabled" to true, "shopEnabled" to true, "mainShopEnabled" to false, "orderTimeoutMinutes" to 30,
            "tiers" to listOf(PointsTierConfig(" Small ", 600, 60, "", ""), PointsTierConfig("", 100, 10, "", ""),
                PointsTierConfig("Free", 0, 10, "", ""))))
        assertTrue(owner.got<MarketResultPayload>().last().success)
        // Both the owner and alice receive the new status, with points on and market and main shop
        // off, and the cleaned tier list.
        for (p in listOf(owner, alice)) {
            assertEquals(PointsStatusPayload(true, false, false), p.got<PointsStatusPayload>().last())
            assertEquals(listOf("Small"), p.got<PointsShopInfoPayload>().single().tiers.map { it.name })
        }
        host.stop()

        // A new run through launch reads the saved config: Dev is sent the status on joining and
        // the stored values when it asks.
        val out = launch(dir, "send RequestPointsConfigPayload {\"dummy\":false}", "quit")
        assertTrue(out.contains("<- Dev PointsStatusPayload(enabled=true, marketEnabled=false, mainShopEnabled=false)"), out)
        assertTrue(out.contains("PointsConfigPayload(pointsEnabled=true, shopEnabled=true, payQrImage=, defaultIcon=, " +
            "orderTimeoutMinutes=30, tiers=[PointsTierConfig(name=Small, priceCents=600, points=60, qr=, icon=)]"), out)
    }

    @Test
    fun `a named image that does not load is reported to the owner after the save`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val owner = host.joinClient("Dev")
        host.send(owner, RequestPointsConfigPayload(false))
        // Neither pay.png nor coupon.png exists in this directory, so the result fails and names
        // both, yet the QR image name is stored.
        host.send(owner, payloadFrom("SavePointsConfigPayload", owner.got<PointsConfigPayload>().single(),
            "payQrImage" to "pay.png", "tiers" to listOf(PointsTierConfig("Small", 600, 60, "", "coupon.png"))))
        val result = owner.got<MarketResultPayload>().last()
        assertFalse(result.success)
        assertTrue(result.message.raw().contains("pay.png") && result.message.raw().contains("coupon.png"), result.message.raw())
        assertEquals("pay.png", CobbleMarketConfig.pointsShopPayQrImage)
    }
}
