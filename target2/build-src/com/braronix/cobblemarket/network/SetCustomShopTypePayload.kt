package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Sets the type of a custom shop. `id` names the shop and `type` is the
 * requested type; both are limited to 64 characters on the wire.
 */
data class SetCustomShopTypePayload(
    val id: String,
    val type: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetCustomShopTypePayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SetCustomShopTypePayload> = CustomPacketPayload.Type(CobbleMarket.id("set_custom_shop_type"))

        val CODEC: StreamCodec<FriendlyByteBuf, SetCustomShopTypePayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.id, 64)
                // Fields are read back in the order written, so adding or reordering a field must
                // change the writer and reader together.
                b.writeUtf(p.type, 64)
            },
            { b ->
                val id = b.readUtf(64)
                // Reading with the same 64 limit makes an oversized string fail decoding instead
                // of being accepted.
                val type = b.readUtf(64)
                SetCustomShopTypePayload(id, type)
            },
        )
    }
}
