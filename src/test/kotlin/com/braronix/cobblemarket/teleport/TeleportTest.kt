/*
 * Exercises the teleport feature end to end through a host that runs a server in a temporary
 * directory and joins clients, sending network payloads and checking the payloads and chat keys
 * each player gets back. Each test either calls start, or calls writeConfig and then launch for
 * whole-program runs driven by a command script. The AfterEach hook stops the host only when start
 * has set running. Edits from one player are spaced with sendLater because save, add, remove and
 * tab edits share a per-player rate window. Some tests restart the host or run launch on the same
 * directory to check what was written to disk.
 */
package com.braronix.cobblemarket.teleport

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.client.sha256Hex
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.AddTeleportEntryPayload
import com.braronix.cobblemarket.network.AddTeleportTabPayload
import com.braronix.cobblemarket.network.ApplyTeleportPayload
import com.braronix.cobblemarket.network.EditTeleportTabPayload
import com.braronix.cobblemarket.network.RemoveTeleportEntryPayload
import com.braronix.cobblemarket.network.RequestTeleportDataPayload
import com.braronix.cobblemarket.network.RequestTeleportIconsPayload
import com.braronix.cobblemarket.network.ReviewTeleportApplicationPayload
import com.braronix.cobblemarket.network.SaveTeleportEntryPayload
import com.braronix.cobblemarket.network.TeleportApplicationsPayload
import com.braronix.cobblemarket.network.TeleportDataPayload
import com.braronix.cobblemarket.network.TeleportIconPayload
import com.braronix.cobblemarket.network.TeleportSaveResultPayload
import com.braronix.cobblemarket.network.TeleportToApplicationPayload
import com.braronix.cobblemarket.network.UseTeleportPayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.permission.SavePlayerPermissionsPayload
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TeleportTest {
    /**
     * JUnit gives each test a fresh directory, so config, icons and saved teleports never carry
     * over between tests.
     */
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    /**
     * Guards stop: a test that never called start, or already stopped partway through, does not
     * stop the host twice or touch an uninitialised host.
     */
    private var running = false

    /**
     * Writes a config naming Dev before the host starts, then joins Dev as the client player; the
     * tests rely on Dev to grant permissions and edit tabs without a grant of its own.
     */
    private fun start(): ServerPlayer {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        running = true
        return host.joinClient("Dev")
    }

    @AfterEach fun stop() {
        if (running) host.stop()
        running = false
    }

    /**
     * The raw text of each chat line a player received, so assertions can compare translation keys
     * such as cobblemarket.teleport.not_set.
     */
    private val ServerPlayer.said get() = messages.map { it.raw() }

    /** Save, add, remove and tab edits share one 500 ms window per player. */
    private fun sendLater(player: ServerPlayer, payload: net.minecraft.network.protocol.common.custom.CustomPacketPayload) {
        // 510 ms clears the 500 ms window with 10 ms to spare; calls sent straight after one
        // another would be refused.
        Thread.sleep(510)
        host.send(player, payload)
    }

    /**
     * Dev sends the grant, so the permission can be given to a player such as carol who has not
     * joined yet.
     */
    private fun grantTeleport(owner: ServerPlayer, name: String) =
        host.send(owner, SavePlayerPermissionsPayload(playerId(name), name, listOf(MarketPermissions.TELEPORT)))

    /**
     * Every application goes to the dimensions tab at 5, 70, -3 with no icon bytes; only the name,
     * mode, dimension and command vary.
     */
    private fun apply(player: ServerPlayer, name: String, mode: Int, dimension: String = "", command: String = "") =
        host.send(player, ApplyTeleportPayload("dimensions", name, mode, dimension, 5.0, 70.0, -3.0, 0f, 0f, command, ByteArray(0)))

    @Test
    fun `a player reads the default tabs, teleports to an entry, waits out its cooldown and gets icons`() {
        val dev = start()
        val alice = host.join("alice")
        val icons = Files.createDirectories(dir.resolve("config/cobblemarket/teleport_icons"))
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", icons.resolve("town.png").toFile())

        host.send(alice, RequestTeleportDataPayload())
        val data = alice.got<TeleportDataPayload>().single()
        // The built-in dimensions tab lists its three default entries in this order.
        assertEquals(listOf("overworld", "nether", "end"), data.tabs.single { it.id == DIMENSIONS_TAB_ID }.entries.map { it.id })
        // World ids come back in alphabetical order, so the_end comes before the_nether.
        assertEquals(listOf("minecraft:overworld", "minecraft:the_end", "minecraft:the_nether"), data.worldIds)
        host.send(alice, UseTeleportPayload("overworld"))
        assertEquals("cobblemarket.teleport.not_set", alice.said.last(), "a default entry has no place until an admin sets one")

        host.send(dev, AddTeleportEntryPayload(DIMENSIONS_TAB_ID, "Fort", "", TeleportModes.COORDS,
            "minecraft:the_nether", 8.5, 70.0, -4.0, 90f, 0f, "", cooldownSeconds = 60))
        // The save result carries the id of the new entry, which the next steps use to teleport.
        val fort = dev.got<TeleportSaveResultPayload>().single().entryId
        host.send(alice, UseTeleportPayload(fort))
        assertEquals("minecraft:the_nether", alice.dimensionId())
        assertEquals(listOf(8.5, 70.0, -4.0), listOf(alice.x, alice.y, alice.z))
        alice.moveTo("minecraft:overworld", 0.0, 64.0, 0.0, 0f, 0f)
        host.send(alice, UseTeleportPayload(fort))
        // A second use within the 60 s cooldown is refused, and alice stays in the overworld where
        // she was just moved.
        assertTrue(alice.said.last().startsWith("cobblemarket.teleport.cooldown_wait"), alice.said.last())
        assertEquals("minecraft:overworld", alice.dimensionId())

        // A repeated name is answered once, and a file missing from the icons folder still gets a
        // reply, with zero bytes.
        host.send(alice, RequestTeleportIconsPayload(listOf("town.png", "missing.png", "town.png")))
        val got = alice.got<TeleportIconPayload>()
        assertEquals(listOf("town.png", "missing.png"), got.map { it.fileName })
        assertArrayEquals(Files.readAllBytes(icons.resolve("town.png")), got[0].bytes)
        assertEquals(0, got[1].bytes.size)
    }

    @Test
    fun `an admin with the teleport node edits tabs and entries, everyone gets each change, others are refused`() {
        val dev = start()
        val alice = host.join("alice")
        val bob = host.join("bob")
        grantTeleport(dev, "alice")

        // Bob lacks the teleport node, so he gets a failed result and no data broadcast, because
        // nothing changed.
        host.send(bob, AddTeleportTabPayload("Towns"))
        assertFalse(bob.got<TeleportSaveResultPayload>().single().success)
        assertTrue(bob.got<TeleportDataPayload>().isEmpty())

        host.send(alice, AddTeleportTabPayload("Towns"))
        val tab = alice.got<TeleportSaveResultPayload>().last().entryId
        // The malformed id "bad id!" is dropped, while minecraft:the_end is kept as a disabled
        // dimension.
        sendLater(alice, EditTeleportTabPayload(tab, "Cities", false, listOf("minecraft:the_end", "bad id!")))
        sendLater(alice, AddTeleportEntryPayload(tab, "Gate", "", TeleportModes.COORDS, "minecraft:overworld", 1.0, 70.0, 1.0, 0f, 0f, ""))
        val gate = alice.got<TeleportSaveResultPayload>().last().entryId
        // Switching to command mode strips the leading slash. The entry also keeps its dimension,
        // even though this payload sends an empty one.
        sendLater(alice, SaveTeleportEntryPayload(gate, "", TeleportModes.COMMAND, "", 0.0, 0.0, 0.0, 0f, 0f, "/spawn", name = "Gate 2"))
        sendLater(alice, RemoveTeleportEntryPayload(gate))
        assertTrue(alice.got<TeleportSaveResultPayload>().all { it.success })

        // Bob, a bystander, receives one data payload per change: the tab added, the tab edited,
        // the entry added, the entry saved and the entry removed.
        val seen = bob.got<TeleportDataPayload>().map { d -> d.tabs.single { it.id == tab } }
        assertEquals(5, seen.size)
        assertEquals("Towns", seen[0].name)
        assertEquals("Cities" to listOf("minecraft:the_end"), seen[1].name to seen[1].disabledDimensions)
        assertEquals("Gate", seen[2].entries.single().name)
        seen[3].entries.single().let { assertEquals(listOf("Gate 2", "spawn", "minecraft:overworld"), listOf(it.name, it.command, it.dimension)) }
        assertTrue(seen[4].entries.isEmpty())
        // Stopping the host and then launching on the same directory shows that the final tab
        // state was written to disk.
        stop()

        val out = launch(dir, "send RequestTeleportDataPayload {}", "quit")
        assertTrue(out.contains("TeleportTab(id=$tab, name=Cities, entries=[], disabledDimensions=[minecraft:the_end])"), out)
    }

    @Test
    fun `players apply, admins hear of it, one is approved after a visit and one rejected, applicants are told`() {
        val dev = start()
        val alice = host.join("alice")
        var bob = host.join("bob")
        grantTeleport(dev, "carol")

        apply(alice, "Alice Home", TeleportModes.COORDS, "minecraft:the_nether")
        apply(bob, "Bob Farm", TeleportModes.COMMAND, command = "warp farm")
        // Bob's second application waits out the rate window and is then refused, because his
        // first is still pending.
        Thread.sleep(510)
        apply(bob, "Bob Farm 2", TeleportModes.COMMAND, command = "warp farm2")
        assertEquals("cobblemarket.teleport.apply_pending", bob.got<TeleportSaveResultPayload>().last().message.raw())
        // Bob leaves now, so he can only learn the verdict when he next joins.
        host.leave(bob)
        val apps = dev.got<TeleportApplicationsPayload>().last().applications
        assertEquals(listOf("Alice Home", "Bob Farm"), apps.map { it.name })
        // Alice lacks the teleport node, so she never receives the application list.
        assertTrue(alice.got<TeleportApplicationsPayload>().isEmpty())

        val carol = host.join("carol")
        // Carol holds the node, so when she joins she is told that 2 applications are pending.
        assertTrue(carol.said.any { it.startsWith("cobblemarket.teleport.pending_new") && it.contains("2") }, carol.said.toString())

        // Dev visits the place the applicant proposed, which is the coordinates set by the apply
        // helper.
        host.send(dev, TeleportToApplicationPayload(apps[0].id))
        assertEquals(listOf("minecraft:the_nether", 5.0, 70.0, -3.0), listOf(dev.dimensionId(), dev.x, dev.y, dev.z))
        host.send(dev, ReviewTeleportApplicationPayload(apps[0].id, true))
        // Approval turns the application into the last entry of the dimensions tab, owned by
        // alice's uuid.
        val entry = alice.got<TeleportDataPayload>().last().tabs.single { it.id == DIMENSIONS_TAB_ID }.entries.last()
        assertEquals(listOf("Alice Home", playerId("alice").toString()), listOf(entry.name, entry.ownerUuid))
        assertTrue(alice.said.any { it.startsWith("cobblemarket.teleport.apply_approved") })

        // Reviews share the rate window as well, so the second review waits.
        Thread.sleep(510)
        host.send(dev, ReviewTeleportApplicationPayload(apps[1].id, false))
        // Rejecting the last pending application sends every holder of the node an empty list.
        assertTrue(carol.got<TeleportApplicationsPayload>().last().applications.isEmpty())
        bob = host.join("bob")
        // Bob was offline when he was rejected, yet he sees the message after joining, so the
        // verdict is delivered when he joins.
        assertTrue(bob.said.any { it.startsWith("cobblemarket.teleport.apply_rejected") }, bob.said.toString())
    }

    @Test
    fun `with teleports off in the config every request is refused`() {
        // Setting teleportEnabled to false in the config turns off the whole feature.
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("teleportEnabled", false) })
        val out = launch(dir,
            "send RequestTeleportDataPayload {}",
            "send UseTeleportPayload {\"entryId\":\"overworld\"}",
            "send AddTeleportTabPayload {\"name\":\"Towns\"}",
            "send ApplyTeleportPayload {\"tabId\":\"dimensions\",\"name\":\"Home\",\"mode\":2,\"dimension\":\"\",\"x\":0,\"y\":0,\"z\":0,\"yaw\":0,\"pitch\":0,\"command\":\"home\",\"iconBytes\":[]}",
            "quit")
        // No teleport data is sent back, and exactly three refusals appear in chat for the four
        // requests.
        assertFalse(out.contains("<- Dev Teleport"), out)
        assertEquals(3, out.lines().count { it == "chat Dev: Teleports are turned off" }, out)
    }

    @Test
    fun `places the world cannot hold, a dimension the tab disables and the built-in tab are refused`() {
        val dev = start()
        val alice = host.join("alice")
        // Each add waits out the rate window first; x and z stay at 100, and only the tab,
        // dimension and y vary.
        fun add(tab: String, dimension: String, y: Double) =
            sendLater(dev, AddTeleportEntryPayload(tab, "P", "", TeleportModes.COORDS, dimension, 100.0, y, 100.0, 0f, 0f, ""))
        val results = { dev.got<TeleportSaveResultPayload>().last().message.raw() }

        // A dimension the server does not have is refused with its own message.
        add(DIMENSIONS_TAB_ID, "minecraft:moon", 70.0)
        assertEquals("cobblemarket.teleport.dimension_missing", results())
        // Y 256 is refused as a nether destination, while y -64 in the overworld further down is
        // accepted.
        add(DIMENSIONS_TAB_ID, "minecraft:the_nether", 256.0)
        assertEquals("cobblemarket.teleport.invalid_destination", results())
        // Deleting the built-in dimensions tab is refused.
        sendLater(dev, EditTeleportTabPayload(DIMENSIONS_TAB_ID, "", true))
        assertEquals("cobblemarket.teleport.tab_cannot_delete", results())

        sendLater(dev, AddTeleportTabPayload("Towns"))
        val tab = dev.got<TeleportSaveResultPayload>().last().entryId
        add(tab, "minecraft:overworld", -64.0)
        val entry = dev.got<TeleportSaveResultPayload>().last().entryId
        // Disabling the overworld on the tab blocks alice from using its entry while she is in the
        // overworld, and her x stays 0.
        sendLater(dev, EditTeleportTabPayload(tab, "Towns", false, listOf("minecraft:overworld")))
        host.send(alice, UseTeleportPayload(entry))
        assertEquals("cobblemarket.teleport.tab_disabled_here", alice.said.last())
        assertEquals(0.0, alice.x)
    }

    @Test
    fun `cooldowns end with the server, and a deleted tab takes its applications along and tells the applicant`() {
        val dev = start()
        var alice = host.join("alice")
        // The 600 s cooldown far outlasts the test, so the successful use after the restart shows
        // that cooldowns are not kept.
        host.send(dev, AddTeleportEntryPayload(DIMENSIONS_TAB_ID, "Fort", "", TeleportModes.COORDS,
            "minecraft:the_end", 1.0, 60.0, 1.0, 0f, 0f, "", cooldownSeconds = 600))
        val fort = dev.got<TeleportSaveResultPayload>().last().entryId
        sendLater(dev, AddTeleportTabPayload("Towns"))
        val tab = dev.got<TeleportSaveResultPayload>().last().entryId
        host.send(alice, UseTeleportPayload(fort))
        // Alice applies to the new tab straight after using the fort, which has started her
        // cooldown.
        host.send(alice, ApplyTeleportPayload(tab, "Shop", TeleportModes.COMMAND, "", 0.0, 0.0, 0.0, 0f, 0f, "warp shop", ByteArray(0)))

        // Deleting the tab removes its pending application from the admins' list and tells alice.
        sendLater(dev, EditTeleportTabPayload(tab, "", true))
        assertTrue(dev.got<TeleportApplicationsPayload>().last().applications.isEmpty())
        assertTrue(alice.said.last().startsWith("cobblemarket.teleport.apply_tab_deleted"), alice.said.last())

        // Restarting on the same directory keeps the fort entry but not alice's cooldown.
        stop()
        start()
        alice = host.join("alice")
        host.send(alice, UseTeleportPayload(fort))
        assertTrue(alice.said.last().startsWith("cobblemarket.teleport.teleported"), alice.said.last())
    }

    @Test
    fun `from the showcase an admin adds a place with a cropped gallery icon on the teleport screen, then uses it`() {
        // The config is written directly because this test runs launch on the directory instead of
        // starting the host.
        writeConfig(dir, "Dev")
        // One photo in the gallery to pick the icon from.
        val gallery = Files.createDirectories(dir.resolve("config/cobblemarket/gallery"))
        val jpeg = java.io.ByteArrayOutputStream().also { ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val id = java.util.UUID.randomUUID()
        Files.write(gallery.resolve("$id.jpg"), jpeg)
        // The gallery index records the photo's file, sha256 and size, matching the bytes just
        // written.
        Files.writeString(gallery.resolve("gallery.json"), """{"photos":[{"id":"$id","file":"$id.jpg","sha256":"${sha256Hex(jpeg)}","size":${jpeg.size}}]}""")
        // The script stands Dev at 12 70 -5, adds Fort there from the showcase with a cropped
        // gallery photo as its icon, then moves away and clicks the new place.
        val out = launch(dir,
            "tp 12 70 -5",
            "key quick_showcase down", "tick 6", "click teleport.png", "key quick_showcase up", "tick 5",
            "screen",
            "click quick_command_add.png", // the editor's add button
            "click #0", "type Fort",
            "click location.png", // takes the place where Dev stands
            "click photos.png", // the icon button opens the gallery, whose photo goes to the crop
            "click photo_thumb",
            "screen",
            "click #0", // crop
            "click #5", "tick 2", // save; the new icon comes on the next tick
            "tp 0 64 0",
            "click teleport_icon_mask", "tick", // the new place, drawn with its icon
            "where", "quit")
        assertTrue(out.contains("screen: TeleportScreen") && out.contains("screen: TeleportIconCropScreen"), out)
        assertTrue(listOf("grass_block", "netherrack", "end_stone").all { "item \"block.minecraft.$it\"" in out }, out) // the default places' items
        // The saved entry takes its coordinates from where Dev stood and gets a generated icon
        // file name starting with custom_.
        assertTrue(out.contains(Regex("name=Fort, iconFile=custom_[-0-9a-f]+\\.png, mode=1, dimension=minecraft:overworld, x=12.0, y=70.0, z=-5.0")), out)
        // Clicking the place from 0 64 0 brought Dev back to 12 70 -5.
        assertTrue(out.contains("at Dev minecraft:overworld 12.0 70.0 -5.0"), out)
    }
}
