package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 客户端 -> 服务端：请求身份卡背景数据，附带客户端已知的版本。
 */
data class RequestIdCardBackgroundPayload(val knownVersion: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestIdCardBackgroundPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestIdCardBackgroundPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_idcard_bg"))
        /**
         * Both sides cap the version string at 192 characters; encoding a longer string throws,
         * and decoding rejects a longer one, so the limits must stay equal.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestIdCardBackgroundPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.knownVersion, 192) },
            { b -> RequestIdCardBackgroundPayload(b.readUtf(192)) }
        )
    }
}
