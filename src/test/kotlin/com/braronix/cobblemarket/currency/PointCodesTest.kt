/*
 * Tests point codes and the points ledger. Each test starts its own host through start(), which
 * writes a config naming Dev and joins Dev as the admin client; the host is stopped after each
 * test. Redeeming goes through the redeem helper, which rejoins the player to clear the request
 * throttle, while the lockout for wrong codes survives the rejoin. Results are checked by the
 * translation key of the returned MarketResultPayload. The last test writes ledger rows directly
 * through PointsAuditLogger with a fixed timestamp.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.CreatePointCodesPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PointCodesCreatedPayload
import com.braronix.cobblemarket.network.PointCodesPayload
import com.braronix.cobblemarket.network.PointRecordsPayload
import com.braronix.cobblemarket.network.PurgePointCodesPayload
import com.braronix.cobblemarket.network.RedeemPointCodePayload
import com.braronix.cobblemarket.network.RequestPointCodesPayload
import com.braronix.cobblemarket.network.RequestPointRecordsPayload
import com.braronix.cobblemarket.network.RevokePointCodePayload
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointCodesTest {
    @TempDir lateinit var dir: Path

    private lateinit var host: StandInHost

    /** Leaving clears the player's request throttle (3 s between redeems); their lockout stays. */
    private fun redeem(name: String, code: String): MarketResultPayload? {
        // The player leaves only if already online, so a first redeem simply joins.
        host.server.playerList.getPlayerByName(name)?.let(host::leave)
        val player = host.join(name)
        host.send(player, RedeemPointCodePayload(code))
        // The rejoined player is a new object, so only this redeem's results are seen, and null
        // means no result was sent.
        return player.got<MarketResultPayload>().lastOrNull()
    }

    /**
     * Every test must call start() first, because host is lateinit.
     */
    @AfterEach fun stop() = host.stop()

    private fun start(): ServerPlayer {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        return host.joinClient("Dev")
    }

    @Test
    fun `an admin creates, lists, revokes and purges codes, and a player redeems one once`() {
        val admin = start()
        host.join("alice")
        host.join("bob")

        // With count 2 and boundName "alice", the reply holds both codes, and both are bound to
        // alice.
        host.send(admin, CreatePointCodesPayload(amount = 50, count = 2, uses = 1, days = 0, boundName = "alice"))
        val (bound, other) = admin.got<PointCodesCreatedPayload>().single().codes
        // The wait lets the second create through the throttle.
        Thread.sleep(600)
        host.send(admin, CreatePointCodesPayload(amount = 5, count = 11, uses = 1, days = 7, boundName = ""))
        val batch = admin.got<PointCodesCreatedPayload>().last()
        // With count 11, no codes are returned in the payload; they are written to a file whose
        // path is returned.
        assertTrue(batch.success && batch.codes.isEmpty())
        val csv = Files.readAllLines(Path.of(batch.filePath))
        assertTrue(Path.of(batch.filePath).startsWith(dir.resolve("config/cobblemarket/points")), batch.filePath)
        // The file has 12 lines for the 11 codes.
        assertEquals(12, csv.size)
        host.send(admin, RequestPointCodesPayload())
        val listed = admin.got<PointCodesPayload>().single().entries
        // Worked number: 2 + 11 = 13 codes listed.
        assertEquals(13, listed.size)
        assertEquals(listOf("alice", "alice"), listed.filter { it.amount == 50L }.map { it.boundName })

        assertEquals(false, redeem("bob", bound)?.success, "bound to alice")
        assertEquals("cobblemarket.points.redeem_ok", key(redeem("alice", bound)))
        val alice = host.server.playerList.getPlayerByName("alice")!!
        assertEquals(50L, PointsState.get(host.server).getBalance(alice.uuid))
        host.send(alice, RequestPointRecordsPayload())
        // Redeeming adds 50 to a zero balance, so the record's amount and balance after are both
        // 50.
        assertEquals(listOf(50L to 50L), alice.got<PointRecordsPayload>().single().entries.map { it.amount to it.balanceAfter })

        assertEquals(false, redeem("alice", bound)?.success, "used up")
        host.send(admin, RevokePointCodePayload(other))
        assertTrue(admin.got<MarketResultPayload>().last().success)
        assertEquals(false, redeem("alice", other)?.success, "revoked")
        assertEquals(false, redeem("alice", "NOPE-NOPE-NOPE")?.success, "unknown")

        host.send(admin, PurgePointCodesPayload())
        assertTrue(admin.got<MarketResultPayload>().last().success)
        Thread.sleep(600)
        host.send(admin, RequestPointCodesPayload())
        // Worked number: 13 - 11 = 2, matching the used-up bound code and the revoked one.
        assertEquals(11, admin.got<PointCodesPayload>().last().entries.size, "the used-up code is gone")
    }

    @Test
    fun `eight wrong codes lock the player out even from a good code, and only holders of the node make codes`() {
        val admin = start()
        val bob = host.join("bob")
        // Bob is refused without any created payload.
        host.send(bob, CreatePointCodesPayload(amount = 50, count = 1, uses = 1, days = 0, boundName = ""))
        assertTrue(bob.got<PointCodesCreatedPayload>().isEmpty())
        host.send(admin, CreatePointCodesPayload(amount = 50, count = 1, uses = 1, days = 0, boundName = ""))
        val good = admin.got<PointCodesCreatedPayload>().single().codes.single()

        // Each wrong code is redeemed after a rejoin, so the throttle never masks the invalid
        // answer.
        repeat(8) { assertEquals("cobblemarket.points.redeem_invalid", key(redeem("carol", "WRONG$it"))) }
        // The ninth attempt is locked even though the code is valid, so the lockout outlived eight
        // rejoins.
        assertEquals("cobblemarket.points.redeem_locked", key(redeem("carol", good)))
        // Dave redeems the same code, so the lockout is per player and the code was not used by
        // carol's attempt.
        assertEquals("cobblemarket.points.redeem_ok", key(redeem("dave", good)))
    }

    @Test
    fun `after a ledger write fails, the next entry of that day still reaches that day's file`() {
        start()
        val folder = dir.resolve("config/cobblemarket/points")
        Files.writeString(Files.createDirectories(folder.parent).resolve("points"), "") // a file where the ledger folder goes: the first write fails
        // The timestamp is a fixed day at local noon, so the file name's date does not depend on
        // when the test runs.
        val day = LocalDate.of(2001, 2, 3).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        PointsAuditLogger.log(PointsLogType.GIVE, UUID(0, 1), "alice", 5, 5, "Dev", "first", timestamp = day)
        // Removing the blocking file lets the second write create the ledger folder.
        Files.delete(folder)
        PointsAuditLogger.log(PointsLogType.GIVE, UUID(0, 1), "alice", 7, 12, "Dev", "second", timestamp = day + 1000)
        // The first line is dropped, and only the second entry's row is found, because the first
        // write failed.
        val rows = Files.readAllLines(folder.resolve("points_audit_2001-02-03_en_us.csv")).drop(1)
        // The last comma-separated field of each row is the note passed to log.
        assertEquals(listOf("second"), rows.map { it.substringAfterLast(',') })
    }

    /**
     * The key is null when there is no result or its message is not a translatable text.
     */
    private fun key(result: MarketResultPayload?): String? =
        (result?.message?.contents as? net.minecraft.network.chat.contents.TranslatableContents)?.key
}
