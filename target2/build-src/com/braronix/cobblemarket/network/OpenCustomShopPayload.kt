package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.CustomShopMode
import com.braronix.cobblemarket.currency.CustomShopType
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Field order here matches the codec below. The reader rebuilds the payload by position, so a new
 * field must be added at the same spot in both lambdas.
 */
data class OpenCustomShopPayload(
    val shopId: String,
    val shopName: String,
    val shopType: String = CustomShopType.BOTH.id,
    val returnToAdmin: Boolean = false,
    val shopCurrency: String = "POINTS",
    val shopMode: String = CustomShopMode.NORMAL.id,
    val claimHours: Int = 24,
    val cooldownHours: Int = 0,
    val itemCooldownHours: Int = 0,
    val gachaPrice: Long = 0L,
    /** Gacha display band entries. */
    val displayBand: List<String> = emptyList(),
    /** Whether a ten-pull is available for this gacha shop. */
    val allowTenPull: Boolean = false,
    /** Per-tier display colors. */
    val gachaTierColors: List<Int> = emptyList(),
    /** Per-tier integer weights. */
    val gachaTierWeights: List<Int> = emptyList(),
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<OpenCustomShopPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<OpenCustomShopPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("open_custom_shop"))

        const val MAX_SHOP_TEXT = 64
        const val DISPLAY_BAND_MAX_ENTRIES = 64
        const val DISPLAY_BAND_MAX_SNBT = 32_768
        const val GACHA_TIER_INFO_MAX = 8

        /**
         * Write and read steps must keep the same order and limits, or every later field shifts.
         * Strings longer than MAX_SHOP_TEXT fail on encode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, OpenCustomShopPayload> = StreamCodec.ofMember(
            { p: OpenCustomShopPayload, b: FriendlyByteBuf ->
                b.writeUtf(p.shopId, MAX_SHOP_TEXT)
                b.writeUtf(p.shopName, MAX_SHOP_TEXT)
                b.writeUtf(p.shopType, MAX_SHOP_TEXT)
                b.writeBoolean(p.returnToAdmin)
                b.writeUtf(p.shopCurrency, MAX_SHOP_TEXT)
                b.writeUtf(p.shopMode, MAX_SHOP_TEXT)
                b.writeInt(p.claimHours)
                b.writeInt(p.cooldownHours)
                b.writeInt(p.itemCooldownHours)
                b.writeLong(p.gachaPrice)
                // Gacha fields are always written so the codec stays fixed-shape.
                b.writeVarInt(p.displayBand.size)
                // The writer does not cap the entry count, so a band over 64 entries encodes but
                // is rejected on decode.
                p.displayBand.forEach { b.writeUtf(it, DISPLAY_BAND_MAX_SNBT) }
                b.writeBoolean(p.allowTenPull)
                b.writeVarInt(p.gachaTierColors.size)
                p.gachaTierColors.forEach { b.writeInt(it) }
                b.writeVarInt(p.gachaTierWeights.size)
                p.gachaTierWeights.forEach { b.writeInt(it) }
            },
            { b: FriendlyByteBuf ->
                val shopId = b.readUtf(MAX_SHOP_TEXT)
                val shopName = b.readUtf(MAX_SHOP_TEXT)
                val shopType = b.readUtf(MAX_SHOP_TEXT)
                val returnToAdmin = b.readBoolean()
                val shopCurrency = b.readUtf(MAX_SHOP_TEXT)
                val shopMode = b.readUtf(MAX_SHOP_TEXT)
                val claimHours = b.readInt()
                val cooldownHours = b.readInt()
                val itemCooldownHours = b.readInt()
                val gachaPrice = b.readLong()
                // Each count is checked before List() reads entries, so a bad size fails with
                // IllegalArgumentException and nothing after it is read.
                val bandSize = b.readVarInt().also {
                    require(it in 0..DISPLAY_BAND_MAX_ENTRIES) { "display band size out of range: $it" }
                }
                // Worst case is 64 entries of up to 32,768 characters each.
                val displayBand = List(bandSize) { b.readUtf(DISPLAY_BAND_MAX_SNBT) }
                val allowTenPull = b.readBoolean()
                val colorSize = b.readVarInt().also {
                    require(it in 0..GACHA_TIER_INFO_MAX) { "gacha tier color count out of range: $it" }
                }
                val tierColors = List(colorSize) { b.readInt() }
                // Colors and weights are bounded separately, so the two lists may differ in
                // length.
                val weightSize = b.readVarInt().also {
                    require(it in 0..GACHA_TIER_INFO_MAX) { "gacha tier weight count out of range: $it" }
                }
                val tierWeights = List(weightSize) { b.readInt() }
                OpenCustomShopPayload(
                    shopId, shopName, shopType, returnToAdmin, shopCurrency, shopMode,
                    claimHours, cooldownHours, itemCooldownHours, gachaPrice,
                    displayBand, allowTenPull, tierColors, tierWeights,
                )
            }
        )
    }
}
