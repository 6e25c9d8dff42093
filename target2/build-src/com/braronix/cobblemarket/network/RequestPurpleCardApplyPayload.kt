package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// C2S: 提交紫卡申请
class RequestPurpleCardApplyPayload : CustomPacketPayload {
    companion object {
        /**
         * Both sides must register this id for the packet to decode.
         */
        val ID = CustomPacketPayload.Type<RequestPurpleCardApplyPayload>(CobbleMarket.id("request_purple_card_apply"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestPurpleCardApplyPayload>(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPurpleCardApplyPayload() }
        )
    }
    override fun type() = ID
}
