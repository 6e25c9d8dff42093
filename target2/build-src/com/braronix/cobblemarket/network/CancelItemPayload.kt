package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 卖家从商店下架物品。 */
data class CancelItemPayload(val listingId: UUID) : CustomPacketPayload {
    /**
     * Must return the same ID used at codec registration.
     */
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<CancelItemPayload>(CobbleMarket.id("cancel_item"))
        /**
         * Encoding is the listing UUID alone; a reader expecting more bytes would desync the
         * buffer.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CancelItemPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.listingId) },
            { b -> CancelItemPayload(b.readUUID()) }
        )
    }
}
