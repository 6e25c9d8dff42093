package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 二维码图片：[bytes] 为图片的原始字节。 */
class PayQrImagePayload(val bytes: ByteArray) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<PayQrImagePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("pay_qr_image"))

        /**
         * The array goes out with a VarInt length prefix, so an empty array round-trips as zero
         * length.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PayQrImagePayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeByteArray(payload.bytes) },
            { buf -> PayQrImagePayload(buf.readByteArray()) }
        )
    }
}
