package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─── C2S 请求 (Client → Server) ───

// C2S: 请求重做紫卡
class RequestPurpleCardRedoPayload : CustomPacketPayload {
    companion object {
        /**
         * The id is what tells this request apart from the other empty-bodied ones.
         */
        val ID = CustomPacketPayload.Type<RequestPurpleCardRedoPayload>(CobbleMarket.id("request_purple_card_redo"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestPurpleCardRedoPayload>(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPurpleCardRedoPayload() }
        )
    }
    override fun type() = ID
}
