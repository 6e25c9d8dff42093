/*
 * Keeps the market's server settings as mutable properties of one shared object and stores them in
 * a JSON file. `load` and `save` use reflection over the object's static backing fields, so each
 * such property becomes a JSON key named after its field without further code. Gson reads and
 * writes each value by the field's generic type. A missing file is first written out with the
 * current values. Loan plans also round-trip through a short text form.
 */
package com.braronix.cobblemarket.config

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.platform.configDir
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.util.UUID

/**
 * The server's settings, kept in `config/cobblemarket.json`. Every property below is one key of the
 * file; a key the file lacks keeps its default. `serverOwners` is edited by hand (player UUIDs).
 */
object CobbleMarketConfig {
    // Player market
    var pokemonListingFeePercent = 5.0
    var itemListingFeePercent = 5.0
    var maxPokemonListingsPerPlayer = 0
    var maxItemListingsPerPlayer = 0
    var listingDurationDays = 14
    var pendingReturnRetentionDays = 30
    var eggTradingEnabled = false
    var marketEnabled = true
    var pokemonMarketEnabled = true
    var itemMarketEnabled = true
    var hoverStatsChart = false

    // Auctions and buy orders
    var auctionFeePercent = 5.0
    var auctionMinBidIncrement = 100
    var auctionAntiSnipeSeconds = 120
    var maxAuctionsPerPlayer = 3
    var auctionDurationOptions: List<Int> = listOf(720, 1440, 2880, 4320)
    var auctionEnabled = true
    var auctionPokemonEnabled = true
    var auctionItemEnabled = true
    var buyOrderFeePercent = 5.0
    var buyOrderExpiryDays = 3
    var maxBuyOrdersPerPlayer = 5
    var buyOrderEnabled = true
    var buyOrderPokemonEnabled = true
    var buyOrderItemEnabled = true

    // Finance
    var financeEnabled = false
    var cashLoanEnabled = true
    var consumerLoanEnabled = true
    var loanPlans: List<LoanPlan> = emptyList()
        /**
         * Only `setLoanPlansText` and `load` change this: `load` writes the backing field through
         * reflection, which goes around the private setter.
         */
        private set
    /**
     * The limit is recent × this + all counted × history weight − debt × debt weight, clamped to
     * [creditLimitMin, creditLimitMax]. For example, 10,000 recent, 50,000 in all and 2,000 of
     * debt give 5,000 + 5,000 − 600 = 9,400.
     */
    var creditLimitRecent30Weight = 0.5
    var creditLimitHistoryWeight = 0.1
    var creditLimitDebtWeight = 0.3
    var creditLimitMin = 0L
    var creditLimitMax = 100_000L
    var creditLimitCooldownHours = 24L
    /**
     * FinanceState multiplies principal by this rate and by whole elapsed days, so 10,000 held for
     * 30 days earns 30.
     */
    var dailyDepositRate = 0.0001
    /**
     * When a pair already has tradePairMaxTrades trades inside this window, each further trade is
     * still recorded but counts 0 toward credit.
     */
    var tradePairWindowDays = 30L
    var tradePairMaxTrades = 3L
    var autoRepayMinBalance = 1000L
    var ipDebtLimit = 100_000L
    var overdueFeeDoubleDays = 7
    var overdueFreezeDays = 14
    var overdueBadDebtDays = 30

    // Cards
    var purpleCardCount = 20L
    var purpleCardCreditLimit = 1_000_000L
    var purpleCardSelfApply = false
    var purpleCardApplyAsset = 0L
    var purpleCardApplyVolume = 0L
    var purpleCardApplyCredit = 0L
    var purpleCardApplyDeposit = 0L
    var purpleCardApplyNoOverdue = false
    var purpleCardApplySeen = 0L
    var purpleCardApplyDex = 0L
    var purpleCardApplyFee = 0L
    var purpleCardRedoFee = 0L
    var purpleCardFeeDiscount = 0.0
    var purpleCardShopDiscount = 0.0
    var blackCardCount = 5L
    var blackCardCreditLimit = 5_000_000L
    var blackCardSelfApply = false
    var blackCardApplyAsset = 0L
    var blackCardApplyVolume = 0L
    var blackCardApplyCredit = 0L
    var blackCardApplyDeposit = 0L
    var blackCardApplyNoOverdue = false
    var blackCardApplySeen = 0L
    var blackCardApplyDex = 0L
    var blackCardApplyFee = 0L
    var blackCardRedoFee = 0L
    var blackCardFeeDiscount = 0.0
    var blackCardShopDiscount = 0.0

