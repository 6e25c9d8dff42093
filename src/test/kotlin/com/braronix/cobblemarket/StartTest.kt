/*
 * Checks two things about starting the mod. First, a joining player is pushed the species rest
 * table, and asking for it returns an equal table. Second, every mod texture path written in the
 * main Kotlin sources has a matching resource, and so do the glyph images the RP font files point
 * at.
 */
package com.braronix.cobblemarket

import com.braronix.cobblemarket.network.RequestSpeciesRestPayload
import com.braronix.cobblemarket.network.SpeciesRestPayload
import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a joining player is sent the rest table, and asking answers the same table`() {
        val host = StandInHost(dir)
        host.start()
        val player = host.joinClient("Dev")
        // single() also proves the join pushes the table exactly once.
        val pushed = player.connection.received.filterIsInstance<SpeciesRestPayload>().single()
        assertTrue(pushed.entries.any { it.speciesId == "cobblemon:snorlax" && it.pairs.isNotEmpty() })

        // A request must add exactly one more copy, equal to the pushed one.
        host.send(player, RequestSpeciesRestPayload())
        assertEquals(pushed, player.connection.received.filterIsInstance<SpeciesRestPayload>().last())
        assertEquals(2, player.connection.received.filterIsInstance<SpeciesRestPayload>().size)
        host.stop()
    }

    @Test
    fun `every texture of the mod's own that the code names ships`() {
        // Reads the sources relative to the working directory, so the test must run from the
        // project root.
        val code = Files.walk(Path.of("src/main/java")).use { s -> s.filter { it.toString().endsWith(".kt") }.map(Files::readString).toList() }.joinToString()
        // The lazy match stops at the first ".png", so one string literal yields one path.
        val missing = Regex("""textures/gui/[^"]*?\.png""").findAll(code).map { it.value }
            // Cobblemon's own; NineSlice's gui(name); those the code checks for and draws its own in place of
            .filterNot { Regex("/(pokedex|summary|pc)/|\\\$path|/teleport/dim_|/icon/photo_palette\\.").containsMatchIn(it) }
            .flatMap { p -> if ("\${frame}" in p) (0..3).map { p.replace("\${frame}", "$it") } else listOf(p) }
            .filter { javaClass.getResource("/assets/cobblemarket/$it") == null }.toSet()
        val glyphs = listOf("points", "points_title") // the RP unit's fonts and the glyph image each maps its character to
            .map { Regex("\"cobblemarket:(.*)\"").find(javaClass.getResource("/assets/cobblemarket/font/$it.json")!!.readText())!!.groupValues[1] }
        // The failure message lists the missing paths and the glyph paths that were checked.
        assertTrue(missing.isEmpty() && glyphs.all { javaClass.getResource("/assets/cobblemarket/textures/$it") != null }, "$missing $glyphs")
    }
}
