package com.braronix.cobblemarket.currency.rewards

import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RewardRulesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a new world reads the mod's own rule file from the server's data`() {
        val host = StandInHost(dir)
        host.start()
        val rules = RewardRules.load(host.server)
        val capture = rules.forEvent(RewardEvent.CAPTURE).single()
        assertEquals("cobblemarket:points_rewards/capture.json", capture.sourceFile)
        assertEquals(RewardRepeat.ONCE to 10L, capture.repeat to capture.amount)
        assertEquals(1, rules.ordered.size)
        host.stop()
    }
}
