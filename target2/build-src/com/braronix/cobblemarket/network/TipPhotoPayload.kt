package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * This is a plain class, not a data class, so payloads compare by identity. The amount is sent as
 * a raw long with no range check here.
 */
class TipPhotoPayload(val photoId: String, val amount: Long, val currency: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<TipPhotoPayload>(CobbleMarket.id("tip_photo"))
        private const val CURRENCY_MAX = 16
        /**
         * photoId is capped at 40 chars and currency at CURRENCY_MAX. Longer strings throw on
         * write and on read.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, TipPhotoPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.photoId, 40); b.writeLong(p.amount); b.writeUtf(p.currency, CURRENCY_MAX) },
            { b -> TipPhotoPayload(b.readUtf(40), b.readLong(), b.readUtf(CURRENCY_MAX)) }
        )
    }
}
