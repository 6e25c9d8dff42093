package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fields travel as a fixed 12 bytes: an 8-byte long then a 4-byte int. No range check happens
 * here, so negative or oversized values arrive unchanged.
 */
data class RequestLoanPayload(val amount: Long, val planIndex: Int) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestLoanPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_loan"))

        val CODEC: StreamCodec<FriendlyByteBuf, RequestLoanPayload> =
            StreamCodec.ofMember(
                ::write,
                ::read
            )

        private fun write(buf: RequestLoanPayload, out: FriendlyByteBuf) {
            out.writeLong(buf.amount)
            out.writeInt(buf.planIndex)
        }

        /**
         * Kotlin evaluates arguments left to right, so readLong runs before readInt, matching the
         * write order.
         */
        private fun read(buf: FriendlyByteBuf): RequestLoanPayload {
            return RequestLoanPayload(buf.readLong(), buf.readInt())
        }
    }
}
