package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fieldless request; the server answers based only on the packet type id.
 */
class RequestBalancePayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestBalancePayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestBalancePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_balance"))

        /**
         * Body is always one placeholder int; changing either side alone would leave unread or
         * missing bytes.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBalancePayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) },   // 写一个占位 int，让编码-解码对称成立
            { buf -> buf.readInt(); RequestBalancePayload() } // 读回同样的 int
        )
    }
}
