package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求贷款屏蔽列表（无参数，仅写入占位 int）。 */
class RequestLoanBlockListPayload : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestLoanBlockListPayload> = CustomPacketPayload.Type(CobbleMarket.id("request_loan_block_list"))
        /**
         * Only a placeholder int 0 is sent. The decoder consumes it and builds a fresh instance,
         * so both lambdas must change together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestLoanBlockListPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestLoanBlockListPayload() }
        )
    }
}
