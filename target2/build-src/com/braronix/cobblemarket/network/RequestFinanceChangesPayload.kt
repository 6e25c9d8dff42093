package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestFinanceChangesPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestFinanceChangesPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestFinanceChangesPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_finance_changes"))
        /**
         * Carries no data but still sends a four-byte zero int; encoder and decoder must change
         * together to keep the byte count matched.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestFinanceChangesPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestFinanceChangesPayload() }
        )
    }
}
