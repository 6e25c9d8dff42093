package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GuiScaleTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `at its own scale a mod screen lays out larger, is drawn scaled into the window and takes clicks where it is drawn`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        host.give(dev, "gold_ingot", 2)
        // The mode is set before the key press, so the screen opened by that key is laid out at
        // scale 2 and not at the game's own scale.
        ClientConfig.guiScaleMode = GuiScaleMode.S2
        host.key(host.keyMapping("quick_showcase")!!, down = true)
        host.tick(6)
        val screen = Minecraft.getInstance().screen!!
        // Worked numbers: 1920 / 2 = 960 and 1080 / 2 = 540, so the layout is larger than the
        // game's 640×360 GUI.
        assertEquals(960 to 540, screen.width to screen.height, "a 1920×1080 window at scale 2, the game's GUI being 640×360")
        val icons = host.renderFrame().screen.filter { it.kind == "item" || it.label.endsWith("id_card_background.png") }
        // Icons laid out across a 960-wide screen must still end at or before x = 640, so the
        // layout is drawn shrunk by 640 / 960 = 2/3.
        assertTrue(icons.all { it.x + it.width <= 640 }, "drawn inside the game's 640-wide GUI: $icons")

        // The click uses the position where the ingot was drawn, not where it sits in the 960-wide
        // layout, so a successful market result shows that clicks are mapped back through the same
        // scaling.
        host.clickTarget("gold_ingot")!!.let { (x, y) -> host.click(x, y) }
        host.tick(2)
        assertTrue(dev.got<MarketResultPayload>().single().success)
        host.stop()
    }

    @Test
    fun `with a client setting that is not a number the client starts and keeps that setting's default`() {
        writeConfig(dir)
        val file = dir.resolve("config/cobblemarket-client.json")
        // Two fields hold strings where numbers belong, while idCardSpin holds a valid boolean
        // that should survive.
        Files.writeString(file, """{"chatPreviewPinSeconds":"abc","guiScaleMode":"x","idCardSpin":false}""")
        val out = launch(dir, "command /market", "screen", "quit")
        assertTrue("screen: MarketEntryScreen" in out, out)
        // Loading saves the settings as read (its last setter does).
        val saved = JsonParser.parseString(Files.readString(file)).asJsonObject
        // The two malformed fields come back as their defaults (5 and the ordinal of
        // GuiScaleMode.DEFAULT), and the valid false is kept.
        assertEquals(listOf(5, GuiScaleMode.DEFAULT.ordinal, false), listOf(saved["chatPreviewPinSeconds"].asInt, saved["guiScaleMode"].asInt, saved["idCardSpin"].asBoolean))
    }
}
