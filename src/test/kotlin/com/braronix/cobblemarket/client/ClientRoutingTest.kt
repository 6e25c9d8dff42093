/*
 * Checks how the client routes server messages. A market notice and a celebration appear as HUD
 * models. A failed market result lands in chat with its sound. On join, the switches reach the
 * client cache and a pending balance is announced. A celebration moves to the screen layer while a
 * screen is open.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.network.MarketNoticePayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PokemonCelebrationPayload
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClientRoutingTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a market notice reaches the HUD, a Pokemon celebration plays, and a market result goes to chat`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val mc = Minecraft.getInstance()

        // Both are sent before one tick, so both models must be on the HUD in the same frame.
        sendToPlayer(dev, MarketNoticePayload(isPokemon = true, speciesId = "cobblemon:pikachu"))
        sendToPlayer(dev, PokemonCelebrationPayload("cobblemon:bulbasaur", emptyList(), shiny = false, source = "MARKET"))
        host.tick()
        val models = host.renderFrame().hud.filter { it.kind == "model" }.map { it.label }
        assertTrue(models.containsAll(listOf("cobblemon:pikachu", "cobblemon:bulbasaur")), "$models")

        // A failed result goes to the last chat line and plays the failure sound.
        sendToPlayer(dev, MarketResultPayload(false, Component.literal("Not enough gold")))
        assertEquals("Not enough gold", mc.gui.chat.lines.last().raw())
        assertEquals("cobblemarket:result_fail", mc.soundManager.played.last().toString())
    }

    @Test
    fun `a joining player gets the market switches and is told what waits to be claimed, and a celebration is drawn above an open screen`() {
        // With teleport off in the config, the join must carry that switch to the client.
        writeConfig(dir, extra = JsonObject().apply { addProperty("teleportEnabled", false) })
        val host = StandInHost(dir)
        host.start()
        // Money is waiting before the player joins, so the join itself must announce it.
        MarketState.get(host.server).addPendingBalance(playerId("Dev"), 50)
        val dev = host.joinClient("Dev")
        val mc = Minecraft.getInstance()
        assertFalse(MarketStateCache.teleportEnabled)
        assertEquals("cobblemarket.market.pending_balance", mc.gui.chat.lines.last().raw())
        // Holding the showcase key for 6 ticks opens its screen: the camera icon shows, and the
        // teleport icon is hidden because teleport is off.
        host.key(host.keyMapping("quick_showcase")!!, down = true)
        host.tick(6)
        val drawn = host.renderFrame().screen.map { it.label }
        assertTrue("cobblemarket:textures/gui/icon/camera.png" in drawn && "cobblemarket:textures/gui/icon/teleport.png" !in drawn, "$drawn")

        sendToPlayer(dev, PokemonCelebrationPayload("cobblemon:bulbasaur", emptyList(), shiny = false, source = "MARKET"))
        host.tick()
        val frame = host.renderFrame()
        // With a screen open, the celebration is drawn on the screen layer and not on the HUD.
        assertTrue(frame.screen.any { it.kind == "model" && it.label == "cobblemon:bulbasaur" } && frame.hud.none { it.kind == "model" })
        host.stop()
    }
}
