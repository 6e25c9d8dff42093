/*
 * Checks the chat previews of shared content from the viewing client's side. In-process, a shared
 * item previews on hover and pins and unpins on click, and a shared ID card previews with the worn
 * gear, level and player model. In a separate launcher process, a shared photo's bar takes a tip
 * that reaches the sender.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.SharePayload
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.client.gui.GuiGraphics
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChatPreviewTest {
    @TempDir lateinit var dir: Path

    private lateinit var host: StandInHost

    /** Rests the pointer on a chat link past the hover delay, lets the server answer, and returns what is drawn then. */
    private fun hover(text: String): List<GuiGraphics.Drawn> {
        // The hover is repeated after the sleep and after a tick: the first starts the hover
        // delay, and the tick lets the server's preview answer arrive before the frame is taken.
        val (x, y) = host.clickTarget(text)!!
        host.hover(x, y)
        Thread.sleep(150)
        host.hover(x, y)
        host.tick()
        host.hover(x, y)
        return host.renderFrame().screen
    }

    private fun click(text: String) = host.clickTarget(text)!!.let { (x, y) -> host.click(x, y) }

    @Test
    fun `hovering a shared item in chat previews it and a click pins it, and a shared ID card shows the gear worn, drawn without a name tag`() {
        // A cooldown of 0 lets this test's two shares through back to back.
        writeConfig(dir, extra = com.google.gson.JsonObject().apply { addProperty("shareCooldownSeconds", 0) })
        host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val alice = host.join("alice")
        host.give(dev, "diamond", 3)
        host.send(dev, SharePayload("item", "0"))
        host.openChat()
        host.tick()
        val item = hover("item.minecraft.diamond")
        assertTrue(item.any { it.kind == "item" && it.label == "item.minecraft.diamond" } && item.any { it.label == "Click to pin for 5 s" }, "$item")
        // The first click pins the preview, and the second click on the same link unpins it.
        click("item.minecraft.diamond")
        assertTrue(host.renderFrame().screen.any { it.label == "Pinned for 5 s, click to unpin" })
        click("item.minecraft.diamond")
        assertTrue(host.renderFrame().screen.any { it.label == "Click to pin for 5 s" }, "a second click unpins it")

        host.wear(alice, "chest", "diamond_chestplate")
        alice.experienceLevel = 7
        host.send(alice, SharePayload("idcard", ""))
        host.tick()
        Thread.sleep(500) // the server answers one preview request each 500 ms
        val card = hover("ID Card")
        // Only item draws are compared, with the gold ingots removed, so the gear list must be
        // exactly the chestplate.
        val items = card.filter { it.kind == "item" }.map { it.label }
        // The gear worn, beside the gold ingots that stand as the unit of its amounts.
        assertEquals(listOf("item.minecraft.diamond_chestplate"), items - setOf("item.minecraft.gold_ingot"))
        assertTrue(card.any { it.kind == "text" && it.label == "7" }, "the level on the experience bar")
        // The wearer's model is drawn with no name tag.
        assertTrue(card.any { it.kind == "model" && it.label == "alice" } && card.none { it.kind == "nametag" }, "$card")
        host.stop()
    }

    @Test
    fun `a shared photo hovered in chat is tipped from the bar below it`() {
        writeConfig(dir)
        // Each line is a launcher command run in order; the output is searched for the drawn
        // photo, the tip button, the chat line and the server's success result.
        val out = launch(dir, "join alice", "jpeg a.jpg", "as alice", """send UploadPhotoPayload {"bytes":"a.jpg","name":"Lake"}""",
            "as Dev", "give gold_ingot 8", "chat", "tick", "hover Lake", "wait 150", "hover Lake", "tick 2", "screen",
            "click Lake", "click Amount", "type 5", "click Tip", "tick 2", "quit")
        assertTrue(out.contains("image cobblemarket:dynamic/photo_chat_0") && out.contains("text \"Tip\""), out)
        assertTrue(out.contains("chat alice: [Tip] Dev tipped [Lake] with 5"), out)
        assertTrue(out.contains("<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.tip.sent'"), out)
    }
}
