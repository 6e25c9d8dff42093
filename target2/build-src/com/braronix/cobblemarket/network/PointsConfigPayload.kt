package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * S->C：服务端下发的最新配置（tiers 已含 points/priceCents/qr/icon）。
 *
 * 编码顺序固定不要变：
 *   pointsEnabled:       Boolean
 *   shopEnabled:         Boolean
 *   payQrImage:          String (≤128)
 *   defaultIcon:         String (≤128)
 *   orderTimeoutMinutes: Long
 *   currencyLabel:       String (≤32)
 *   pointsMarketEnabled: Boolean
 *   rpAsQuestCurrency:   Boolean
 *   pointsPokemonFee:    Double
 *   pointsItemFee:       Double
 *   pointsAuctionFee:    Double
 *   pointsBuyOrderFee:   Double
 *   tiers.count:         Int (0..64) + Σ(name≤32, priceCents:Long, points:Long, qr≤128, icon≤128)
 *   pointsRewardsEnabled: Boolean
 *   mainShopEnabled:     Boolean
 */
data class PointsConfigPayload(
    val pointsEnabled: Boolean,
    val shopEnabled: Boolean,
    val payQrImage: String,
    val defaultIcon: String,
    val orderTimeoutMinutes: Long,
    val tiers: List<PointsTierConfig>,
    val currencyLabel: String,
    val pointsMarketEnabled: Boolean = false,
    val rpAsQuestCurrency: Boolean = false,
    // 点券市场费率
    val pointsPokemonFee: Double = 0.0,
    val pointsItemFee: Double = 0.0,
    val pointsAuctionFee: Double = 0.0,
    val pointsBuyOrderFee: Double = 0.0,
    val pointsRewardsEnabled: Boolean = false,
    // 主商店开关（独立于 shopEnabled），默认 false。
    val mainShopEnabled: Boolean = false,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PointsConfigPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PointsConfigPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("points_config"))

        /**
         * Fields go on the wire in a different order from the constructor: tiers come after the
         * four fees, not after orderTimeoutMinutes. The reader must mirror this writer exactly,
         * because a single shifted field misreads every field after it.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PointsConfigPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeBoolean(p.pointsEnabled)
                b.writeBoolean(p.shopEnabled)
                // writeUtf throws if the string is longer than the given limit. Each limit here
                // must equal the one the reader passes to readUtf.
                b.writeUtf(p.payQrImage, 128)
                b.writeUtf(p.defaultIcon, 128)
                b.writeLong(p.orderTimeoutMinutes)
                b.writeUtf(p.currencyLabel, 32)
                b.writeBoolean(p.pointsMarketEnabled)
                b.writeBoolean(p.rpAsQuestCurrency)
                b.writeDouble(p.pointsPokemonFee)
                b.writeDouble(p.pointsItemFee)
                b.writeDouble(p.pointsAuctionFee)
                b.writeDouble(p.pointsBuyOrderFee)
                // The writer does not cap the tier count, but the reader rejects any count above
                // 64. The sender must keep the list at 64 tiers or fewer.
                b.writeInt(p.tiers.size)
                p.tiers.forEach {
                    b.writeUtf(it.name, 32); b.writeLong(it.priceCents)
                    b.writeLong(it.points); b.writeUtf(it.qr, 128); b.writeUtf(it.icon, 128)
                }
                // These two booleans come after the tier list, so the reader takes them only once
                // the loop has finished.
                b.writeBoolean(p.pointsRewardsEnabled)
                b.writeBoolean(p.mainShopEnabled)
            },
            { b ->
                val pointsEnabled = b.readBoolean(); val shopEnabled = b.readBoolean()
                val payQrImage = b.readUtf(128); val defaultIcon = b.readUtf(128)
                val timeout = b.readLong(); val currencyLabel = b.readUtf(32)
                val pointsMarketEnabled = b.readBoolean(); val rpAsQuestCurrency = b.readBoolean()
                val pointsPokemonFee = b.readDouble(); val pointsItemFee = b.readDouble()
                val pointsAuctionFee = b.readDouble(); val pointsBuyOrderFee = b.readDouble()
                val count = b.readInt()
                // A negative or oversized count fails here, before the ArrayList is allocated. A
                // count of 0 gives an empty list.
                require(count in 0..64) { "tier count out of range: $count" }
                val tiers = ArrayList<PointsTierConfig>(count)
                repeat(count) {
                    // Arguments are read left to right in the wire order: name, priceCents,
                    // points, qr, icon.
                    tiers.add(PointsTierConfig(b.readUtf(32), b.readLong(), b.readLong(),
                        b.readUtf(128), b.readUtf(128)))
                }
                val pointsRewardsEnabled = b.readBoolean()
                val mainShopEnabled = b.readBoolean()
                // Arguments are positional, so timeout, tiers and currencyLabel must stay in
                // constructor order, not wire order.
                PointsConfigPayload(
                    pointsEnabled, shopEnabled, payQrImage, defaultIcon,
                    timeout, tiers, currencyLabel,
                    pointsMarketEnabled, rpAsQuestCurrency,
                    pointsPokemonFee, pointsItemFee, pointsAuctionFee, pointsBuyOrderFee,
                    pointsRewardsEnabled,
                    mainShopEnabled,
                )
            },
        )
    }
}
