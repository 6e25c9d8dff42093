package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Request to delete a custom shop.
 *
 * @param id shop id string.
 */
data class DeleteCustomShopPayload(val id: String) : CustomPacketPayload {
    /**
     * Returns the same ID the codec is registered under.
     */
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<DeleteCustomShopPayload>(
            CobbleMarket.id("delete_custom_shop")
        )
        /**
         * The writer and reader share the 64-character limit, so an id longer than that cannot be
         * sent.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, DeleteCustomShopPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.id, 64) },
            { b -> DeleteCustomShopPayload(b.readUtf(64)) }
        )
    }
}
