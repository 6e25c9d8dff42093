package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求申请屏蔽名单。
 */
class RequestCardApplyBlockListPayload() : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestCardApplyBlockListPayload>(
            CobbleMarket.id("request_card_apply_block_list"))
        /**
         * Carries no fields; the writer's int 0 is read and discarded, so both sides must keep it
         * together.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestCardApplyBlockListPayload>(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestCardApplyBlockListPayload() }
        )
    }
}
