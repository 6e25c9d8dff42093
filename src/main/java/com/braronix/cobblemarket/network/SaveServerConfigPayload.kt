/*
 * Defines a network payload that carries one flat snapshot of market, auction, buy-order, finance,
 * card-tier and feature-toggle settings, together with the stream codec that turns it into bytes
 * and back. The writer lambda puts each property onto a FriendlyByteBuf as a fixed-width double,
 * int, long or boolean, or as a length-prefixed UTF string. The reader lambda pulls the values
 * back in exactly the same sequence to rebuild the data class. No field names travel on the wire,
 * so the byte layout is defined only by that sequence, and changing one side without the other
 * corrupts every later value. The type key returned by type() is what ties incoming bytes to this
 * codec.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Immutable holder with one property per setting. The constructor's parameter order is not the
 * wire order for the feature flags near the end. The codec performs no validation, so a negative
 * fee or a zero limit travels exactly as given.
 */
data class SaveServerConfigPayload(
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
    val creditMin: Long,
    val creditMax: Long,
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
    val teleportEnabled: Boolean
) : CustomPacketPayload {

    // Static members shared by every instance: the type key and the codec that registration and
    // sending refer to.
    companion object {
        /**
         * Type key built from the string passed to CobbleMarket.id; sender and receiver must use
         * the same key for this payload to be recognised.
         */
        val ID = CustomPacketPayload.Type<SaveServerConfigPayload>(CobbleMarket.id("save_server_config"))

        /**
         * ofMember takes an encoder that receives the payload first and the buffer second, then a
         * decoder that builds a new payload from the buffer. Both walk one buffer in sequence, so
         * each read must consume exactly the bytes its matching write produced. For example, the
         * first two writes produce 16 bytes as two 8-byte doubles, and the next four ints add
         * another 16 bytes. The decoder's first six reads must therefore be two readDouble calls
         * followed by four readInt calls.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SaveServerConfigPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeDouble(p.pokemonFee)
                buf.writeDouble(p.itemFee)
                // Listing limits and day counts are 4-byte ints, so their values are confined to
                // the Int range, unlike the long counters used in the finance section.
                buf.writeInt(p.maxPokemonListings)
                buf.writeInt(p.maxItemListings)
                buf.writeInt(p.listingDays)
                buf.writeInt(p.pendingDays)
                buf.writeDouble(p.auctionFee)
                buf.writeInt(p.auctionMinBid)
                buf.writeInt(p.antiSnipe)
                buf.writeInt(p.maxAuctions)
                buf.writeDouble(p.buyOrderFee)
                buf.writeInt(p.buyOrderExpiry)
                buf.writeInt(p.maxBuyOrders)
                buf.writeBoolean(p.eggTrading)
                // Strings go out as a VarInt byte length followed by UTF-8 bytes. Both writeUtf
                // and readUtf apply the library's default maximum of 32767 characters, so an
                // oversized value fails instead of being truncated.
                buf.writeUtf(p.auctionDurations)
                buf.writeUtf(p.idCardBackground)
                buf.writeBoolean(p.financeEnabled)
                buf.writeBoolean(p.cashLoanEnabled)
                buf.writeBoolean(p.consumerLoanEnabled)
                // loanPlans is carried as one opaque string; this codec never parses its contents.
                buf.writeUtf(p.loanPlans)
                buf.writeDouble(p.creditRecent30)
                buf.writeDouble(p.creditHistory)
                buf.writeDouble(p.creditDebt)
                // creditCooldown is an 8-byte long sitting between doubles. Reading it with
                // readDouble would not shift later fields, since the width is the same, but it
                // would turn the bits into a different number.
                buf.writeLong(p.creditCooldown)
                buf.writeDouble(p.dailyDepositRate)
                buf.writeLong(p.tradePairWindowDays)
                buf.writeLong(p.tradePairMaxTrades)
                // The purple tier is laid out as count, credit limit, self-apply flag, four
                // application thresholds, the no-overdue flag, four more longs, and then two
                // discount doubles. That is 10 longs, 2 booleans and 2 doubles, which comes to 98
                // bytes.
                buf.writeLong(p.purpleCardCount)
                buf.writeLong(p.purpleCardCreditLimit)
                buf.writeBoolean(p.purpleCardSelfApply)
                buf.writeLong(p.purpleCardApplyAsset)
                buf.writeLong(p.purpleCardApplyVolume)
                buf.writeLong(p.purpleCardApplyCredit)
                buf.writeLong(p.purpleCardApplyDeposit)
                buf.writeBoolean(p.purpleCardApplyNoOverdue)
                buf.writeLong(p.purpleCardApplySeen)
                buf.writeLong(p.purpleCardApplyDex)
                buf.writeLong(p.purpleCardApplyFee)
                buf.writeLong(p.purpleCardRedoFee)
                buf.writeDouble(p.purpleCardFeeDiscount)
                buf.writeDouble(p.purpleCardShopDiscount)
                // The black tier repeats the purple layout field for field, so the decoder reads
                // the same long/boolean/double pattern twice in a row.
                buf.writeLong(p.blackCardCount)
                buf.writeLong(p.blackCardCreditLimit)
                buf.writeBoolean(p.blackCardSelfApply)
                buf.writeLong(p.blackCardApplyAsset)
                buf.writeLong(p.blackCardApplyVolume)
                buf.writeLong(p.blackCardApplyCredit)
                buf.writeLong(p.blackCardApplyDeposit)
                buf.writeBoolean(p.blackCardApplyNoOverdue)
                buf.writeLong(p.blackCardApplySeen)
                buf.writeLong(p.blackCardApplyDex)
                buf.writeLong(p.blackCardApplyFee)
                buf.writeLong(p.blackCardRedoFee)
                buf.writeDouble(p.blackCardFeeDiscount)
                buf.writeDouble(p.blackCardShopDiscount)
                // Four longs for credit bounds, the auto-repay balance and the debt limit come
                // next, followed by four ints for the overdue thresholds and the share cooldown.
                // The widths here must match the reader's readLong and readInt positions one to
                // one.
                buf.writeLong(p.creditMin)
                buf.writeLong(p.creditMax)
                buf.writeLong(p.autoRepayMinBalance)
                buf.writeLong(p.ipDebtLimit)
                buf.writeInt(p.overdueFeeDouble)
                buf.writeInt(p.overdueFreeze)
                buf.writeInt(p.overdueBadDebt)
                buf.writeInt(p.shareCooldownSeconds)
                // The trailing toggles are one byte each, so the twelve booleans from here to the
                // end add 12 bytes.
                buf.writeBoolean(p.pokemonMarketEnabled)
                buf.writeBoolean(p.itemMarketEnabled)
                buf.writeBoolean(p.auctionEnabled)
                // buyOrderEnabled is written ahead of the two auction sub-flags, although the
                // class declares it after them. Moving this line alone would make the decoder's
                // named arguments assign these bytes to the wrong flags.
                buf.writeBoolean(p.buyOrderEnabled)
                buf.writeBoolean(p.auctionPokemonEnabled)
                buf.writeBoolean(p.auctionItemEnabled)
                buf.writeBoolean(p.buyOrderPokemonEnabled)
                buf.writeBoolean(p.buyOrderItemEnabled)
                buf.writeBoolean(p.hoverStatsChart)
                buf.writeBoolean(p.photoEnabled)
                buf.writeBoolean(p.photoCaptureEnabled)
                // Last field written. A new setting needs a write here, a read at the matching
                // point in the decoder, and a constructor parameter, all kept in the same relative
                // order.
                buf.writeBoolean(p.teleportEnabled)
            },
            { buf ->
                SaveServerConfigPayload(
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readDouble(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readDouble(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readLong(),
                    buf.readDouble(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    // Named so the reads follow the wire order, where buyOrderEnabled comes before the auction sub-flags
                    auctionEnabled = buf.readBoolean(),
                    buyOrderEnabled = buf.readBoolean(),
                    auctionPokemonEnabled = buf.readBoolean(),
                    auctionItemEnabled = buf.readBoolean(),
                    buyOrderPokemonEnabled = buf.readBoolean(),
                    buyOrderItemEnabled = buf.readBoolean(),
                    hoverStatsChart = buf.readBoolean(),
                    photoEnabled = buf.readBoolean(),
                    photoCaptureEnabled = buf.readBoolean(),
                    teleportEnabled = buf.readBoolean()
                )
            }
        )
    }

    // Every instance reports the shared ID, which is how the networking layer matches this payload
    // to CODEC.
    override fun type(): CustomPacketPayload.Type<SaveServerConfigPayload> = ID
}
