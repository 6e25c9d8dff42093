package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SetShopEditingPayload(
    val shopId: String = "main",
    val editing: Boolean = true
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SetShopEditingPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SetShopEditingPayload> = CustomPacketPayload.Type(CobbleMarket.id("set_shop_editing"))
        /**
         * The defaults apply only when constructing in code, because the codec always sends both
         * fields. A shopId over 64 characters fails to encode, and the reader rejects one that
         * long.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SetShopEditingPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.shopId, 64)
                buf.writeBoolean(p.editing)
            },
            { buf -> SetShopEditingPayload(shopId = buf.readUtf(64), editing = buf.readBoolean()) }
        )
    }
}
