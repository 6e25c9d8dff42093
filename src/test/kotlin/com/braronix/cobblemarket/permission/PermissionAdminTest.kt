/*
 * Drives the permission admin flow end to end on a started StandInHost: the owner "Dev" grants
 * nodes to an online player and to one who has only joined and left before, lists and removes
 * grants, and reads the audit. Each check reads what a player received, through got<...>() on
 * PermissionSnapshotPayload, PermissionListDataPayload and PermissionAuditPayload, and through
 * their chat messages. Because saves are throttled per sender, the steps run in a fixed order with
 * a pause between the owner's two saves.
 */
package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import java.util.UUID
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PermissionAdminTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the owner grants and removes nodes, targets are told now or on their next join, others are refused`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val owner = host.joinClient("Dev")
        // bob joins once and leaves, so the server can later resolve his name while he is offline.
        host.leave(host.join("bob"))
        val alice = host.join("alice")
        assertEquals(emptyList<String>(), alice.got<PermissionSnapshotPayload>().single().nodes)
        assertTrue(owner.got<PermissionSnapshotPayload>().single().owner)

        // alice sends a save for herself; the next assertion shows only the owner's grant took
        // effect, so this self-grant changed nothing.
        host.send(alice, SavePlayerPermissionsPayload(alice.uuid, "alice", MarketPermissions.ALL))
        // The unknown node "not.a.node" is dropped and only BLACKLIST is kept.
        host.send(owner, SavePlayerPermissionsPayload(alice.uuid, "alice", listOf(MarketPermissions.BLACKLIST, "not.a.node")))
        assertEquals(listOf(MarketPermissions.BLACKLIST), alice.got<PermissionSnapshotPayload>().last().nodes)
        assertTrue(alice.messages.last().raw().contains("cobblemarket.perm.notify_granted"))

        Thread.sleep(600) // saves are throttled per sender
        host.send(owner, SavePlayerPermissionsPayload(UUID(0, 0), "BOB", listOf(MarketPermissions.TELEPORT)))
        host.send(owner, RequestPermissionListPayload())
        val listed = owner.got<PermissionListDataPayload>().last().entries.associate { it.playerUuid to it.nodes }
        assertEquals(mapOf(alice.uuid to listOf(MarketPermissions.BLACKLIST), playerId("bob") to listOf(MarketPermissions.TELEPORT)), listed)

        host.send(owner, RemovePlayerPermissionsPayload(alice.uuid))
        assertEquals(emptyList<String>(), alice.got<PermissionSnapshotPayload>().last().nodes)

        // bob was offline when granted; his snapshot and the notify message arrive on this join.
        val bob = host.join("bob")
        assertEquals(listOf(MarketPermissions.TELEPORT), bob.got<PermissionSnapshotPayload>().single().nodes)
        assertTrue(bob.messages.single().raw().contains("cobblemarket.perm.notify_granted"))

        host.send(owner, RequestPermissionAuditPayload())
        // Three rows, one each for the owner's two saves and the removal.
        assertEquals(3, owner.got<PermissionAuditPayload>().single().rows.size)
        host.send(alice, RequestPermissionAuditPayload())
        // alice has no rights, so her audit request gets no reply at all.
        assertTrue(alice.got<PermissionAuditPayload>().isEmpty())
        host.stop()
    }
}
