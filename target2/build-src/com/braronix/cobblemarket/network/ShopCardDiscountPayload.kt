package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class ShopCardDiscountPayload(
    val shopId: String,
    val rate: Double,
    val card: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ShopCardDiscountPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ShopCardDiscountPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("shop_card_discount"))

        /**
         * The reader must take fields in the writer's order: shopId, rate, card. rate crosses as a
         * raw 8-byte double with no range check. Both strings are capped at 64 characters.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ShopCardDiscountPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.shopId, 64)
                buf.writeDouble(p.rate)
                buf.writeUtf(p.card, 64)
            },
            { buf ->
                ShopCardDiscountPayload(
                    shopId = buf.readUtf(64),
                    rate = buf.readDouble(),
                    card = buf.readUtf(64)
                )
            }
        )
    }
}
