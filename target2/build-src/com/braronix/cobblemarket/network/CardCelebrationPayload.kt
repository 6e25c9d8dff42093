package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 卡片庆祝反馈，kind 为反馈类型。 */
data class CardCelebrationPayload(val kind: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<CardCelebrationPayload>(CobbleMarket.id("card_celebration"))
        /**
         * The kind string uses the default readUtf limit, so both ends must use the default
         * length.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CardCelebrationPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.kind) },
            { b -> CardCelebrationPayload(b.readUtf()) })
    }
}
