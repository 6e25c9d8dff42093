package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 保存 points 配置段：开关、支付二维码、商品默认图标、订单超时、tier 列表、货币名称及费率。
 * tier 数量在解码时限制为 0..64。
 */
data class SavePointsConfigPayload(
    val pointsEnabled: Boolean,
    val shopEnabled: Boolean,
    val payQrImage: String,
    val defaultIcon: String,
    val orderTimeoutMinutes: Long,
    val tiers: List<PointsTierConfig>,
    val currencyLabel: String,
    val pointsMarketEnabled: Boolean = false,
    val rpAsQuestCurrency: Boolean = false,
    // 四个点券费率
    val pointsPokemonFee: Double = 0.0,
    val pointsItemFee: Double = 0.0,
    val pointsAuctionFee: Double = 0.0,
    val pointsBuyOrderFee: Double = 0.0,
    // 积分兑换模块开关
    val pointsRewardsEnabled: Boolean = false,
    // 主商店模块开关
    val mainShopEnabled: Boolean = false,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SavePointsConfigPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SavePointsConfigPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("save_points_config"))

        /**
         * The decoder reads fields in exactly the order the encoder writes them, so adding,
         * removing or moving a field means changing both lambdas together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SavePointsConfigPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    b.writeBoolean(p.pointsEnabled)
                    b.writeBoolean(p.shopEnabled)
                    // Each string limit here must match the one given to readUtf below; writeUtf
                    // throws when a string is longer than its limit.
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
                    // Only the decoder checks this count, so a list of more than 64 tiers still
                    // encodes but is rejected when read.
                    b.writeInt(p.tiers.size)
                    for (t in p.tiers) {
                        b.writeUtf(t.name, 32)
                        b.writeLong(t.priceCents)
                        b.writeLong(t.points)
                        b.writeUtf(t.qr, 128)
                        b.writeUtf(t.icon, 128)
                    }
                    // These two flags come after the tier list on the wire, so every tier must be
                    // read before them.
                    b.writeBoolean(p.pointsRewardsEnabled)
                    b.writeBoolean(p.mainShopEnabled)
                },
                { b ->
                    val pointsEnabled = b.readBoolean()
                    val shopEnabled = b.readBoolean()
                    val payQrImage = b.readUtf(128)
                    val defaultIcon = b.readUtf(128)
                    val timeout = b.readLong()
                    val currencyLabel = b.readUtf(32)
                    val pointsMarketEnabled = b.readBoolean()
                    val rpAsQuestCurrency = b.readBoolean()
                    val pointsPokemonFee = b.readDouble()
                    val pointsItemFee = b.readDouble()
                    val pointsAuctionFee = b.readDouble()
                    val pointsBuyOrderFee = b.readDouble()
                    val count = b.readInt()
                    // Checked before the list is allocated, so a negative or huge count from the
                    // buffer fails here instead of sizing the list below.
                    require(count in 0..64) { "tier count out of range: $count" }
                    val tiers = ArrayList<PointsTierConfig>(count)
                    repeat(count) {
                        tiers.add(
                            PointsTierConfig(
                                name = b.readUtf(32),
                                priceCents = b.readLong(),
                                points = b.readLong(),
                                qr = b.readUtf(128),
                                icon = b.readUtf(128),
                            )
                        )
                    }
                    val pointsRewardsEnabled = b.readBoolean()
                    val mainShopEnabled = b.readBoolean()
                    // These arguments are positional and follow the constructor's order, not the
                    // read order. For example, currencyLabel is read before the fees and tiers but
                    // is passed after tiers.
                    SavePointsConfigPayload(
                        pointsEnabled, shopEnabled, payQrImage, defaultIcon,
                        timeout, tiers, currencyLabel, pointsMarketEnabled, rpAsQuestCurrency,
                        pointsPokemonFee, pointsItemFee, pointsAuctionFee, pointsBuyOrderFee,
                        pointsRewardsEnabled, mainShopEnabled,
                    )
                },
            )
    }
}
