package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The currency default applies only when the payload is built in code. The codec always sends and
 * reads currency explicitly.
 */
data class RemoveItemPriceLimitPayload(
    val itemId: String,
    val componentsSpec: CompoundTag?,
    val currency: String = "PRIMARY",
) : CustomPacketPayload {

    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<RemoveItemPriceLimitPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("remove_item_price_limit"))

        val CODEC: StreamCodec<FriendlyByteBuf, RemoveItemPriceLimitPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.itemId)
                // A null componentsSpec is allowed here, and readNbt can return null for it. Keep
                // the write order identical to the read order below.
                b.writeNbt(p.componentsSpec)
                b.writeUtf(p.currency)
            },
            { b ->
                RemoveItemPriceLimitPayload(
                    itemId = b.readUtf(),
                    componentsSpec = b.readNbt(),
                    currency = b.readUtf(),
                )
            },
        )
    }
}
