package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Duration is sent as an unparsed string, and the receiver has to interpret and validate it.
 */
data class AdminLoanBlockPayload(
    val playerName: String,
    val duration: String,
    val reason: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<AdminLoanBlockPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<AdminLoanBlockPayload>(
            CobbleMarket.id("admin_loan_block")
        )

        val CODEC: StreamCodec<FriendlyByteBuf, AdminLoanBlockPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeUtf(payload.playerName)
                // Three UTF strings are sent in a fixed order: name, duration, reason. Since all
                // three share a type, swapping them would still decode without error but assign
                // the wrong values.
                buf.writeUtf(payload.duration)
                buf.writeUtf(payload.reason)
            },
            { buf ->
                AdminLoanBlockPayload(
                    playerName = buf.readUtf(),
                    duration = buf.readUtf(),
                    reason = buf.readUtf(),
                )
            }
        )
    }
}
