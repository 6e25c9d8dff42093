package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestWithdrawPayload
// Solicita retirar el monto `amount`.
// ─────────────────────────────────────────────────────────────────────────────
data class RequestWithdrawPayload(val amount: Long) : CustomPacketPayload {
    /**
     * Returns the shared ID that links this payload to its codec.
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestWithdrawPayload>(CobbleMarket.id("request_withdraw"))
        /**
         * The amount is sent as a raw 8-byte long. The codec does no range check, so zero and
         * negative values arrive exactly as sent.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestWithdrawPayload> = StreamCodec.ofMember(
            { p, b -> b.writeLong(p.amount) },
            { b    -> RequestWithdrawPayload(b.readLong()) },
        )
    }
}
