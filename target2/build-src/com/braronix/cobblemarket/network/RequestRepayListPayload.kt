package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// C2S: 请求还款列表
class RequestRepayListPayload : CustomPacketPayload {
    companion object {
        /**
         * Registration on both sides uses this id.
         */
        val ID = CustomPacketPayload.Type<RequestRepayListPayload>(CobbleMarket.id("request_repay_list"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestRepayListPayload>(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestRepayListPayload() }
        )
    }
    override fun type() = ID
}
