/*
 * Carries market, auction, buy-order, finance and card-tier settings from the server to the client
 * as a single custom packet payload. The data class holds the values. Its companion supplies the
 * payload type key and a StreamCodec: the encoder writes each field to a FriendlyByteBuf, and the
 * decoder reads them back in the same sequence before calling the constructor. The wire has no
 * field tags or per-field lengths, so the encoder and decoder must stay in lockstep. A field
 * added, removed or moved on one side only misaligns every value after it.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * This is a snapshot of server settings sent to the client as one packet. There are 12 doubles, 13
 * ints, 27 longs and 20 booleans, each one byte. That makes 12*8 + 13*4 + 27*8 + 20 = 384 fixed
 * bytes, plus the three strings.
 */
data class ServerConfigDataPayload(
    val pokemonFee: Double,
    val itemFee: Double,
    val maxPokemonListings: Int,
    val maxItemListings: Int,
    val listingDays: Int,
    val pendingDays: Int,
    val auctionFee: Double,
    val auctionMinBid: Int,
    val antiSnipe: Int,
    val maxAuctions: Int,
    val buyOrderFee: Double,
    val buyOrderExpiry: Int,
    val maxBuyOrders: Int,
    val eggTrading: Boolean,
    val auctionDurations: String,
    val idCardBackground: String,
    val financeEnabled: Boolean,
    val cashLoanEnabled: Boolean,
    val consumerLoanEnabled: Boolean,
    val loanPlans: String,
    val creditRecent30: Double,
    val creditHistory: Double,
    val creditDebt: Double,
    val creditMin: Long,
    val creditMax: Long,
    val creditCooldown: Long,
    val dailyDepositRate: Double,
    val tradePairWindowDays: Long,
    val tradePairMaxTrades: Long,
    val purpleCardCount: Long,
    val purpleCardCreditLimit: Long,
    val purpleCardSelfApply: Boolean,
    val purpleCardApplyAsset: Long,
    val purpleCardApplyVolume: Long,
    val purpleCardApplyCredit: Long,
    val purpleCardApplyDeposit: Long,
    val purpleCardApplyNoOverdue: Boolean,
    val purpleCardApplySeen: Long,
    val purpleCardApplyDex: Long,
    val purpleCardApplyFee: Long,
    val purpleCardRedoFee: Long,
    val purpleCardFeeDiscount: Double,
    val purpleCardShopDiscount: Double,
    val blackCardCount: Long,
    val blackCardCreditLimit: Long,
    val blackCardSelfApply: Boolean,
    val blackCardApplyAsset: Long,
    val blackCardApplyVolume: Long,
    val blackCardApplyCredit: Long,
    val blackCardApplyDeposit: Long,
    val blackCardApplyNoOverdue: Boolean,
    val blackCardApplySeen: Long,
    val blackCardApplyDex: Long,
    val blackCardApplyFee: Long,
    val blackCardRedoFee: Long,
    val blackCardFeeDiscount: Double,
    val blackCardShopDiscount: Double,
    val autoRepayMinBalance: Long,
    val ipDebtLimit: Long,
    val overdueFeeDouble: Int,
    val overdueFreeze: Int,
    val overdueBadDebt: Int,
    val shareCooldownSeconds: Int,
    val pokemonMarketEnabled: Boolean,
    val itemMarketEnabled: Boolean,
    val auctionEnabled: Boolean,
    val auctionPokemonEnabled: Boolean,
    val auctionItemEnabled: Boolean,
    val buyOrderEnabled: Boolean,
    val buyOrderPokemonEnabled: Boolean,
    val buyOrderItemEnabled: Boolean,
    val hoverStatsChart: Boolean,
    val photoEnabled: Boolean,
    val photoCaptureEnabled: Boolean,
    val teleportEnabled: Boolean,
) : CustomPacketPayload {
    // Returns the shared companion key, so every instance reports the same packet type whatever
    // its field values.
    override fun type(): CustomPacketPayload.Type<ServerConfigDataPayload> = ID
    companion object {
        /**
         * Type key built from CobbleMarket.id with the path server_config_data and handed out by
         * type() for every instance.
         */
        val ID = CustomPacketPayload.Type<ServerConfigDataPayload>(CobbleMarket.id("server_config_data"))
        /**
         * ofMember pairs an encoder that takes the payload and then the buffer with a decoder that
         * takes only the buffer. The two lambdas must list the same fields with the same types in
         * the same sequence, because reading an int where a long was written shifts every later
         * read by four bytes.
         */
        val CODEC = StreamCodec.ofMember<net.minecraft.network.FriendlyByteBuf, ServerConfigDataPayload>(
            { p, b ->
                b.writeDouble(p.pokemonFee); b.writeDouble(p.itemFee)
                // Offsets are fixed up to the first string. The two doubles fill bytes 0 to 15 and
                // these four ints fill 16 to 31, continuing until eggTrading lands on byte 68.
                b.writeInt(p.maxPokemonListings); b.writeInt(p.maxItemListings)
                b.writeInt(p.listingDays); b.writeInt(p.pendingDays)
                b.writeDouble(p.auctionFee); b.writeInt(p.auctionMinBid)
                b.writeInt(p.antiSnipe); b.writeInt(p.maxAuctions)
                b.writeDouble(p.buyOrderFee); b.writeInt(p.buyOrderExpiry)
                b.writeInt(p.maxBuyOrders); b.writeBoolean(p.eggTrading)
                // writeUtf emits a VarInt byte length followed by UTF-8 bytes, so offsets from
                // here on depend on content. For example, a 10-character ASCII value starting at
                // byte 69 takes 11 bytes and pushes idCardBackground to byte 80.
                b.writeUtf(p.auctionDurations); b.writeUtf(p.idCardBackground)
                b.writeBoolean(p.financeEnabled); b.writeBoolean(p.cashLoanEnabled)
                // loanPlans is the third and last string. Only 72 of the 384 fixed bytes come
                // before it, so a fixed-width tail of 312 bytes follows.
                b.writeBoolean(p.consumerLoanEnabled); b.writeUtf(p.loanPlans)
                b.writeDouble(p.creditRecent30); b.writeDouble(p.creditHistory)
                // creditCooldown follows creditDebt directly on the wire even though creditMin and
                // creditMax sit between them in the constructor. Those two are written near the
                // end instead, and the decoder mirrors that placement.
                b.writeDouble(p.creditDebt); b.writeLong(p.creditCooldown)
                b.writeDouble(p.dailyDepositRate)
                b.writeLong(p.tradePairWindowDays); b.writeLong(p.tradePairMaxTrades)
                b.writeLong(p.purpleCardCount); b.writeLong(p.purpleCardCreditLimit)
                // The purple tier writes 10 longs, 2 booleans and 2 doubles, 98 bytes in all. The
                // black tier below repeats the exact same sequence, so the two blocks share one
                // layout.
                b.writeBoolean(p.purpleCardSelfApply); b.writeLong(p.purpleCardApplyAsset)
                b.writeLong(p.purpleCardApplyVolume); b.writeLong(p.purpleCardApplyCredit)
                b.writeLong(p.purpleCardApplyDeposit); b.writeBoolean(p.purpleCardApplyNoOverdue)
                b.writeLong(p.purpleCardApplySeen); b.writeLong(p.purpleCardApplyDex)
                b.writeLong(p.purpleCardApplyFee); b.writeLong(p.purpleCardRedoFee)
                b.writeDouble(p.purpleCardFeeDiscount); b.writeDouble(p.purpleCardShopDiscount)
                b.writeLong(p.blackCardCount); b.writeLong(p.blackCardCreditLimit)
                b.writeBoolean(p.blackCardSelfApply); b.writeLong(p.blackCardApplyAsset)
                b.writeLong(p.blackCardApplyVolume); b.writeLong(p.blackCardApplyCredit); b.writeLong(p.blackCardApplyDeposit)
                b.writeBoolean(p.blackCardApplyNoOverdue); b.writeLong(p.blackCardApplySeen)
                b.writeLong(p.blackCardApplyDex); b.writeLong(p.blackCardApplyFee)
                b.writeLong(p.blackCardRedoFee); b.writeDouble(p.blackCardFeeDiscount)
                // creditMin and creditMax are written here, after the black tier's discounts,
                // rather than next to the other credit fields.
                b.writeDouble(p.blackCardShopDiscount); b.writeLong(p.creditMin); b.writeLong(p.creditMax); b.writeLong(p.autoRepayMinBalance); b.writeLong(p.ipDebtLimit)
                // These four values go out as 4-byte ints. Widening any of them to Long means
                // changing both this write and the matching readInt together.
                b.writeInt(p.overdueFeeDouble); b.writeInt(p.overdueFreeze); b.writeInt(p.overdueBadDebt); b.writeInt(p.shareCooldownSeconds)
                b.writeBoolean(p.pokemonMarketEnabled); b.writeBoolean(p.itemMarketEnabled)
                // The wire places buyOrderEnabled right after auctionEnabled, while the
                // constructor puts it after the two auction sub-flags. Because the decoder reads
                // into named locals, this only works if those locals reach the constructor under
                // the right names.
                b.writeBoolean(p.auctionEnabled); b.writeBoolean(p.buyOrderEnabled)
                b.writeBoolean(p.auctionPokemonEnabled); b.writeBoolean(p.auctionItemEnabled)
                b.writeBoolean(p.buyOrderPokemonEnabled); b.writeBoolean(p.buyOrderItemEnabled)
                b.writeBoolean(p.hoverStatsChart)
                b.writeBoolean(p.photoEnabled)
                b.writeBoolean(p.photoCaptureEnabled)
                // teleportEnabled is the last byte of the payload. A new field appended here must
                // also be appended at the end of the read lambda, or the client decodes a shorter
                // stream than the server sent.
                b.writeBoolean(p.teleportEnabled)
            },
            { b ->
                // Fields are read in wire order, which differs from the constructor order
                val pokemonFee = b.readDouble(); val itemFee = b.readDouble()
                val maxPokemonListings = b.readInt(); val maxItemListings = b.readInt()
                val listingDays = b.readInt(); val pendingDays = b.readInt()
                val auctionFee = b.readDouble(); val auctionMinBid = b.readInt()
                val antiSnipe = b.readInt(); val maxAuctions = b.readInt()
                val buyOrderFee = b.readDouble(); val buyOrderExpiry = b.readInt()
                val maxBuyOrders = b.readInt(); val eggTrading = b.readBoolean()
                // readUtf and writeUtf both apply the library's default length cap, so an
                // over-long string makes encoding or decoding fail instead of being cut short.
                val auctionDurations = b.readUtf(); val idCardBackground = b.readUtf()
                val financeEnabled = b.readBoolean(); val cashLoanEnabled = b.readBoolean()
                val consumerLoanEnabled = b.readBoolean(); val loanPlans = b.readUtf()
                val creditRecent30 = b.readDouble(); val creditHistory = b.readDouble()
                // creditCooldown is read as a long at this point to mirror the encoder. creditMin
                // and creditMax are not read until after blackCardShopDiscount.
                val creditDebt = b.readDouble(); val creditCooldown = b.readLong()
                val dailyDepositRate = b.readDouble()
                val tradePairWindowDays = b.readLong(); val tradePairMaxTrades = b.readLong()
                val purpleCardCount = b.readLong(); val purpleCardCreditLimit = b.readLong()
                val purpleCardSelfApply = b.readBoolean(); val purpleCardApplyAsset = b.readLong()
                val purpleCardApplyVolume = b.readLong(); val purpleCardApplyCredit = b.readLong()
                val purpleCardApplyDeposit = b.readLong(); val purpleCardApplyNoOverdue = b.readBoolean()
                val purpleCardApplySeen = b.readLong(); val purpleCardApplyDex = b.readLong()
                val purpleCardApplyFee = b.readLong(); val purpleCardRedoFee = b.readLong()
                val purpleCardFeeDiscount = b.readDouble(); val purpleCardShopDiscount = b.readDouble()
                val blackCardCount = b.readLong(); val blackCardCreditLimit = b.readLong()
                val blackCardSelfApply = b.readBoolean(); val blackCardApplyAsset = b.readLong()
                val blackCardApplyVolume = b.readLong(); val blackCardApplyCredit = b.readLong(); val blackCardApplyDeposit = b.readLong()
                val blackCardApplyNoOverdue = b.readBoolean(); val blackCardApplySeen = b.readLong()
                val blackCardApplyDex = b.readLong(); val blackCardApplyFee = b.readLong()
                val blackCardRedoFee = b.readLong(); val blackCardFeeDiscount = b.readDouble()
                // This read sequence of double, long, long is the one spot where creditMin and
                // creditMax come off the wire. Moving them here or in the encoder alone would
                // shift the tail.
                val blackCardShopDiscount = b.readDouble(); val creditMin = b.readLong(); val creditMax = b.readLong()
                val autoRepayMinBalance = b.readLong(); val ipDebtLimit = b.readLong()
                val overdueFeeDouble = b.readInt(); val overdueFreeze = b.readInt()
                val overdueBadDebt = b.readInt(); val shareCooldownSeconds = b.readInt()
                val pokemonMarketEnabled = b.readBoolean(); val itemMarketEnabled = b.readBoolean()
                val auctionEnabled = b.readBoolean(); val buyOrderEnabled = b.readBoolean()
                val auctionPokemonEnabled = b.readBoolean(); val auctionItemEnabled = b.readBoolean()
                val buyOrderPokemonEnabled = b.readBoolean(); val buyOrderItemEnabled = b.readBoolean()
                val hoverStatsChart = b.readBoolean()
                val photoEnabled = b.readBoolean()
                val photoCaptureEnabled = b.readBoolean()
                val teleportEnabled = b.readBoolean()
                // Arguments follow the declared constructor order, not the read order, so
                // creditMin and creditMax go right after creditDebt and buyOrderEnabled after
                // auctionItemEnabled. Arguments are positional, so swapping two locals of the same
                // type here would still compile but assign settings to the wrong fields.
                ServerConfigDataPayload(
                    pokemonFee, itemFee, maxPokemonListings, maxItemListings, listingDays, pendingDays,
                    auctionFee, auctionMinBid, antiSnipe, maxAuctions, buyOrderFee, buyOrderExpiry,
                    maxBuyOrders, eggTrading, auctionDurations, idCardBackground, financeEnabled, cashLoanEnabled,
                    consumerLoanEnabled, loanPlans, creditRecent30, creditHistory, creditDebt, creditMin,
                    creditMax, creditCooldown, dailyDepositRate,
                    tradePairWindowDays, tradePairMaxTrades, purpleCardCount, purpleCardCreditLimit, purpleCardSelfApply,
                    purpleCardApplyAsset, purpleCardApplyVolume, purpleCardApplyCredit, purpleCardApplyDeposit,
                    purpleCardApplyNoOverdue, purpleCardApplySeen, purpleCardApplyDex, purpleCardApplyFee,
                    purpleCardRedoFee, purpleCardFeeDiscount, purpleCardShopDiscount,
                    blackCardCount, blackCardCreditLimit, blackCardSelfApply, blackCardApplyAsset, blackCardApplyVolume,
                    blackCardApplyCredit, blackCardApplyDeposit, blackCardApplyNoOverdue, blackCardApplySeen, blackCardApplyDex,
                    blackCardApplyFee, blackCardRedoFee, blackCardFeeDiscount, blackCardShopDiscount,
                    autoRepayMinBalance, ipDebtLimit,
                    overdueFeeDouble, overdueFreeze, overdueBadDebt, shareCooldownSeconds,
                    pokemonMarketEnabled, itemMarketEnabled, auctionEnabled, auctionPokemonEnabled,
                    auctionItemEnabled, buyOrderEnabled, buyOrderPokemonEnabled, buyOrderItemEnabled,
                    hoverStatsChart, photoEnabled, photoCaptureEnabled, teleportEnabled,
                )
            }
        )
    }
}
