package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求办卡名单。 */
class RequestCardHolderListPayload : CustomPacketPayload {
    companion object {
        val ID: CustomPacketPayload.Type<RequestCardHolderListPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_card_holder_list"))
        /**
         * The int is a placeholder that the reader discards. Changing one side without the other
         * breaks decoding of this packet.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCardHolderListPayload> = StreamCodec.ofMember(
            { payload, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestCardHolderListPayload() },
        )
    }
    /**
     * There are no fields, so instances carry no state and any two are interchangeable.
     */
    override fun type() = ID
}
