/*
 * Lets the server owner read and overwrite the market's server-wide configuration from a client
 * screen, over three packet types registered in register(). A request packet is answered with
 * snapshot(), a data payload built from the current CobbleMarketConfig values. A save packet goes
 * through applyAll(), which writes each field back into CobbleMarketConfig; the config is then
 * persisted and a fresh snapshot is returned. Both client packets are dropped silently unless
 * MarketPermissions.isServerOwner accepts the sender, and all config reads and writes run inside
 * player.server.execute.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.ui.IdCardBackgroundImage
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component

/**
 * Holds no state of its own; every value it reads or writes lives in CobbleMarketConfig, so
 * snapshot() and applyAll() must list the same fields for a save-then-reload round trip to show
 * what was saved.
 */
object ServerConfigNetwork {

    /**
     * Must run once during network setup, before any client can send these packets; it wires the
     * outgoing data type and both incoming handlers in one place.
     */
    fun register() {
        // The data type is registered before the handlers below that send it with sendToPlayer.
        registerS2CType(ServerConfigDataPayload.ID, ServerConfigDataPayload.CODEC)

        // Client -> server: owner requests the full server config.
        registerC2S(RequestServerConfigPayload.ID, RequestServerConfigPayload.CODEC) { _, player ->
            if (!MarketPermissions.isServerOwner(player)) return@registerC2S
            // Reply with the current values for every field.
            player.server.execute { sendToPlayer(player, snapshot()) }
        }

        // Client -> server: owner saves the full server config.
        registerC2S(SaveServerConfigPayload.ID, SaveServerConfigPayload.CODEC) { payload, player ->
            if (!MarketPermissions.isServerOwner(player)) return@registerC2S
            // The whole save runs as one task on the server thread, so the apply, the write to
            // disk and the replies happen in order, without another server task running between
            // them.
            player.server.execute {
                // Values are applied before CobbleMarketConfig.save() so the file receives the new
                // settings, and before snapshot() so the reply reflects them.
                applyAll(payload)
                // Persist the new values.
                CobbleMarketConfig.save()

                // Validate the ID-card background: if a non-blank value does not
                // resolve via the versioned loader, inform the op.
                val bgName = payload.idCardBackground.trim()
                // The check runs only after the value has been applied and saved, so an
                // unresolvable name is still kept in the config; the owner only gets a warning.
                // The check trims but the stored value is the raw string, so a name of only spaces
                // is stored as sent and triggers no warning.
                if (bgName.isNotEmpty() && IdCardBackgroundImage.loadVersioned(bgName) == null) {
                    // The false flag sends this to chat rather than the action bar, with the bad
                    // name passed as the translation argument.
                    player.displayClientMessage(
                        Component.translatable("cobblemarket.op.scfg_id_card_bg_bad", bgName)
                            .withStyle(ChatFormatting.RED), false
                    )
                }

                // The sender gets the result sound and then a fresh snapshot. Because the snapshot
                // is rebuilt from the config after applyAll, it shows normalised values, such as a
                // cleaned-up auction-duration list, rather than echoing the payload.
                sendResultSound(player)
                sendToPlayer(player, snapshot())
                // Push updated state to all players
                val server = player.server
                // Every online player, the sender included, receives marketStatePayload() built
                // after the new values are in place, so open screens of non-owners also pick up
                // the change.
                for (p in server.playerList.players) sendToPlayer(p, marketStatePayload())
            }
        }
    }

