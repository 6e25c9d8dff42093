package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 从市场下架某个上架单。 */
data class CancelFromMarketPayload(val listingId: UUID) : CustomPacketPayload {
    /**
     * Returns the shared ID so the registry can match this payload to its codec.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<CancelFromMarketPayload>(CobbleMarket.id("cancel_from_market"))
        /**
         * The UUID is the only field, so the encoder and decoder stay symmetric; adding a field
         * means changing both lambdas together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CancelFromMarketPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.listingId) },
            { b -> CancelFromMarketPayload(b.readUUID()) },
        )
    }
}
