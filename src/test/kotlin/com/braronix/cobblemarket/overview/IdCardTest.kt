/*
 * Checks the ID card background download. The configured PNG is read from the idcard folder and
 * sent with a version string. When a request names the version the client already has, the answer
 * keeps that version and carries no bytes. When the configured file is missing, the answer has an
 * empty version and no bytes, and a warning naming the file is written to the output.
 */
package com.braronix.cobblemarket.overview

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.IdCardBackgroundPayload
import com.braronix.cobblemarket.network.RequestIdCardBackgroundPayload
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IdCardTest {
    @TempDir lateinit var dir: Path

    /** The PNG signature and an IHDR chunk header for a [w] x [h] image: all the server checks. */
    private fun png(w: Int, h: Int): ByteArray = ByteBuffer.allocate(33)
        .put(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 0x1A, 10))
        .putInt(13).put("IHDR".toByteArray()).putInt(w).putInt(h).array()

    @Test
    fun `the configured background is sent once per version and not again to a client that has it`() {
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("idCardBackground", "bg.png") })
        // A 64 x 36 header is enough for the server to accept the image.
        val image = png(64, 36)
        Files.createDirectories(dir.resolve("config/cobblemarket/idcard"))
        Files.write(dir.resolve("config/cobblemarket/idcard/bg.png"), image)
        val host = StandInHost(dir)
        host.start()
        val alice = host.join("alice")

        // An empty known version means the client has nothing yet, so the whole image comes back.
        host.send(alice, RequestIdCardBackgroundPayload(""))
        val first = alice.got<IdCardBackgroundPayload>().single()
        assertTrue(first.version.startsWith("bg.png@"), first.version)
        assertArrayEquals(image, first.bytes)

        // Asking again with the version just received gets the same version and an empty byte
        // array, so the image is not sent twice.
        host.send(alice, RequestIdCardBackgroundPayload(first.version))
        val again = alice.got<IdCardBackgroundPayload>().last()
        assertEquals(first.version, again.version)
        assertEquals(0, again.bytes.size)
        host.stop()
    }

    @Test
    fun `a missing background image sends no image and warns`() {
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("idCardBackground", "gone.png") })
        val out = launch(dir, "send RequestIdCardBackgroundPayload {\"knownVersion\":\"\"}", "quit")
        // With the file missing, both the version and the bytes are empty.
        assertTrue(out.contains("IdCardBackgroundPayload(version=, bytes=<0 bytes>)"), out)
        assertTrue(out.contains("Config image not found") && out.contains("gone.png"), out)
    }
}
