package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求办卡人榜单。 */
class RequestCardHolderBoardPayload : CustomPacketPayload {
    /**
     * Each ID path must be unique among this mod's payloads, or registration collides.
     */
    companion object {
        val ID: CustomPacketPayload.Type<RequestCardHolderBoardPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_card_holder_board"))
        /**
         * The payload carries no data, but one int 0 is still written. The reader must consume
         * those four bytes, or the buffer is left with unread data.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCardHolderBoardPayload> = StreamCodec.ofMember(
            { payload, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestCardHolderBoardPayload() },
        )
    }
    override fun type() = ID
}
