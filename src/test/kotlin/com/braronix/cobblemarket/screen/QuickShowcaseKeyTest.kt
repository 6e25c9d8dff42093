/*
 * Checks the quick showcase key in its two modes. While the key is held, letting go shares the
 * button under the pointer and closes the screen. In press-once mode, set live or read from the
 * client's config file, one press opens the screen and the next closes it. The second test runs
 * three launches on one directory to show that a quick command saved in the dialog lasts across
 * restarts.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuickShowcaseKeyTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `held, letting go shares the hovered button - pressed once, a second press closes - with an empty party the Pokemon button refuses`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val mc = Minecraft.getInstance()
        val key = host.keyMapping("quick_showcase")!!
        host.give(dev, "gold_ingot", 2)

        host.key(key, down = true)
        host.tick(6)
        host.clickTarget("gold_ingot")!!.let { (x, y) -> host.movePointer(x, y) }
        // A frame is drawn so the screen sees the pointer over the gold ingot before the key is
        // released.
        host.renderFrame()
        host.key(key, down = false)
        host.tick(6)
        assertTrue(dev.got<MarketResultPayload>().single().success)
        assertNull(mc.screen)

        // From here one press opens the screen, and it stays open until the next press.
        ClientConfig.quickShowcasePressOnce = true
        host.key(key)
        host.tick(6)
        assertTrue(mc.screen is QuickShowcaseScreen)
        host.key(key)
        host.tick(6)
        assertNull(mc.screen)

        ClientConfig.quickShowcasePressOnce = false
        host.key(key, down = true)
        host.tick(6)
        // The Pokémon button #0 is pressed with the key still held and an empty party, so the
        // client refuses on its own: a chat line, the fail sound, and no second result from the
        // server.
        host.clickTarget("#0")!!.let { (x, y) -> host.click(x, y) }
        host.tick(6)
        assertEquals("cobblemarket.share.no_pokemon", mc.gui.chat.lines.last().raw())
        assertEquals("cobblemarket:result_fail", mc.soundManager.played.last().toString())
        assertEquals(1, dev.got<MarketResultPayload>().size)
        assertNull(mc.screen)
    }

    @Test
    fun `press-once mode set in the client's file and a command bound in the dialog are kept across starts`() {
        writeConfig(dir)
        Files.writeString(dir.resolve("config/cobblemarket-client.json"), """{"quickShowcasePressOnce": true}""")
        launch(dir, "key quick_showcase", "tick 6", "click quick_command_add", "click Optional button label", "type Home",
            "click Command to run", "type /spawn", "click Confirm", "quit")
        // A run that only quits, between saving the command and using it.
        launch(dir, "quit")
        val out = launch(dir, "key quick_showcase", "tick 6", "screen", "click Home", "quit")
        assertTrue(out.contains("screen: QuickShowcaseScreen"), "still open after the key is let go: $out")
        assertTrue(out.contains("-> Dev /spawn"), out)
    }
}
