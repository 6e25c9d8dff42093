package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// C2S: 请求还款（settle: 一次性全额还款）
data class RequestRepayPayload(
    val loanId: Long,
    val settle: Boolean
) : CustomPacketPayload {
    companion object {
        val ID = CustomPacketPayload.Type<RequestRepayPayload>(CobbleMarket.id("request_repay"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestRepayPayload>(
            { p, b -> b.writeLong(p.loanId); b.writeBoolean(p.settle) },
            { b -> RequestRepayPayload(b.readLong(), b.readBoolean()) }
        )
    }
    override fun type() = ID
}
