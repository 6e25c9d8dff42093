/*
 * Checks that a face a player reports is stored and served to other players, and that it survives
 * a restart. A 4096-byte face is accepted. An empty report does not replace it, and a 4097-byte
 * one fails to decode. A player with no stored face gets an empty answer. A second host on the
 * same directory still serves alice's face to a new player, so the faces are saved with the world.
 */
package com.braronix.cobblemarket.overview

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.PlayerFacePayload
import com.braronix.cobblemarket.network.ReportPlayerFacePayload
import com.braronix.cobblemarket.network.RequestPlayerFacePayload
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerFaceTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a reported face is served to another player and kept with the world, but neither an empty nor an oversized one`() {
        writeConfig(dir, "Dev")
        var host = StandInHost(dir)
        host.start()
        val alice = host.join("alice")
        val bob = host.join("bob")
        // 4096 bytes is the largest face that decodes. One byte more is refused further down.
        val face = ByteArray(4096) { it.toByte() }

        host.send(alice, ReportPlayerFacePayload(face))
        // The empty report after the real face does not replace it; bob still receives the 4096
        // bytes further down.
        host.send(alice, ReportPlayerFacePayload(ByteArray(0)))
        // Over the limit the payload does not even decode, as the connection would refuse it.
        assertThrows<Exception> { host.send(alice, ReportPlayerFacePayload(ByteArray(4097))) }
        host.send(bob, ReportPlayerFacePayload(ByteArray(0)))

        host.send(bob, RequestPlayerFacePayload(playerId("alice")))
        host.send(bob, RequestPlayerFacePayload(playerId("bob")))
        // The two answers arrive in the order they were requested: alice's first, then bob's.
        val (ofAlice, ofBob) = bob.got<PlayerFacePayload>()
        assertEquals(playerId("alice"), ofAlice.uuid)
        assertArrayEquals(face, ofAlice.face)
        assertEquals(0, ofBob.face.size, "no face stored: an empty answer")
        host.stop()

        // A new host on the same directory reads back what the first one saved.
        host = StandInHost(dir)
        host.start()
        val carol = host.join("carol")
        host.send(carol, RequestPlayerFacePayload(playerId("alice")))
        assertArrayEquals(face, carol.got<PlayerFacePayload>().single().face)
        host.stop()
    }
}
