/*
 * Follows one photo from the showcase's camera, through editing and upload, into the gallery.
 * fromShowcase holds the quick_showcase key, clicks a labelled button and releases the key.
 * tickUntil ticks until its condition holds. The checks read the stored JPEG's pixels and its
 * .json sidecar, so the name, the red dot and the sticker must all survive the upload. The gallery
 * copy must match the upload byte for byte.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.drawn
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import net.minecraft.client.Minecraft
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PhotoFlowTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the showcase's camera takes a photo in the viewfinder, it is edited, confirmed and uploaded, and the gallery opens it`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val mc = Minecraft.getInstance()
        val key = host.keyMapping("quick_showcase")!!
        val click = { shown: String -> host.clickTarget(shown)!!.let { (x, y) -> host.click(x, y) } }
        // It ticks up to 200 times, stopping once done holds, and otherwise fails naming the open
        // screen.
        val tickUntil = { done: () -> Boolean ->
            repeat(200) { if (!done()) host.tick() }
            assertTrue(done(), "${mc.screen}")
        }
        val fromShowcase = { button: String ->
            host.key(key, down = true)
            host.tick(6)
            click(button)
            host.key(key, down = false)
        }

        fromShowcase("camera.png")
        tickUntil { mc.screen is PhotoCaptureScreen }
        // Zoomed in, then the window is resized: after the shot the FOV and the HUD are as before.
        val fov = mc.options.fov().get()
        mc.screen!!.mouseScrolled(0.0, 0.0, 0.0, 1.0)
        mc.screen!!.let { it.resize(mc, it.width, it.height) }
        click("Left-click: take photo") // a left click in the viewfinder takes the shot
        tickUntil { mc.screen is PhotoConfirmScreen }
        assertEquals(fov to false, mc.options.fov().get() to mc.options.hideGui)
        // #0 is the field that takes the name "Lake", which later appears in the stored .json.
        click("#0")
        host.type("Lake")
        click("photo_edit.png")
        assertTrue(mc.screen is PhotoEditScreen, "${mc.screen}")
        assertTrue(host.drawn().none { "photo_palette" in it }, "no palette icon ships, so the palette button draws its four colour squares")
        click("dynamic/photo_edit_") // a red dot in the middle of the photo
        assertTrue(host.drawn().any { it.startsWith("Tip: ") }, "a photo tip shows")
        click("stickers.png")
        assertEquals(8, host.drawn().count { "textures/gui/stickers/" in it })
        click("zzz.png") // a sticker stamped near the top-left corner
        // The sticker is stamped a fifth of the way into the photo's width and height. That is why
        // the pixel check reads the row at height / 5.
        host.renderFrame().screen.first { "dynamic/photo_edit_" in it.label }.let { host.click(it.x + it.width / 5.0, it.y + it.height / 5.0) }
        click("Done")
        tickUntil { mc.screen is PhotoConfirmScreen }
        click("Send")
        tickUntil { dev.got<MarketResultPayload>().isNotEmpty() }

        assertEquals("cobblemarket.photo.sent", dev.got<MarketResultPayload>().single().message.raw())
        // Exactly one JPEG must be stored, and its sibling with .json in place of .jpg holds the
        // typed name.
        val stored = Files.list(dir.resolve("config/cobblemarket/photos")).use { s -> s.filter { it.toString().endsWith(".jpg") }.toList() }.single()
        assertTrue(Files.readString(stored.resolveSibling(stored.fileName.toString().replace(".jpg", ".json"))).contains("\"name\":\"Lake\""))
        val picture = ImageIO.read(stored.toFile())
        // Infix calls bind tighter than >, so this reads the centre pixel's red channel, (rgb shr
        // 16) and 0xFF, and wants it above 128.
        assertTrue(picture.getRGB(picture.width / 2, picture.height / 2) shr 16 and 0xFF > 128, "the edit reached the upload")
        // Some pixel on that row must have blue above 180 and red below 110.
        val stamped = (0 until picture.width).any { x -> picture.getRGB(x, picture.height / 5).let { it and 0xFF > 180 && it shr 16 and 0xFF < 110 } }
        assertTrue(stamped, "the sticker reached the upload")
        val kept = Files.list(dir.resolve("config/cobblemarket/gallery")).use { s -> s.filter { it.toString().endsWith(".jpg") }.toList() }.single()
        assertArrayEquals(Files.readAllBytes(stored), Files.readAllBytes(kept))

        // The showcase reopens only after the confirm screen has closed.
        tickUntil { mc.screen == null }
        fromShowcase("photos.png")
        tickUntil { mc.screen is PhotoGalleryScreen }
        click("photo_thumb")
        assertTrue(mc.screen is PhotoConfirmScreen, "${mc.screen}")
        assertTrue(host.renderFrame().screen.any { it.label == "Lake" })
    }
}
