package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SetCustomShopTenPullPayload(
    val id: String,
    val allow: Boolean,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetCustomShopTenPullPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<SetCustomShopTenPullPayload>(
            CobbleMarket.id("set_custom_shop_ten_pull"),
        )

        /**
         * The id comes before the flag in both directions. Reading them in another order would
         * misparse the packet.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SetCustomShopTenPullPayload>(
            { payload, buf ->
                buf.writeUtf(payload.id, 64)
                // Sent as one byte. On reading, any nonzero byte counts as true.
                buf.writeBoolean(payload.allow)
            },
            { buf -> SetCustomShopTenPullPayload(buf.readUtf(64), buf.readBoolean()) },
        )
    }
}
