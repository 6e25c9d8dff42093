package com.braronix.cobblemarket

import com.braronix.cobblemarket.network.RequestSpeciesRestPayload
import com.braronix.cobblemarket.network.SpeciesRestPayload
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
        val pushed = player.connection.received.filterIsInstance<SpeciesRestPayload>().single()
        assertTrue(pushed.entries.any { it.speciesId == "cobblemon:snorlax" && it.pairs.isNotEmpty() })

        host.send(player, RequestSpeciesRestPayload())
        assertEquals(pushed, player.connection.received.filterIsInstance<SpeciesRestPayload>().last())
        assertEquals(2, player.connection.received.filterIsInstance<SpeciesRestPayload>().size)
        host.stop()
    }
}
