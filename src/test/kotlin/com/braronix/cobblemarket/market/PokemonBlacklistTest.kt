/*
 * Exercises editing the Pokemon blacklist. A player without the node gets no data back for any
 * request. Once the owner grants MarketPermissions.BLACKLIST, the player can add, replace and
 * remove entries, and each change is answered with a PokemonBlacklistDataPayload holding the whole
 * list.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AddPokemonBlacklistPayload
import com.braronix.cobblemarket.network.PokemonBlacklistDataPayload
import com.braronix.cobblemarket.network.RemovePokemonBlacklistPayload
import com.braronix.cobblemarket.network.RequestPokemonBlacklistPayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.permission.SavePlayerPermissionsPayload
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PokemonBlacklistTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a holder of the node adds by species name, lists and removes, and an unknown species is refused`() {
        writeConfig(dir, "Dev")
        val host = StandInHost(dir)
        host.start()
        val owner = host.joinClient("Dev")
        val alice = host.join("alice")

        // Before the grant, neither the request nor the add produces a data payload, so the check
        // below finds none at all.
        host.send(alice, RequestPokemonBlacklistPayload())
        host.send(alice, AddPokemonBlacklistPayload("pikachu"))
        assertTrue(alice.got<PokemonBlacklistDataPayload>().isEmpty())

        host.send(owner, SavePlayerPermissionsPayload(alice.uuid, "alice", listOf(MarketPermissions.BLACKLIST)))
        // The capitalised name resolves to the namespaced species id. In the stored entry, ivSpd
        // 31 is kept, shinyFilter 7 comes back as 1, and the "*" is dropped from variantAspects.
        host.send(alice, AddPokemonBlacklistPayload("Pikachu", ivSpd = 31, aspects = listOf("shiny"), shinyFilter = 7, variantAspects = listOf("*", "alolan")))
        val added = alice.got<PokemonBlacklistDataPayload>().single().entries.single()
        assertEquals("cobblemon:pikachu", added.speciesId)
        assertEquals(listOf(31, 1, listOf("alolan")), listOf(added.ivSpd, added.shinyFilter, added.variantAspects))

        host.send(alice, AddPokemonBlacklistPayload("nosuchmon"))
        // An unknown species is answered only by a chat message carrying the not_found key, with
        // no data payload, so the payload count stays at one.
        assertTrue(alice.messages.last().raw().contains("cobblemarket.blacklist.not_found"))
        assertEquals(1, alice.got<PokemonBlacklistDataPayload>().size)

        // Passing the existing entry's id as originalId replaces that entry instead of adding a
        // second one, which leaves bulbasaur as the only entry.
        host.send(alice, AddPokemonBlacklistPayload("bulbasaur", originalId = added.id))
        assertEquals(listOf("cobblemon:bulbasaur"), alice.got<PokemonBlacklistDataPayload>().last().entries.map { it.speciesId })

        host.send(alice, RemovePokemonBlacklistPayload(alice.got<PokemonBlacklistDataPayload>().last().entries.single().id))
        host.send(alice, RequestPokemonBlacklistPayload())
        assertTrue(alice.got<PokemonBlacklistDataPayload>().last().entries.isEmpty())
        host.stop()
    }
}
