package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 写入自定义商店的紫色 / 黑色卷折扣。
 */
data class SetCustomShopDiscountPayload(
    val id: String,
    val purple: Double,
    val black: Double,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetCustomShopDiscountPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<SetCustomShopDiscountPayload>(
            CobbleMarket.id("set_custom_shop_discount"),
        )

        /**
         * The id is capped at 64 characters on both ends. A longer id fails encoding rather than
         * being truncated.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SetCustomShopDiscountPayload>(
            { payload, buf ->
                buf.writeUtf(payload.id, 64)
                // Purple comes before black here and in the reader. Swapping either side silently
                // swaps the two discounts.
                buf.writeDouble(payload.purple)
                buf.writeDouble(payload.black)
            },
            { buf ->
                SetCustomShopDiscountPayload(
                    buf.readUtf(64),
                    buf.readDouble(),
                    buf.readDouble(),
                )
            },
        )
    }
}
