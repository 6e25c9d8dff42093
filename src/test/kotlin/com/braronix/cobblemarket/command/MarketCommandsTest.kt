package com.braronix.cobblemarket.command

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.PeekActivePayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.GameType
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MarketCommandsTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var dev: ServerPlayer
    private lateinit var bob: ServerPlayer

    @BeforeEach
    fun start() {
        // The tests rely on Dev passing the admin and owner checks that bob fails.
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        dev = host.joinClient("Dev")
        bob = host.join("bob")
    }

    @Test
    fun `market peek starts a peek for an admin and is refused for a plain player, and peek stop ends it`() {
        val alice = host.join("alice")

        host.command(bob, "market peek alice")
        assertEquals("cobblemarket.peek.no_permission", bob.messages.last().raw())
        // A refused peek must leave bob's game mode as it was.
        assertFalse(bob.isSpectator)
        // A name that matches no online player is answered with the offline key, even for an
        // admin.
        host.command(dev, "market peek nobody")
        assertEquals("cobblemarket.peek.target_offline", dev.messages.last().raw())

        host.command(dev, "market peek alice")
        assertTrue(dev.isSpectator)
        // The peek payload carries the target's UUID so the client knows whom it is watching.
        assertEquals(PeekActivePayload(true, alice.uuid), dev.got<PeekActivePayload>().last())
        host.command(dev, "market peek stop")
        // The six ticks come before the checks, so the return to survival and the closing payload
        // are asserted only after the host has run on.
        host.tick(6)
        assertEquals(GameType.SURVIVAL, dev.gameMode.gameModeForPlayer)
        assertEquals(PeekActivePayload(false, null), dev.got<PeekActivePayload>().last())
        host.stop()
    }

    @Test
    fun `market points update writes the ranking files for an owner and is refused for a plain player`() {
        val ranking = dir.resolve("world/cobblemarket_points/ranking.json")

        host.command(bob, "market points update")
        assertEquals("cobblemarket.perm.owner_only", bob.messages.last().raw())
        // A refused update must not create the ranking file at all.
        assertFalse(Files.exists(ranking))

        host.command(dev, "market points update")
        assertEquals("cobblemarket.points.ranking_updated", dev.messages.last().raw())
        // With no points recorded yet, the ranking file holds an empty JSON array.
        assertEquals("[]", Files.readString(ranking).trim())
        host.stop()
    }
}
