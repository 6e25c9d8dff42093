/*
 * Checks the admin peek feature. Starting a peek makes the admin a spectator at the target's
 * position, and stopping it puts back the game mode and place they had. A peek still running when
 * the admin leaves is undone the next time they join. While a peek runs, night vision, possessing
 * the target, a peek invite and peek marks each act on the peeker or the target. Peeks are refused
 * for players without the node, for oneself and for spectator or offline targets. Far teleports
 * while possessing are leashed, and the HUD buttons accept clicks only while Alt is held.
 */
package com.braronix.cobblemarket.peek

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.BroadcastPeekInvitePayload
import com.braronix.cobblemarket.network.ClearPeekMarkPayload
import com.braronix.cobblemarket.network.PeekActivePayload
import com.braronix.cobblemarket.network.PeekTargetsPayload
import com.braronix.cobblemarket.network.PossessPeekTargetPayload
import com.braronix.cobblemarket.network.RequestPeekTargetsPayload
import com.braronix.cobblemarket.network.SetPeekMarkPayload
import com.braronix.cobblemarket.network.SetPeekNightVisionPayload
import com.braronix.cobblemarket.network.StartPeekPayload
import com.braronix.cobblemarket.network.StopPeekPayload
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.network.protocol.game.ClientboundGameEventPacket
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.level.GameType
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PeekTest {
    @TempDir lateinit var dir: Path

    /**
     * Set by world() at the start of each test, since each test starts its own host.
     */
    private lateinit var host: StandInHost
    private lateinit var dev: ServerPlayer
    private lateinit var alice: ServerPlayer

    /** Dev (owner, so holds every node) stands at (5, 64, 5), alice at (100, 70, -20). */
    private fun world(vararg more: String): List<ServerPlayer> {
        writeConfig(dir, "Dev", "carol")
        host = StandInHost(dir)
        host.start()
        dev = host.joinClient("Dev")
        alice = host.join("alice")
        dev.connection.teleport(5.0, 64.0, 5.0, 0f, 0f)
        alice.connection.teleport(100.0, 70.0, -20.0, 0f, 0f)
        return more.map { host.join(it) }
    }

    /**
     * Chat messages as raw text, so message keys with their arguments can be compared directly.
     */
    private fun ServerPlayer.chat() = messages.map { it.raw() }
    private fun place(p: ServerPlayer) = listOf(p.x, p.y, p.z)

    @Test
    fun `a peek makes the admin a spectator at the target, stop puts them back, and a restart while peeking restores them on join`() {
        world()
        host.send(dev, RequestPeekTargetsPayload())
        // The list leaves out Dev himself, so alice is the only target.
        assertEquals(listOf("alice"), dev.got<PeekTargetsPayload>().single().entries.map { it.name })

        host.send(dev, StartPeekPayload(alice.uuid))
        assertTrue(dev.isSpectator)
        // The spectator is moved to alice's exact coordinates.
        assertEquals(place(alice), place(dev))
        assertEquals(3f, dev.got<ClientboundGameEventPacket>().last().param)
        assertEquals(PeekActivePayload(true, alice.uuid), dev.got<PeekActivePayload>().last())

        host.send(dev, StopPeekPayload())
        // The stop takes a few ticks to finish, so the host ticks six times before the mode and
        // position are checked.
        host.tick(6)
        assertEquals(GameType.SURVIVAL, dev.gameMode.gameModeForPlayer)
        // Dev is back at the spot where world() placed him, not where alice is.
        assertEquals(listOf(5.0, 64.0, 5.0), place(dev))
        assertEquals(PeekActivePayload(false, null), dev.got<PeekActivePayload>().last())
        host.stop()

        // Dev leaves while the peek is still running, so its state is saved with the world.
        // alice.uuid from the earlier host is reused, so that join must give alice the same id.
        launch(dir, "join alice", "send StartPeekPayload {\"targetUuid\":\"${alice.uuid}\"}", "leave Dev", "quit")
        // When Dev rejoins in the next run, the game mode change and the return to 5, 64, 5 show
        // the peek was undone.
        val out = launch(dir, "join alice", "tick 10", "where", "quit")
        assertTrue(out.contains("<- Dev PeekActivePayload(active=true"), out)
        assertTrue(out.contains("chat Dev: Your last peek was ended and your state restored"), out)
        assertTrue(out.contains("<- Dev ClientboundGameEventPacket(event=change_game_mode, param=0.0)"), out)
        assertTrue(out.contains("at Dev minecraft:overworld 5.0 64.0 5.0"), out)
    }

    @Test
    fun `night vision, possess, invite and marks do what the service says`() {
        val (carol, bob) = world("carol", "bob")
        host.send(dev, StartPeekPayload(alice.uuid))

        host.send(dev, SetPeekNightVisionPayload(true))
        // The peek's night vision is set to a 240-tick duration.
        assertEquals(240, dev.getEffect(MobEffects.NIGHT_VISION).duration)
        host.send(dev, PossessPeekTargetPayload())
        assertSame(alice, dev.camera)
        assertEquals(alice.uuid, dev.got<ClientboundSetCameraPacket>().last().cameraId())

        host.send(dev, BroadcastPeekInvitePayload())
        // Carol is the only player who gets the invite. The invite_sent key reports one recipient.
        assertTrue(carol.chat().single().contains("Dev"))
        assertTrue(bob.chat().isEmpty() && alice.chat().isEmpty())
        assertEquals("cobblemarket.peek.invite_sent[1]", dev.chat().last())

        // The reason is trimmed to "griefing" before it is stored.
        host.send(dev, SetPeekMarkPayload(alice.uuid, "  griefing\n"))
        val marked = dev.got<PeekTargetsPayload>().last().entries.single { it.uuid == alice.uuid }
        assertEquals(listOf("Dev" to "griefing"), marked.marks.map { it.byName to it.reason })
        // markedByMe is true because the requester set this mark.
        assertTrue(marked.markedByMe)
        host.send(dev, ClearPeekMarkPayload(alice.uuid))
        assertTrue(dev.got<PeekTargetsPayload>().last().entries.single { it.uuid == alice.uuid }.marks.isEmpty())

        Thread.sleep(500) // the request throttle allows one night-vision switch each 500 ms
        // The throttle has passed, so switching off removes the effect completely.
        host.send(dev, SetPeekNightVisionPayload(false))
        assertNull(dev.getEffect(MobEffects.NIGHT_VISION))
        host.stop()
    }

    @Test
    fun `while a peek runs the admin is displayed in the mode they had, and far teleports while possessing are leashed`() {
        world()
        assertFalse(PeekService.hasAnySession(host.server))
        host.send(dev, StartPeekPayload(alice.uuid))
        assertTrue(PeekService.hasAnySession(host.server))
        // For Dev the display mode is the one he had before the peek. A player who is not peeking
        // gets null.
        assertEquals(GameType.SURVIVAL, PeekService.displayGameMode(host.server, dev.uuid))
        assertNull(PeekService.displayGameMode(host.server, alice.uuid))

        host.send(dev, PossessPeekTargetPayload())
        // While possessing, a jump to x = 300 is 200 blocks from alice at x = 100. The leash
        // message reports a limit of 64.
        PeekService.onPeekerTeleport(dev, 300.0, 70.0, -20.0)
        assertEquals("cobblemarket.peek.leash[64]", dev.chat().last())

        host.send(dev, StopPeekPayload())
        host.tick(6)
        assertFalse(PeekService.hasAnySession(host.server))
        assertNull(PeekService.displayGameMode(host.server, dev.uuid))
        host.stop()
    }

    @Test
    fun `a player without the node is refused, and a target that leaves ends the peek`() {
        val (bob) = world("bob")
        host.send(bob, StartPeekPayload(alice.uuid))
        // Bob has no node, so he gets the refusal and stays out of spectator mode.
        assertEquals("cobblemarket.peek.no_permission", bob.chat().single())
        assertFalse(bob.isSpectator)

        host.send(dev, StartPeekPayload(alice.uuid))
        // The target leaving ends the peek and puts Dev back where he was, with the offline
        // message.
        host.leave(alice)
        host.tick(6)
        assertEquals(GameType.SURVIVAL, dev.gameMode.gameModeForPlayer)
        assertEquals(listOf(5.0, 64.0, 5.0), place(dev))
        assertEquals("cobblemarket.peek.stopped_target_offline", dev.chat().last())
        assertFalse(PeekService.hasAnySession(host.server))
        host.stop()
    }

    @Test
    fun `own peek, a spectator target and an offline target are refused, and a longer night vision outlives the peek`() {
        world()
        alice.setGameMode(GameType.SPECTATOR)
        // Dev himself, a spectator alice and a name that never joined are refused in that order,
        // each with its own key.
        val refusals = listOf(dev.uuid, alice.uuid, playerId("nobody")).map {
            Thread.sleep(500) // the request throttle allows one start each 500 ms
            host.send(dev, StartPeekPayload(it))
            dev.chat().last()
        }
        assertEquals(listOf("cobblemarket.peek.self", "cobblemarket.peek.target_spectator", "cobblemarket.peek.target_offline"), refusals)
        assertFalse(dev.isSpectator || PeekService.hasAnySession(host.server))

        alice.setGameMode(GameType.SURVIVAL)
        // A 1000-tick night vision Dev already had before the peek.
        dev.addEffect(MobEffectInstance(MobEffects.NIGHT_VISION, 1000, 0, false, false, false))
        Thread.sleep(500)
        host.send(dev, StartPeekPayload(alice.uuid))
        host.send(dev, SetPeekNightVisionPayload(true))
        Thread.sleep(500)
        host.send(dev, SetPeekNightVisionPayload(false))
        // Switching the peek's night vision off leaves Dev's own 1000-tick effect in place.
        assertEquals(1000, dev.getEffect(MobEffects.NIGHT_VISION).duration)
        host.send(dev, StopPeekPayload())
        host.tick(6)
        assertFalse(dev.isSpectator)
        // After the peek the effect is still running: above 990 allows for the ticks that passed.
        assertTrue(dev.getEffect(MobEffects.NIGHT_VISION).duration > 990)
        host.stop()
    }

    @Test
    fun `the peek HUD's buttons take clicks only while Alt is held - night vision, possess and broadcast`() {
        val (carol) = world("carol")
        host.send(dev, StartPeekPayload(alice.uuid))
        host.tick()
        // Finds where the icon is drawn, clicks there, and runs the queued server tasks so the
        // effect of the click can be checked at once.
        val click = { icon: String -> host.clickTarget(icon)!!.let { (x, y) -> host.click(x, y) }; host.server.runPendingTasks() }
        click("night_vision")
        assertNull(dev.getEffect(MobEffects.NIGHT_VISION), "the mouse is locked until Alt is held")

        // With Alt held and one tick passed, the same click now reaches the server.
        host.key("left_alt", down = true)
        host.tick()
        click("night_vision")
        assertEquals(240, dev.getEffect(MobEffects.NIGHT_VISION).duration)
        click("possess")
        assertSame(alice, dev.camera)
        click("broadcast")
        assertTrue(carol.chat().single().contains("Dev"))
        host.stop()
    }
}
