package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// C2S: 请求紫卡申请信息
class RequestPurpleCardApplyInfoPayload : CustomPacketPayload {
    companion object {
        /**
         * The id must match on client and server for this packet to be routed.
         */
        val ID = CustomPacketPayload.Type<RequestPurpleCardApplyInfoPayload>(CobbleMarket.id("request_purple_card_apply_info"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestPurpleCardApplyInfoPayload>(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPurpleCardApplyInfoPayload() }
        )
    }
    override fun type() = ID
}
