package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Holds no data of its own. The dummy int is still written and read, so both sides exchange a
 * fixed four-byte body.
 */
data class ConfirmGachaDeliveryPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<ConfirmGachaDeliveryPayload>(CobbleMarket.id("confirm_gacha_delivery"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, ConfirmGachaDeliveryPayload>(
            { payload, buf -> buf.writeInt(payload.dummy) },
            { buf -> ConfirmGachaDeliveryPayload(buf.readInt()) },
        )
    }
}
