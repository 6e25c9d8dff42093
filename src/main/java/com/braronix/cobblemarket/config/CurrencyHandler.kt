package com.braronix.cobblemarket.config

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * The PRIMARY currency: gold ingots carried in the player's inventory. Paying takes ingots out;
 * being paid puts them in as far as the inventory has room, and what does not fit is left to the
 * caller (the market keeps it pending).
 */
object CurrencyHandler {
    private val CURRENCY = Items.GOLD_INGOT

    fun getBalance(player: ServerPlayer): BigInteger = BigInteger.valueOf(player.inventory.countItem(CURRENCY).toLong())

    /** Takes [amount] ingots, or nothing at all when the player has fewer. */
    fun remove(player: ServerPlayer, amount: Int): Boolean {
        if (amount <= 0 || player.inventory.countItem(CURRENCY) < amount) return false
        var left = amount
        for (slot in 0 until player.inventory.containerSize) {
            val stack = player.inventory.getItem(slot)
            if (left == 0) break
            if (stack.`is`(CURRENCY)) left -= stack.split(left).count
        }
        return true
    }

    /** Puts up to [amount] ingots in the inventory; returns how many went in. */
    fun give(player: ServerPlayer, amount: Long): Long {
        var given = 0L
        while (given < amount) {
            val stack = ItemStack(CURRENCY, minOf(amount - given, 64L).toInt())
            val offered = stack.count
            player.inventory.add(stack)
            given += offered - stack.count
            if (!stack.isEmpty) break
        }
        return given
    }

    fun goldCurrencyText(): Component = Component.translatable(CURRENCY.descriptionId)

    /** The currency's item id (`minecraft:gold_ingot`), as the client draws its unit from it. */
    fun currencyId(): String = BuiltInRegistries.ITEM.getKey(CURRENCY).toString()

    /** A short amount: 950, 12.5K, 3.2M, 1.1B. */
    fun goldAmount(amount: Any): Component {
        val value = BigDecimal(amount.toString())
        val units = listOf("B" to 1_000_000_000L, "M" to 1_000_000L, "K" to 1_000L)
        val (suffix, size) = units.firstOrNull { value.abs() >= BigDecimal.valueOf(it.second) } ?: return Component.literal(value.stripTrailingZeros().toPlainString())
        val short = value.divide(BigDecimal.valueOf(size), 1, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
        return Component.literal(short + suffix)
    }
}
