package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestDepositInfoPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestDepositInfoPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestDepositInfoPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_deposit_info"))
        /**
         * Writes a placeholder int of zero; the decoder must read those four bytes back, or the
         * buffer is left with unread data.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestDepositInfoPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestDepositInfoPayload() }
        )
    }
}
