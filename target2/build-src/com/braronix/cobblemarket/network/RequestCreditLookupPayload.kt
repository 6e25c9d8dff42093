package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 客户端发送：按玩家名查询信用卡。
 */
data class RequestCreditLookupPayload(val playerName: String) : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<RequestCreditLookupPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_credit_lookup"))

        /**
         * The name is sent exactly as typed, including empty strings. readUtf rejects names over
         * 32767 characters.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCreditLookupPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.playerName) },
            { b -> RequestCreditLookupPayload(b.readUtf()) },
        )
    }

    /**
     * Must return the same ID that is registered with CODEC.
     */
    override fun type() = ID
}
