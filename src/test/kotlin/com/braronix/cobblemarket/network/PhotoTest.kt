/*
 * Runs the photo upload path from end to end. A JPEG from alice is stored as an image file with a
 * JSON sidecar, every online player gets a chat link carrying its location, and Dev reads the
 * bytes back by id. A player banned on disk, bytes past the size limit and bytes that are not a
 * JPEG are each refused without storing anything. A final scripted run checks the share
 * announcement there too.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.ComponentSerialization
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PhotoTest {
    @TempDir lateinit var dir: Path

    /**
     * Every upload in this test has its location switched on at 10, 64, -20, and that location
     * must appear in the chat link.
     */
    private fun upload(bytes: ByteArray, name: String = "") = UploadPhotoPayload(bytes, name, true, 10, 64, -20)

    /**
     * Asserts exactly one result payload arrived and that it failed, then returns the raw message
     * key for comparison.
     */
    private fun refusal(payloads: List<MarketResultPayload>) = payloads.single().let { assertTrue(!it.success); it.message.raw() }

    @Test
    fun `a JPEG is stored with its sidecar, everyone gets a link and it is read back, but a banned player, oversize and non-JPEG bytes are refused`() {
        // The cooldown is cut to one second so that several players can upload in the same test.
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("shareCooldownSeconds", 1) })
        // mallory is banned before the server starts.
        Files.createDirectories(dir.resolve("world/data"))
        // The ban file follows the layout the server reads: a "data" compound keyed by player id,
        // each entry holding a name and a reason.
        NbtIo.writeCompressed(CompoundTag().apply {
            put("data", CompoundTag().apply {
                put(playerId("mallory").toString(), CompoundTag().apply { putString("name", "mallory"); putString("reason", "spam") })
            })
        }, dir.resolve("world/data/cobblemarket_bans.dat"))
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val alice = host.join("alice")
        val jpeg = Files.readAllBytes(host.writeJpeg("shot.jpg", 80, 60))

        // The name has a leading space, a formatting code and a newline. The sidecar and the photo
        // data further down show them stored as "aLake", with the space, section sign and newline
        // gone.
        host.send(alice, upload(jpeg, " §aLake\n"))
        assertTrue(alice.got<MarketResultPayload>().single().success)
        // Sorting puts the .jpg before the .json of the same photo, so the first file name gives
        // the photo id.
        val files = Files.list(dir.resolve("config/cobblemarket/photos")).use { s -> s.map { it.fileName.toString() }.sorted().toList() }
        assertEquals(2, files.size, files.toString())
        // Stored names have the form photoId_uploaderUuid.ext, so the id is everything before the
        // first underscore.
        val photoId = files[0].substringBefore('_')
        assertEquals(listOf("${photoId}_${alice.uuid}.jpg", "${photoId}_${alice.uuid}.json"), files)
        val sidecar = Files.readString(dir.resolve("config/cobblemarket/photos/${photoId}_${alice.uuid}.json"))
        // The sidecar must hold the cleaned name and the x coordinate from the upload.
        assertTrue(sidecar.contains("\"name\":\"aLake\"") && sidecar.contains("\"x\":10"), sidecar)
        for (p in listOf(dev, alice)) {
            val link = ComponentSerialization.toJson(p.messages.last()).toString()
            // Dev and alice must both have received the link, and it must end with the
            // coordinates, so anyone clicking it can reach the spot.
            assertTrue(link.contains("/cobblemarket photo $photoId 10 64 -20"), link)
        }

        host.send(dev, RequestPhotoPayload(photoId))
        val data = dev.got<PhotoDataPayload>().single()
        // The stored bytes come back byte for byte identical to the upload.
        assertArrayEquals(jpeg, data.bytes)
        assertEquals("aLake", data.name)

        val mallory = host.join("mallory")
        host.send(mallory, upload(jpeg))
        // The ban is checked before the photo, so mallory gets the ban message even though the
        // JPEG is valid.
        assertTrue(refusal(mallory.got()).startsWith("cobblemarket.ban.title"))
        val bob = host.join("bob")
        // copyOf pads the JPEG with zeros to one byte past the limit, so only the size differs
        // from a valid upload.
        host.send(bob, upload(jpeg.copyOf(PhotoNetwork.MAX_PHOTO_BYTES + 1)))
        assertEquals("cobblemarket.photo.invalid", refusal(bob.got()))
        val carol = host.join("carol")
        host.send(carol, upload("not a picture at all, only some text".toByteArray()))
        assertEquals("cobblemarket.photo.invalid", refusal(carol.got()))
        // Still only the two files from alice's photo: no refused upload left a file behind.
        assertEquals(2L, Files.list(dir.resolve("config/cobblemarket/photos")).use { it.count() })
        host.stop()

        // The host is stopped first, so the scripted run can use the same directory.
        val out = launch(dir, "jpeg pic.jpg", "send UploadPhotoPayload {\"bytes\":\"pic.jpg\",\"name\":\"Again\"}", "quit")
        assertTrue(out.contains("chat Dev: [Share] Dev shared a photo [Again]"), out)
    }
}
