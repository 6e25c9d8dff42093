package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Payload carrying a single flag; the receiving side decides what true or false selects. Encoded
 * as one byte by writeBoolean.
 */
data class RequestLoanHistoryPayload(val all: Boolean) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestLoanHistoryPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_loan_history"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestLoanHistoryPayload> =
            StreamCodec.ofMember(
                ::write,
                ::read
            )

        private fun write(buf: RequestLoanHistoryPayload, out: FriendlyByteBuf) {
            out.writeBoolean(buf.all)
        }

        /**
         * Must read exactly what write wrote, in the same order, or the stream desynchronises.
         */
        private fun read(buf: FriendlyByteBuf): RequestLoanHistoryPayload {
            return RequestLoanHistoryPayload(buf.readBoolean())
        }
    }
}
