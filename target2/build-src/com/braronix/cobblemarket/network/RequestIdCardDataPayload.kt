package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 客户端 -> 服务端：请求身份卡数据。
 */
data class RequestIdCardDataPayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestIdCardDataPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestIdCardDataPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_idcard_data"))
        /**
         * Writes nothing and always decodes dummy as 0, so whatever value the client holds never
         * reaches the server.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestIdCardDataPayload> = StreamCodec.ofMember(
            { _, _ -> },
            { _ -> RequestIdCardDataPayload(0) }
        )
    }
}
