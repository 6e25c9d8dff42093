/*
 * Checks photo tips in gold and in points. A tip moves the amount from the tipper to whoever the
 * photo pays, is written to the transaction history, and adds to a per-picture total looked up by
 * the SHA-256 of the image bytes. Alice uploads a signed picture and bob reposts the same bytes,
 * so a tip on bob's repost still goes to alice. Carol's unsigned picture pays carol. A second tip
 * larger than what is left is refused and leaves the balance as it was.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.event.TransactionHistory
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PhotoTipTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `tips in gold and in points move from the tipper to the photographer or the signer, are recorded and totalled, and a tip past the balance is refused`() {
        writeConfig(dir, "Dev", extra = JsonObject().apply {
            // Points and the points market are switched on so that tips in the POINTS currency are
            // accepted. The cooldown is one second because tips count against it.
            addProperty("shareCooldownSeconds", 1); addProperty("pointsEnabled", true); addProperty("pointsMarketEnabled", true)
        })
        val host = StandInHost(dir)
        host.start()
        host.joinClient("Dev")
        val (alice, bob, carol, dave, erin) = listOf("alice", "bob", "carol", "dave", "erin").map { host.join(it) }
        val signed = Files.readAllBytes(host.writeJpeg("a.jpg", 80, 60))
        val plain = Files.readAllBytes(host.writeJpeg("b.jpg", 40, 30))
        // Reads the id out of the last chat link. 36 characters is the length of a UUID string.
        val photoIdOf = { p: ServerPlayer -> ComponentSerialization.toJson(p.messages.last()).toString().substringAfter("/cobblemarket photo ").take(36) }
        // alice signs her picture; bob posts the same picture again, so it still pays alice. carol posts her own, unsigned.
        host.send(alice, UploadPhotoPayload(signed, "Lake", false, 0, 0, 0, alice.uuid.toString()))
        host.send(bob, UploadPhotoPayload(signed, "Repost", false, 0, 0, 0))
        val repost = photoIdOf(bob)
        host.send(carol, UploadPhotoPayload(plain, "Hill", false, 0, 0, 0))
        val hill = photoIdOf(carol)

        host.give(dave, "gold_ingot", 8)
        // Dave has 8 gold and tips 5 on bob's repost. He keeps 3, alice gets 5, and bob, who
        // posted it, gets none.
        host.send(dave, TipPhotoPayload(repost, 5, "PRIMARY"))
        assertTrue(dave.got<MarketResultPayload>().single().success)
        assertEquals(3, dave.inventory.countItem(Items.GOLD_INGOT))
        assertEquals(5, alice.inventory.countItem(Items.GOLD_INGOT))
        assertEquals(0, bob.inventory.countItem(Items.GOLD_INGOT))

        val points = PointsState.get(host.server)
        points.addBalance(erin.uuid, 50)
        // Erin has 50 points and tips 30, leaving 20; carol receives 30.
        host.send(erin, TipPhotoPayload(hill, 30, "POINTS"))
        assertEquals(20L, points.getBalance(erin.uuid))
        assertEquals(30L, points.getBalance(carol.uuid))
        Thread.sleep(1100) // past the share cooldown, which tips count too
        // A second 30 is more than erin's remaining 20, so it is refused and her balance stays at
        // 20.
        host.send(erin, TipPhotoPayload(hill, 30, "POINTS"))
        assertEquals("cobblemarket.tip.insufficient", erin.got<MarketResultPayload>().last().message.raw())
        assertEquals(20L, points.getBalance(erin.uuid))

        // The totals are keyed by the hash of the image bytes, not by photo id, so the signed
        // picture's total includes the tip made on bob's repost.
        host.send(alice, RequestPhotoTipsPayload(PhotoTipLedger.sha256Hex(signed)))
        alice.got<PhotoTipsPayload>().single().let { assertEquals(5L to 0L, it.primary to it.points) }
        host.send(carol, RequestPhotoTipsPayload(PhotoTipLedger.sha256Hex(plain)))
        carol.got<PhotoTipsPayload>().single().let { assertEquals(0L to 30L, it.primary to it.points) }

        // The history is saved into a fresh tag so its records can be read back field by field.
        val records = TransactionHistory.get(host.server).save(CompoundTag(), host.server.registryAccess()).getList("records", 10)
        val lines = (0 until records.size).map { records.getCompound(it) }
            .map { listOf(it.getString("type"), it.getString("category"), it.getUUID("seller"), it.getUUID("buyer"), it.getInt("price"), it.getString("currency")) }
        // Each record names the photo's payee as seller and the tipper as buyer. The refused tip
        // from erin is not in the list.
        assertEquals(listOf(
            listOf("TIP", "PHOTO", alice.uuid, dave.uuid, 5, "PRIMARY"),
            listOf("TIP", "PHOTO", carol.uuid, erin.uuid, 30, "POINTS"),
        ), lines)
        host.stop()
    }
}