    /** Build a snapshot of the current in-memory config for sending to client. */
    fun snapshot() = ServerConfigDataPayload(
        pokemonFee = CobbleMarketConfig.pokemonListingFeePercent,
        itemFee = CobbleMarketConfig.itemListingFeePercent,
        maxPokemonListings = CobbleMarketConfig.maxPokemonListingsPerPlayer,
        maxItemListings = CobbleMarketConfig.maxItemListingsPerPlayer,
        listingDays = CobbleMarketConfig.listingDurationDays,
        pendingDays = CobbleMarketConfig.pendingReturnRetentionDays,
        auctionFee = CobbleMarketConfig.auctionFeePercent,
        auctionMinBid = CobbleMarketConfig.auctionMinBidIncrement,
        antiSnipe = CobbleMarketConfig.auctionAntiSnipeSeconds,
        maxAuctions = CobbleMarketConfig.maxAuctionsPerPlayer,
        buyOrderFee = CobbleMarketConfig.buyOrderFeePercent,
        buyOrderExpiry = CobbleMarketConfig.buyOrderExpiryDays,
        maxBuyOrders = CobbleMarketConfig.maxBuyOrdersPerPlayer,
        eggTrading = CobbleMarketConfig.eggTradingEnabled,
        auctionDurations = CobbleMarketConfig.auctionDurationOptions.joinToString(","),
        idCardBackground = CobbleMarketConfig.idCardBackground,
        financeEnabled = CobbleMarketConfig.financeEnabled,
        cashLoanEnabled = CobbleMarketConfig.cashLoanEnabled,
        consumerLoanEnabled = CobbleMarketConfig.consumerLoanEnabled,
        loanPlans = CobbleMarketConfig.loanPlansText(),
        creditRecent30 = CobbleMarketConfig.creditLimitRecent30Weight,
        creditHistory = CobbleMarketConfig.creditLimitHistoryWeight,
        creditDebt = CobbleMarketConfig.creditLimitDebtWeight,
        creditMin = CobbleMarketConfig.creditLimitMin,
        creditMax = CobbleMarketConfig.creditLimitMax,
        creditCooldown = CobbleMarketConfig.creditLimitCooldownHours,
        dailyDepositRate = CobbleMarketConfig.dailyDepositRate,
        tradePairWindowDays = CobbleMarketConfig.tradePairWindowDays,
        tradePairMaxTrades = CobbleMarketConfig.tradePairMaxTrades,
        purpleCardCount = CobbleMarketConfig.purpleCardCount,
        purpleCardCreditLimit = CobbleMarketConfig.purpleCardCreditLimit,
        purpleCardSelfApply = CobbleMarketConfig.purpleCardSelfApply,
        purpleCardApplyAsset = CobbleMarketConfig.purpleCardApplyAsset,
        purpleCardApplyVolume = CobbleMarketConfig.purpleCardApplyVolume,
        purpleCardApplyCredit = CobbleMarketConfig.purpleCardApplyCredit,
        purpleCardApplyDeposit = CobbleMarketConfig.purpleCardApplyDeposit,
        purpleCardApplyNoOverdue = CobbleMarketConfig.purpleCardApplyNoOverdue,
        purpleCardApplySeen = CobbleMarketConfig.purpleCardApplySeen,
        purpleCardApplyDex = CobbleMarketConfig.purpleCardApplyDex,
        purpleCardApplyFee = CobbleMarketConfig.purpleCardApplyFee,
        purpleCardRedoFee = CobbleMarketConfig.purpleCardRedoFee,
        purpleCardFeeDiscount = CobbleMarketConfig.purpleCardFeeDiscount,
        purpleCardShopDiscount = CobbleMarketConfig.purpleCardShopDiscount,
        blackCardCount = CobbleMarketConfig.blackCardCount,
        blackCardCreditLimit = CobbleMarketConfig.blackCardCreditLimit,
        blackCardSelfApply = CobbleMarketConfig.blackCardSelfApply,
        blackCardApplyAsset = CobbleMarketConfig.blackCardApplyAsset,
        blackCardApplyVolume = CobbleMarketConfig.blackCardApplyVolume,
        blackCardApplyCredit = CobbleMarketConfig.blackCardApplyCredit,
        blackCardApplyDeposit = CobbleMarketConfig.blackCardApplyDeposit,
        blackCardApplyNoOverdue = CobbleMarketConfig.blackCardApplyNoOverdue,
        blackCardApplySeen = CobbleMarketConfig.blackCardApplySeen,
        blackCardApplyDex = CobbleMarketConfig.blackCardApplyDex,
        blackCardApplyFee = CobbleMarketConfig.blackCardApplyFee,
        blackCardRedoFee = CobbleMarketConfig.blackCardRedoFee,
        blackCardFeeDiscount = CobbleMarketConfig.blackCardFeeDiscount,
        blackCardShopDiscount = CobbleMarketConfig.blackCardShopDiscount,
        autoRepayMinBalance = CobbleMarketConfig.autoRepayMinBalance,
        ipDebtLimit = CobbleMarketConfig.ipDebtLimit,
        overdueFeeDouble = CobbleMarketConfig.overdueFeeDoubleDays,
        overdueFreeze = CobbleMarketConfig.overdueFreezeDays,
        overdueBadDebt = CobbleMarketConfig.overdueBadDebtDays,
        shareCooldownSeconds = CobbleMarketConfig.shareCooldownSeconds,
        pokemonMarketEnabled = CobbleMarketConfig.pokemonMarketEnabled,
        itemMarketEnabled = CobbleMarketConfig.itemMarketEnabled,
        auctionEnabled = CobbleMarketConfig.auctionEnabled,
        auctionPokemonEnabled = CobbleMarketConfig.auctionPokemonEnabled,
        auctionItemEnabled = CobbleMarketConfig.auctionItemEnabled,
        buyOrderEnabled = CobbleMarketConfig.buyOrderEnabled,
        buyOrderPokemonEnabled = CobbleMarketConfig.buyOrderPokemonEnabled,
        buyOrderItemEnabled = CobbleMarketConfig.buyOrderItemEnabled,
        hoverStatsChart = CobbleMarketConfig.hoverStatsChart,
        photoEnabled = CobbleMarketConfig.photoEnabled,
        photoCaptureEnabled = CobbleMarketConfig.photoCaptureEnabled,
        teleportEnabled = CobbleMarketConfig.teleportEnabled,
    )

