/*
 * Drives bans end to end through a StandInHost: the player named in writeConfig, "Dev", acts as
 * the admin and sends ban and unban payloads. Each test then reads back the replies each player
 * got, the BanState list and change log, and whether a storage sale goes through. The first test
 * follows one ban from creation to removal. The second covers edits, permanent bans, permission
 * checks, refused input, and persistence across a new host on the same temp dir. Each test starts
 * and stops its own host.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AdminBanPayload
import com.braronix.cobblemarket.network.AdminUnbanPayload
import com.braronix.cobblemarket.network.BanChangesPayload
import com.braronix.cobblemarket.network.BanListPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.RequestBanChangesPayload
import com.braronix.cobblemarket.network.RequestBanListPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.permission.SavePlayerPermissionsPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BanTest {
    @TempDir lateinit var dir: Path

    /**
     * Takes the newest MarketResultPayload sent to p as success paired with raw() text, which in
     * the expected strings reads as a translation key with its arguments in brackets.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }

    private fun sell(host: StandInHost, p: ServerPlayer): Pair<Boolean, String> {
        // Catches a new pikachu on each call, so a refused sale and a later allowed one never
        // reuse the same Pokemon; 10 is the asking price.
        host.send(p, SellFromStoragePayload(host.catchPokemon(p, "pikachu").uuid, 10))
        return last(p)
    }

    @Test
    fun `a banned player is listed, logged and refused by the market until unbanned`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val admin = host.joinClient("Dev")
        val bob = host.join("bob")
        host.send(admin, AdminBanPayload("bob", "7d", "spam"))
        assertEquals(true to "cobblemarket.ban.banned[bob]", last(admin))
        val ban = admin.got<BanListPayload>().single().bans.single()
        // A 7d duration is stored as an end time, so the span is checked: 7 × 86,400,000 =
        // 604,800,000 ms between bannedAt and expiresAt.
        assertEquals(listOf<Any?>(bob.uuid, "Dev", "spam", 7 * 86_400_000L), listOf(ban.playerUuid, ban.bannedBy, ban.reason, ban.expiresAt!! - ban.bannedAt))
        host.send(admin, RequestBanChangesPayload())
        val row = admin.got<BanChangesPayload>().single().rows.single()
        assertEquals(listOf<Any?>("Dev", "bob", "cobblemarket.ban.action.ban", 7 * 86_400_000L), listOf(row.operator, row.targetName, row.actionKey, row.durationMs))

        // bob stays online while banned; the ban shows up only as a refused sale.
        val refused = sell(host, bob)
        assertEquals(false, refused.first)
        // The refusal opens with the ban title and the remaining time and ends with the reason.
        // Only its two ends are checked, because the remaining time moves with the clock.
        assertTrue(refused.second.startsWith("cobblemarket.ban.title cobblemarket.ban.remaining[") && refused.second.endsWith("spam"), refused.second)
        host.send(admin, AdminUnbanPayload(bob.uuid))
        assertEquals(true to "cobblemarket.ban.unbanned[bob]", last(admin))
        // Unbanning pushes a fresh ban list to the admin, which is now empty.
        assertTrue(admin.got<BanListPayload>().last().bans.isEmpty())
        assertTrue(sell(host, bob).first)
        host.stop()
    }

    @Test
    fun `an edit keeps the first banner and logs what was before, a blank duration is for good, bad names and durations are refused, and bans outlive a restart`() {
        writeConfig(dir, "Dev")
        var host = StandInHost(dir)
        host.start()
        val admin = host.joinClient("Dev")
        val carol = host.join("carol")
        val bob = host.join("bob")
        // carol has no ban node yet, so her ban and her list request get no reply of any kind, as
        // checked next.
        host.send(carol, AdminBanPayload("bob", "1h", ""))
        host.send(carol, RequestBanListPayload())
        assertTrue(carol.got<BanListPayload>().isEmpty() && carol.got<MarketResultPayload>().isEmpty())

        // Granting carol MarketPermissions.BAN lets her edit below take effect.
        host.send(admin, SavePlayerPermissionsPayload(carol.uuid, "carol", listOf(MarketPermissions.BAN)))
        host.send(admin, AdminBanPayload("bob", "1d12h", "first"))
        // A blank duration (a single space) on an edit makes the ban permanent, so expiresAt
        // becomes null, while bannedBy stays "Dev" although carol made the edit.
        host.send(carol, AdminBanPayload("bob", " ", "for good", isEdit = true))
        val ban = carol.got<BanListPayload>().last().bans.single()
        assertEquals(listOf<Any?>("Dev", null, "for good"), listOf(ban.bannedBy, ban.expiresAt, ban.reason))
        host.send(carol, RequestBanChangesPayload())
        val rows = carol.got<BanChangesPayload>().single().rows
        // Changes come newest first: the edit row, then the ban it changed.
        assertEquals(listOf("cobblemarket.ban.action.edit", "cobblemarket.ban.action.ban"), rows.map { it.actionKey })
        // The edit row keeps what it replaced: 1d12h = 36 h = 36 × 3,600,000 = 129,600,000 ms as
        // beforeDurationMs, with "Dev" as originalBanner; durationMs is null for the permanent
        // ban.
        assertEquals(listOf<Any?>("carol", null, "Dev", 36 * 3_600_000L), rows[0].let { listOf(it.operator, it.durationMs, it.originalBanner, it.beforeDurationMs) })

        host.send(carol, AdminBanPayload("nobody", "1d", ""))
        assertEquals(false to "cobblemarket.ban.player_not_found[nobody]", last(carol))
        host.send(carol, AdminBanPayload("bob", "soon", ""))
        assertEquals(false to "cobblemarket.ban.bad_duration[soon]", last(carol))
        // carol is not banned, so unbanning her is refused.
        host.send(carol, AdminUnbanPayload(carol.uuid))
        assertEquals(false to "cobblemarket.ban.not_banned", last(carol))
        host.stop()

        // A new host on the same dir reloads the saved state.
        host = StandInHost(dir)
        host.start()
        val state = BanState.get(host.server)
        // Asking at Long.MAX_VALUE as the current time still finds the ban, so it has no end.
        assertEquals("for good", state.getBanInfo(bob.uuid, Long.MAX_VALUE)?.reason, "a permanent ban has no end")
        // Both log rows, ban and edit, survive the restart; the refused requests added none.
        assertEquals(2, state.allChanges.size)
        host.stop()
    }
}
