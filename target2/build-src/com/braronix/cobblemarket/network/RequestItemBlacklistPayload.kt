package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求物品黑名单列表（无参数，仅写入占位 int）。 */
class RequestItemBlacklistPayload : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestItemBlacklistPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_item_blacklist"))
        /**
         * The encoder writes a single placeholder int 0 and the decoder reads and discards it, so
         * both lambdas must change together or the stream falls out of step.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestItemBlacklistPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestItemBlacklistPayload() }
        )
    }
}
