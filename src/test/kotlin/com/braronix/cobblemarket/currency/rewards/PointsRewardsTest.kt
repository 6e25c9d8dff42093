package com.braronix.cobblemarket.currency.rewards

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointsRewardsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `with rewards on, a catch grants the shipped rule's RP once per species, with an action-bar toast`() {
        writeConfig(dir, extra = JsonObject().apply { addProperty("pointsEnabled", true); addProperty("pointsRewardsEnabled", true) })
        val host = StandInHost(dir)
        val server = host.start()
        val player = host.joinClient("Dev")
        val points = PointsState.get(server)

        host.catchPokemon(player, "pikachu")
        host.catchPokemon(player, "pikachu")
        assertEquals(10L, points.getBalance(player.uuid))
        host.catchPokemon(player, "bulbasaur")
        assertEquals(20L, points.getBalance(player.uuid))

        Thread.sleep(1100) // grants within a second are merged into one toast
        host.tick()
        assertTrue(player.messages.single().raw().startsWith("cobblemarket.points.reward_gained"))

        val other = host.join("alice")
        CobbleMarketConfig.pointsRewardsEnabled = false
        host.catchPokemon(other, "pikachu")
        assertEquals(0L, points.getBalance(other.uuid))
        host.stop()
    }
}
