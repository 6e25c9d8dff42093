/*
 * Checks RP rewards for catching Pokémon and the owner's rewards commands. Under the shipped rules
 * a species pays 10 RP on its first catch only, grants close together are shown as one action-bar
 * toast, and turning rewards off in the config stops grants at once. The launch tests drive chat
 * commands and read the printed chat lines.
 */
package com.braronix.cobblemarket.currency.rewards

import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonObject
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointsRewardsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `with rewards on, a catch grants the shipped rule's RP once per species, with an action-bar toast`() {
        writeConfig(dir, extra = JsonObject().apply { addProperty("pointsEnabled", true); addProperty("pointsRewardsEnabled", true) })
        val host = StandInHost(dir)
        val server = host.start()
        val player = host.joinClient("Dev")
        val points = PointsState.get(server)

        host.catchPokemon(player, "pikachu")
        // The second pikachu earns nothing, so the balance stays 10 until bulbasaur adds another
        // 10.
        host.catchPokemon(player, "pikachu")
        assertEquals(10L, points.getBalance(player.uuid))
        host.catchPokemon(player, "bulbasaur")
        assertEquals(20L, points.getBalance(player.uuid))

        Thread.sleep(1100) // grants within a second are merged into one toast
        // The tick after the wait sends the merged toast, which is the player's only message.
        host.tick()
        assertTrue(player.messages.single().raw().startsWith("cobblemarket.points.reward_gained"))

        val other = host.join("alice")
        // The config field is changed while the host runs, so alice's catch earns 0.
        CobbleMarketConfig.pointsRewardsEnabled = false
        host.catchPokemon(other, "pikachu")
        assertEquals(0L, points.getBalance(other.uuid))
        host.stop()
    }

    @Test
    fun `an owner lists the species labels by how many species carry them and the species by namespace and path`() {
        writeConfig(dir, "Dev")
        val out = launch(dir, "command /market rewards labels", "command /market rewards species", "quit")
        // Labels come back sorted by count, largest first; "gen1 11" means 11 species carry the
        // gen1 label.
        val labels = Regex("chat Dev: (\\w+): (\\d+) species").findAll(out).map { it.groupValues[1] + " " + it.groupValues[2] }.toList()
        assertEquals(listOf("gen1 11", "kanto_starter 3", "legendary 1", "gen6 1", "gen9 1", "mythical 1"), labels, out)
        // Species are grouped by namespace with a count, and their paths are listed in
        // alphabetical order.
        assertTrue(out.contains("chat Dev: cobblemon (13): bulbasaur, charizard, charmander, eevee, ivysaur, mewtwo, pecharunt, " +
            "pikachu, snorlax, squirtle, venusaur, vivillon, vulpix"), out)
    }

    @Test
    fun `an owner resets a player's capture progress and everyone's, and her next capture earns again, but a plain player, an unknown player and event are refused`() {
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("pointsEnabled", true); addProperty("pointsRewardsEnabled", true) })
        // Alice is refused a reset of everyone. Dev resets her capture progress and is refused for
        // an unknown player and an unknown event, then resets everyone. Alice's pikachu earns
        // again after each reset.
        val out = launch(dir, "join alice", "as alice", "catch pikachu", "catch pikachu", "command /market rewards reset all",
            "as Dev", "command /market rewards reset alice capture", "command /market rewards reset nobody", "command /market rewards reset alice hatchx",
            "as alice", "catch pikachu", "as Dev", "command /market rewards reset all", "as alice", "catch pikachu", "wait 1100", "tick", "quit")
        assertTrue(out.contains("chat alice: Only server owners can do this"), out)
        assertTrue(out.contains("chat Dev: Reward progress reset for 1 player(s) in the capture event"), out)
        assertTrue(out.contains("chat Dev: Player nobody not found") && out.contains("chat Dev: Unknown reward event hatchx"), out)
        // The newline keeps this from matching the capture-event message, which goes on after
        // "player(s)".
        assertTrue(out.contains("chat Dev: Reward progress reset for 1 player(s)\n"), out)
        assertTrue(out.contains("chat alice: Reward: 30"), "three of the four captures earn the once rule's 10: $out")
    }
}
