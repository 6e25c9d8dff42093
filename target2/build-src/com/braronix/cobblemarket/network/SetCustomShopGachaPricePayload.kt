package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SetCustomShopGachaPricePayload(
    val id: String,
    val price: Long,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetCustomShopGachaPricePayload> = ID

    companion object {
        /**
         * Both sides must register this same id for the payload to be recognised.
         */
        val ID = CustomPacketPayload.Type<SetCustomShopGachaPricePayload>(
            CobbleMarket.id("set_custom_shop_gacha_price"),
        )

        /**
         * The price is sent as a full 8-byte long, so values beyond the Int range survive the
         * trip.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SetCustomShopGachaPricePayload>(
            { payload, buf ->
                buf.writeUtf(payload.id, 64)
                buf.writeLong(payload.price)
            },
            { buf -> SetCustomShopGachaPricePayload(buf.readUtf(64), buf.readLong()) },
        )
    }
}
