/*
 * Checks the ranking export. While points are off nothing is written; once a save turns them on,
 * the ranking and one file per player appear under world/cobblemarket_points after a minute of
 * ticks. Alice gets her 70 RP by redeeming a single-use code that the owner creates.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.CreatePointCodesPayload
import com.braronix.cobblemarket.network.PointCodesCreatedPayload
import com.braronix.cobblemarket.network.PointsConfigPayload
import com.braronix.cobblemarket.network.RedeemPointCodePayload
import com.braronix.cobblemarket.network.RequestPointsConfigPayload
import com.braronix.cobblemarket.payloadFrom
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointsRankingExportTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `with points on, the ranking is written every pointsRankingExportMinutes`() {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsRankingExportMinutes":1}""").asJsonObject)
        val host = StandInHost(dir)
        host.start()
        val owner = host.joinClient("Dev")
        val alice = host.join("alice")
        host.send(owner, CreatePointCodesPayload(amount = 70, count = 1, uses = 1, days = 0, boundName = ""))
        host.send(alice, RedeemPointCodePayload(owner.got<PointCodesCreatedPayload>().single().codes.single()))
        val out = dir.resolve("world/cobblemarket_points")

        // At 20 ticks a second, 1200 ticks make up the one minute set in
        // pointsRankingExportMinutes.
        host.tick(1200)
        assertFalse(Files.exists(out), "points are off")

        host.send(owner, RequestPointsConfigPayload(false))
        host.send(owner, payloadFrom("SavePointsConfigPayload", owner.got<PointsConfigPayload>().single(), "pointsEnabled" to true))
        // Nothing is written 1199 ticks after the save; the next tick writes the files.
        host.tick(1199)
        assertFalse(Files.exists(out))
        host.tick()
        val ranking = JsonParser.parseString(Files.readString(out.resolve("ranking.json"))).asJsonArray
        // Each row gives the name, uuid and RP, and the player file is named by uuid.
        assertEquals("""[{"name":"alice","uuid":"${playerId("alice")}","points":70}]""", ranking.toString())
        assertEquals(listOf("${playerId("alice")}.json"), Files.list(out.resolve("players")).map { it.fileName.toString() }.toList())
        host.stop()
    }
}
