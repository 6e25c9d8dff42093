package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class RequestDepositPayload(val amount: Long) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestDepositPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestDepositPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_deposit"))
        /**
         * The amount is sent as a raw long with no range check here, so zero or negative values
         * arrive unchanged at the handler.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestDepositPayload> = StreamCodec.ofMember(
            { p, b -> b.writeLong(p.amount) },
            { b -> RequestDepositPayload(b.readLong()) }
        )
    }
}