    /**
     * Copies each payload field onto the matching CobbleMarketConfig property with no range checks
     * here. Only the auction-duration list and the loan plans are parsed from text, and one guard
     * call runs at the end. Its assignment order differs from snapshot(), and some enable flags
     * are written after their sub-flags.
     */
    private fun applyAll(p: SaveServerConfigPayload) {
        CobbleMarketConfig.pokemonListingFeePercent = p.pokemonFee
        CobbleMarketConfig.itemListingFeePercent = p.itemFee
        CobbleMarketConfig.maxPokemonListingsPerPlayer = p.maxPokemonListings
        CobbleMarketConfig.maxItemListingsPerPlayer = p.maxItemListings
        CobbleMarketConfig.listingDurationDays = p.listingDays
        CobbleMarketConfig.pendingReturnRetentionDays = p.pendingDays
        CobbleMarketConfig.auctionFeePercent = p.auctionFee
        CobbleMarketConfig.auctionMinBidIncrement = p.auctionMinBid
        CobbleMarketConfig.auctionAntiSnipeSeconds = p.antiSnipe
        CobbleMarketConfig.maxAuctionsPerPlayer = p.maxAuctions
        CobbleMarketConfig.buyOrderFeePercent = p.buyOrderFee
        CobbleMarketConfig.buyOrderExpiryDays = p.buyOrderExpiry
        CobbleMarketConfig.maxBuyOrdersPerPlayer = p.maxBuyOrders
        CobbleMarketConfig.eggTradingEnabled = p.eggTrading
        // Reverses the joinToString(",") done in snapshot(): each comma piece is trimmed, and
        // pieces that are not integers are dropped instead of failing the save. For example, "1,
        // 3,,abc,7" becomes [1, 3, 7], and an empty string yields an empty list, because its
        // single blank piece is skipped.
        CobbleMarketConfig.auctionDurationOptions = p.auctionDurations.split(",").mapNotNull { it.trim().toIntOrNull() }
        // Stored untrimmed; the trimmed form is used only for the background check in the save
        // handler.
        CobbleMarketConfig.idCardBackground = p.idCardBackground
        CobbleMarketConfig.financeEnabled = p.financeEnabled
        CobbleMarketConfig.creditLimitCooldownHours = p.creditCooldown
        CobbleMarketConfig.dailyDepositRate = p.dailyDepositRate
        CobbleMarketConfig.tradePairWindowDays = p.tradePairWindowDays
        CobbleMarketConfig.tradePairMaxTrades = p.tradePairMaxTrades
        CobbleMarketConfig.purpleCardCount = p.purpleCardCount
        CobbleMarketConfig.purpleCardCreditLimit = p.purpleCardCreditLimit
        CobbleMarketConfig.purpleCardSelfApply = p.purpleCardSelfApply
        CobbleMarketConfig.purpleCardApplyAsset = p.purpleCardApplyAsset
        CobbleMarketConfig.purpleCardApplyVolume = p.purpleCardApplyVolume
        CobbleMarketConfig.purpleCardApplyCredit = p.purpleCardApplyCredit
        CobbleMarketConfig.purpleCardApplyDeposit = p.purpleCardApplyDeposit
        CobbleMarketConfig.purpleCardApplyNoOverdue = p.purpleCardApplyNoOverdue
        CobbleMarketConfig.purpleCardApplySeen = p.purpleCardApplySeen
        CobbleMarketConfig.purpleCardApplyDex = p.purpleCardApplyDex
        CobbleMarketConfig.purpleCardApplyFee = p.purpleCardApplyFee
        CobbleMarketConfig.purpleCardRedoFee = p.purpleCardRedoFee
        CobbleMarketConfig.purpleCardFeeDiscount = p.purpleCardFeeDiscount
        CobbleMarketConfig.purpleCardShopDiscount = p.purpleCardShopDiscount
        CobbleMarketConfig.blackCardCount = p.blackCardCount
        CobbleMarketConfig.blackCardCreditLimit = p.blackCardCreditLimit
        CobbleMarketConfig.blackCardSelfApply = p.blackCardSelfApply
        CobbleMarketConfig.blackCardApplyAsset = p.blackCardApplyAsset
        CobbleMarketConfig.blackCardApplyVolume = p.blackCardApplyVolume
        CobbleMarketConfig.blackCardApplyCredit = p.blackCardApplyCredit
        CobbleMarketConfig.blackCardApplyDeposit = p.blackCardApplyDeposit
        CobbleMarketConfig.blackCardApplyNoOverdue = p.blackCardApplyNoOverdue
        CobbleMarketConfig.blackCardApplySeen = p.blackCardApplySeen
        CobbleMarketConfig.blackCardApplyDex = p.blackCardApplyDex
        CobbleMarketConfig.blackCardApplyFee = p.blackCardApplyFee
        CobbleMarketConfig.blackCardRedoFee = p.blackCardRedoFee
        CobbleMarketConfig.blackCardFeeDiscount = p.blackCardFeeDiscount
        CobbleMarketConfig.blackCardShopDiscount = p.blackCardShopDiscount
        CobbleMarketConfig.cashLoanEnabled = p.cashLoanEnabled
        CobbleMarketConfig.consumerLoanEnabled = p.consumerLoanEnabled
        // Loan plans travel as text, read with loanPlansText() in snapshot() and handed back
        // through setLoanPlansText here, rather than by a direct field assignment.
        CobbleMarketConfig.setLoanPlansText(p.loanPlans)
        CobbleMarketConfig.creditLimitRecent30Weight = p.creditRecent30
        CobbleMarketConfig.creditLimitHistoryWeight = p.creditHistory
        CobbleMarketConfig.creditLimitDebtWeight = p.creditDebt
        CobbleMarketConfig.creditLimitMin = p.creditMin
        CobbleMarketConfig.creditLimitMax = p.creditMax
        CobbleMarketConfig.autoRepayMinBalance = p.autoRepayMinBalance
        CobbleMarketConfig.ipDebtLimit = p.ipDebtLimit
        CobbleMarketConfig.overdueFeeDoubleDays = p.overdueFeeDouble
        CobbleMarketConfig.overdueFreezeDays = p.overdueFreeze
        CobbleMarketConfig.overdueBadDebtDays = p.overdueBadDebt
        CobbleMarketConfig.shareCooldownSeconds = p.shareCooldownSeconds
        CobbleMarketConfig.pokemonMarketEnabled = p.pokemonMarketEnabled
        CobbleMarketConfig.itemMarketEnabled = p.itemMarketEnabled
        CobbleMarketConfig.auctionPokemonEnabled = p.auctionPokemonEnabled
        CobbleMarketConfig.auctionItemEnabled = p.auctionItemEnabled
        CobbleMarketConfig.auctionEnabled = p.auctionEnabled
        CobbleMarketConfig.buyOrderPokemonEnabled = p.buyOrderPokemonEnabled
        CobbleMarketConfig.buyOrderItemEnabled = p.buyOrderItemEnabled
        CobbleMarketConfig.buyOrderEnabled = p.buyOrderEnabled
        CobbleMarketConfig.hoverStatsChart = p.hoverStatsChart
        CobbleMarketConfig.photoEnabled = p.photoEnabled
        CobbleMarketConfig.photoCaptureEnabled = p.photoCaptureEnabled
        CobbleMarketConfig.teleportEnabled = p.teleportEnabled
        // Called last, after every purple-card and black-card field has been assigned, so the
        // guard works on the complete new set of card settings rather than a mix of old and new
        // values.
        CobbleMarketConfig.enforceCardApplySeenGuard()
    }
}
