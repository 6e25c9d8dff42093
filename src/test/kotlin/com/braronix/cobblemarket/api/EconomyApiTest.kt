/*
 * Drives the public economy API the way another mod would, for both currencies. It checks balance,
 * affordability and charging at the exact balance and one past it. It also checks that a charge
 * beyond Int range is refused.
 */
package com.braronix.cobblemarket.api

import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsState
import java.nio.file.Path
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EconomyApiTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `another mod reads, checks and charges both currencies, and a charge past the balance changes nothing`() {
        val host = StandInHost(dir)
        val server = host.start()
        val player = host.joinClient("Dev")
        // 100 gold ingots in the inventory read as a primary balance of 100.
        player.inventory.add(ItemStack(Items.GOLD_INGOT, 100))
        PointsState.get(server).addBalance(player.uuid, 50)

        // Each currency runs the same checks from its own starting balance.
        for ((currency, start) in listOf(MarketCurrency.PRIMARY to 100L, MarketCurrency.POINTS to 50L)) {
            assertEquals(start, EconomyApi.balance(player, currency))
            assertTrue(EconomyApi.canAfford(player, start, currency))
            assertFalse(EconomyApi.canAfford(player, start + 1, currency))
            // A failed charge must leave the balance untouched, as the next line checks.
            assertEquals(EconomyApi.ChargeResult.INSUFFICIENT_FUNDS, EconomyApi.charge(player, start + 1, currency, "test"))
            assertEquals(start, EconomyApi.balance(player, currency))
            assertEquals(EconomyApi.ChargeResult.SUCCESS, EconomyApi.charge(player, 30, currency, "test"))
            assertEquals(start - 30, EconomyApi.balance(player, currency))
        }
        // Int.MAX_VALUE + 1 is refused with its own result, not as too little money.
        assertEquals(EconomyApi.ChargeResult.AMOUNT_TOO_LARGE, EconomyApi.charge(player, Int.MAX_VALUE + 1L, MarketCurrency.PRIMARY, "test"))
        host.stop()
    }
}
