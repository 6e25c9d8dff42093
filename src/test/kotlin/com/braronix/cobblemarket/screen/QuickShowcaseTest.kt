/*
 * Walks one held-key session per button of the quick showcase: the ID card, a caught Pikachu and a
 * held gold ingot are shared in turn. Each share goes through the `press` helper, which holds the
 * key, clicks, lets go and ticks on. A quick command is then added through the dialog and pressed,
 * and the command sent is caught by the listener set on the client packet listener.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.chat.ComponentSerialization
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuickShowcaseTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `its key opens the quick showcase, whose buttons share the party Pokemon, the ID card and the held item, and run a bound quick command`() {
        // The share cooldown is set to 0 so three shares in a row all succeed.
        writeConfig(dir, extra = JsonObject().apply { addProperty("shareCooldownSeconds", 0) })
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val mc = Minecraft.getInstance()
        val key = host.keyMapping("quick_showcase")!!
        val commands = mutableListOf<String>()
        // Records each command the client sends; the check below expects `spawn` without its
        // slash.
        ClientPacketListener.commandListener = java.util.function.BiConsumer { _, c -> commands += c }
        // Holds the key until the buttons have dropped in, presses what shows [shown], then lets go.
        val press = { shown: String ->
            host.key(key, down = true)
            host.tick(6)
            assertTrue(mc.screen is QuickShowcaseScreen, "${mc.screen}")
            val (x, y) = host.clickTarget(shown)!!
            host.click(x, y)
            host.tick(2)
            host.key(key, down = false)
            host.tick(20) // past the one-second share cooldown
        }

        press("id_card_background")
        host.catchPokemon(dev, "pikachu", 12)
        press("cobblemon:pikachu")
        host.give(dev, "gold_ingot", 3)
        press("gold_ingot")
        assertNull(mc.screen)
        // Three successful results, and three chat messages carrying a `/cobblemarket share `
        // link, one per button.
        assertEquals(3, dev.got<MarketResultPayload>().count { it.success })
        val links = dev.messages.map { ComponentSerialization.toJson(it).toString() }.filter { "/cobblemarket share " in it }
        assertEquals(3, links.size, "${dev.messages}")
        assertEquals("cobblemarket.share.success", mc.gui.chat.lines.last().raw())

        host.key(key, down = true)
        host.tick(6)
        host.clickTarget("quick_command_add")!!.let { (x, y) -> host.click(x, y) }
        host.clickTarget("Optional button label")!!.let { (x, y) -> host.click(x, y) }
        host.type("Home")
        host.clickTarget("Command to run")!!.let { (x, y) -> host.click(x, y) }
        host.type("/spawn")
        host.clickTarget("Confirm")!!.let { (x, y) -> host.click(x, y) }
        // The slash typed in `/spawn` is not kept in the saved command.
        assertEquals("spawn", ClientConfig.quickCommands[0]?.command)
        host.clickTarget("Home")!!.let { (x, y) -> host.click(x, y) }
        assertEquals(listOf("spawn"), commands)
        // Letting go after running the command closes the screen, as it does after a share.
        host.key(key, down = false)
        host.tick(6)
        assertNull(mc.screen)
    }
}
