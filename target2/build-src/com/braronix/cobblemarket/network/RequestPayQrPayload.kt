package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Requests the payment QR for a single order number.
 */
data class RequestPayQrPayload(val orderNo: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPayQrPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPayQrPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_pay_qr"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestPayQrPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUtf(payload.orderNo, 16) },
            { buf -> RequestPayQrPayload(buf.readUtf(16)) }
        )
    }
}