    // ID card, sharing, photos, teleports
    var idCardBackground = ""
    var shareEnabled = true
    var shareCooldownSeconds = 10
    var photoEnabled = true
    var photoCaptureEnabled = true
    var teleportEnabled = true

    // Points (RP)
    var pointsEnabled = false
    var pointsMarketEnabled = false
    var rpAsQuestCurrency = false
    var pointsRewardsEnabled = false
    var pointsPokemonListingFeePercent = 0.0
    var pointsItemListingFeePercent = 0.0
    var pointsAuctionFeePercent = 0.0
    var pointsBuyOrderFeePercent = 0.0
    var pointsShopEnabled = false
    var pointsMainShopEnabled = true
    var pointsShopPayQrImage = ""
    var pointsShopDefaultIcon = ""
    var pointsShopOrderTimeoutMinutes = 15L
    var pointsShopCurrencyLabel = ""
    var pointsShopTiers: List<ShopTier> = emptyList()
    var pointsExternalSecret = ""
    var pointsExternalMaxDays = 0
    var pointsRankingExportMinutes = 5
    var cobecoCurrency = "PCO"

    /** UUIDs of the players who own the server; only the file sets them. */
    var serverOwners: List<String> = emptyList()

    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * A getter with no backing field, so it never enters `settings` and `configDir()` is resolved
     * on each access.
     */
    private val file get() = configDir().resolve("cobblemarket.json")

    /** Every setting, as the fields that back the properties above. */
    private val settings = CobbleMarketConfig::class.java.declaredFields.filter {
        Modifier.isStatic(it.modifiers) && it.name != "INSTANCE" && it.name != "gson" && it.name != "settings"
    }.onEach { it.isAccessible = true }

    /**
     * Entries are trimmed and compared case-insensitively, so hand-typed UUIDs with spaces or
     * capitals still match.
     */
    fun isServerOwner(uuid: UUID): Boolean = serverOwners.any { it.trim().equals(uuid.toString(), ignoreCase = true) }

    /** Loan plans as text: `periods:feeRate` pairs joined by commas, e.g. `3:0.05,6:0.08`. */
    fun loanPlansText(): String = loanPlans.joinToString(",") { "${it.periods}:${it.feeRate}" }

    /** Parses [loanPlansText]'s form; a pair that does not parse, or has no periods, is dropped. */
    fun setLoanPlansText(text: String) {
        // "3:0.05,6:x,0:0.1,12:-1" keeps 3:0.05 and 12:0.0, since a bad rate or non-positive
        // periods drops a pair. Empty text yields no plans, and duplicate periods are all kept.
        loanPlans = text.split(",").mapNotNull { pair ->
            val (periods, rate) = pair.split(":").takeIf { it.size == 2 } ?: return@mapNotNull null
            val p = periods.trim().toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            LoanPlan(p, rate.trim().toDoubleOrNull()?.coerceAtLeast(0.0) ?: return@mapNotNull null)
        }
    }

    /** A player cannot have caught more species than they have seen: the seen bar is at least the dex bar. */
    fun enforceCardApplySeenGuard() {
        // Run this after the dex bars change or are loaded; it only ever raises the seen bars.
        purpleCardApplySeen = maxOf(purpleCardApplySeen, purpleCardApplyDex)
        blackCardApplySeen = maxOf(blackCardApplySeen, blackCardApplyDex)
    }

    fun load() {
        // First run writes the defaults and reads nothing back.
        if (!Files.exists(file)) return save()
        try {
            val json = JsonParser.parseString(Files.readString(file)).asJsonObject
            // A key the file lacks leaves its field as is, and keys with no matching field are
            // ignored.
            for (f in settings) json.get(f.name)?.let { f.set(null, gson.fromJson(it, f.genericType)) }
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Could not read {}; keeping defaults", file, e)
        }
    }

    fun save() {
        val json = JsonObject()
        // Every setting is written, so a load followed by a save fills in any keys the file
        // lacked.
        for (f in settings) json.add(f.name, gson.toJsonTree(f.get(null), f.genericType))
        // Creates the config directory when absent; the write then replaces any existing file.
        Files.createDirectories(file.parent)
        Files.writeString(file, gson.toJson(json))
    }
}
