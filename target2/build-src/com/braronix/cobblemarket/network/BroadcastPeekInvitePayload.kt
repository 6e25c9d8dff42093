package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 广播「邀请取景」。
 * 不携带任何数据,编解码时不读写字节。
 */
data class BroadcastPeekInvitePayload(val dummy: Int = 0) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<BroadcastPeekInvitePayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<BroadcastPeekInvitePayload>(CobbleMarket.id("broadcast_peek_invite"))
        /**
         * The dummy field is never written; decoding always gives dummy = 0, so any other value is
         * lost in transit.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BroadcastPeekInvitePayload> = StreamCodec.ofMember(
            { _, _ -> },
            { _ -> BroadcastPeekInvitePayload() }
        )
    }
}
