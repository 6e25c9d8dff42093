package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CurrencyHandler
import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.util.PersistHelper
import java.math.BigInteger
import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/**
 * Currency routing for the markets: balance reads, debits and credits for PRIMARY and POINTS,
 * plus the rules that gate PRIMARY-only features (Meowth pay, fee discounts).
 */
object CurrencyService {
    /** Private-Use-Area glyph that renders the points badge in the custom `cobblemarket:points` font. */
    private const val POINTS_GLYPH = "\uE000"
    private val POINTS_FONT = ResourceLocation.fromNamespaceAndPath("cobblemarket", "points")

    /** White (un-tinted) custom-font points badge. */
    fun pointsIcon(): Component =
        Component.literal(POINTS_GLYPH).withStyle { it.withFont(POINTS_FONT).withColor(0xFFFFFF) }

    /** Private-Use-Area glyph for the `cobblemarket:points_title` font, rendered un-tinted. */
    private val POINTS_TITLE_FONT = ResourceLocation.fromNamespaceAndPath("cobblemarket", "points_title")
    private const val POINTS_TITLE_GLYPH = "\uE001"
    fun pointsTitleIcon(): Component =
        Component.literal(POINTS_TITLE_GLYPH).withStyle { it.withFont(POINTS_TITLE_FONT).withColor(0xFFFFFF) }

    /** Formatted amount followed by the currency unit, e.g. "12.5K 金币". */
    fun amountText(amount: Any, currency: MarketCurrency): Component {
        val unit = when (currency) {
            MarketCurrency.PRIMARY -> CurrencyHandler.goldCurrencyText()
            MarketCurrency.POINTS -> pointsIcon()
        }
        // The empty root has no style, so the amount and the unit each keep their own formatting.
        return Component.literal("").append(CurrencyHandler.goldAmount(amount)).append(" ").append(unit)
    }

    /** Current balance of a player in the given currency. */
    fun balance(player: ServerPlayer, currency: MarketCurrency): BigInteger =
        when (currency) {
            MarketCurrency.PRIMARY -> CurrencyHandler.getBalance(player)
            MarketCurrency.POINTS -> {
                // Points are stored as a long and widened here so both currencies share the
                // BigInteger return type.
                val state = PointsState.get(player.server)
                BigInteger.valueOf(state.getBalance(player.uuid))
            }
        }

    /** Currency-unit display component; PRIMARY routes through CurrencyHandler. */
    fun unitText(currency: MarketCurrency): Component =
        when (currency) {
            MarketCurrency.PRIMARY -> CurrencyHandler.goldCurrencyText()
            MarketCurrency.POINTS -> pointsIcon()
        }

    /** Deduct `amount` of `currency` from the player. Returns true on success. */
    fun remove(player: ServerPlayer, currency: MarketCurrency, amount: Long): Boolean {
        // Zero and negative debits are rejected before any backend is touched, so they never count
        // as success.
        if (amount <= 0) return false
        return when (currency) {
            // The handler takes an Int, so amounts above Int.MAX_VALUE fail here instead of being
            // truncated by toInt.
            MarketCurrency.PRIMARY -> amount <= Int.MAX_VALUE && CurrencyHandler.remove(player, amount.toInt())
            MarketCurrency.POINTS -> PointsState.get(player.server).removeBalance(player.uuid, amount)
        }
    }

    /**
     * Grant `amount` of `currency` directly to the player (not routed through the pending-balance
     * ledger). Returns the amount the player actually received: the full amount for POINTS,
     * whatever `give()` returns for PRIMARY.
     */
    fun give(player: ServerPlayer, currency: MarketCurrency, amount: Long): Long {
        if (amount <= 0) return 0
        return when (currency) {
            MarketCurrency.PRIMARY -> CurrencyHandler.give(player, amount)
            MarketCurrency.POINTS -> {
                PointsState.get(player.server).addBalance(player.uuid, amount)
                amount
            }
        }
    }

    /**
     * Credit `amount` of `currency` to the seller. PRIMARY goes to the pending ledger first and is
     * paid out immediately if the seller is online; POINTS is added to the points balance directly.
     * Returns the amount still left pending.
     */
    fun creditSeller(server: MinecraftServer, playerUuid: UUID, currency: MarketCurrency, amount: Long): Long {
        if (amount <= 0) return 0
        return when (currency) {
            MarketCurrency.PRIMARY -> {
                val state = MarketState.get(server)
                // The amount is recorded as pending before any payout attempt, so an offline
                // seller or a failed give still keeps the money owed.
                state.addPendingBalance(playerUuid, amount)
                // An absent or removed seller leaves the whole amount pending.
                val sellerPlayer = server.playerList.getPlayer(playerUuid) ?: return amount
                if (sellerPlayer.isRemoved) return amount
                val given = try {
                    CurrencyHandler.give(sellerPlayer, amount)
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("Auto-credit failed for {}: {}", playerUuid, e.message)
                    0L
                }
                // Only what was actually given is claimed; with amount 1000 and 600 given, 600 is
                // claimed and 400 is returned.
                if (given > 0) state.claimPendingBalance(playerUuid, given)
                val remaining = amount - given
                if (given > 0) CobbleMarket.LOGGER.info(
                    "Auto-credited {} {} to {} ({} left pending)", given, currency, playerUuid, remaining
                )
                // A save is requested only when part of the credit is still owed.
                if (remaining > 0) PersistHelper.requestSave(server)
                remaining
            }
            MarketCurrency.POINTS -> {
                // Points have no pending ledger and are credited even while the seller is offline,
                // so nothing stays pending.
                PointsState.get(server).addBalance(playerUuid, amount)
                0L
            }
        }
    }

    /** PRIMARY is the only currency eligible for the Meowth card pay flow. */
    fun supportsMeowthPay(currency: MarketCurrency): Boolean = currency == MarketCurrency.PRIMARY

    /** PRIMARY is the only currency that respects 紫卡/黑卡 fee discounts. */
    fun supportsFeeDiscount(currency: MarketCurrency): Boolean = currency == MarketCurrency.PRIMARY
}
