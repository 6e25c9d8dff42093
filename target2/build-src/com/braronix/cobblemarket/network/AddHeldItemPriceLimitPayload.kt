package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A null bound means no limit on that side; currency defaults to "PRIMARY".
 */
data class AddHeldItemPriceLimitPayload(
    val minPrice: Int?,
    val maxPrice: Int?,
    val currency: String = "PRIMARY"
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<AddHeldItemPriceLimitPayload>(CobbleMarket.id("add_held_item_price_limit"))
        /**
         * Each nullable price is a presence flag followed by an int only when set, so null costs
         * one byte.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, AddHeldItemPriceLimitPayload>(
            { p, b ->
                b.writeBoolean(p.minPrice != null); p.minPrice?.let { b.writeInt(it) }
                // Fields must be read in exactly this order: min flag and value, max flag and
                // value, then currency.
                b.writeBoolean(p.maxPrice != null); p.maxPrice?.let { b.writeInt(it) }
                b.writeUtf(p.currency)
            },
            { b ->
                val min = if (b.readBoolean()) b.readInt() else null
                val max = if (b.readBoolean()) b.readInt() else null
                val currency = b.readUtf()
                AddHeldItemPriceLimitPayload(min, max, currency)
            }
        )
    }
}
