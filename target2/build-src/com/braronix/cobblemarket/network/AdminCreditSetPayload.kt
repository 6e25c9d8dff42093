package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Names the player by a string instead of a UUID, so the receiver has to resolve the name.
 */
data class AdminCreditSetPayload(
    val playerName: String,
    val targetLimit: Long,
    val reason: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<AdminCreditSetPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<AdminCreditSetPayload>(
            CobbleMarket.id("admin_credit_set")
        )

        /**
         * readUtf enforces the default maximum string length, so an overly long name or reason
         * fails to decode.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminCreditSetPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeUtf(payload.playerName)
                // Field order is the wire format: name, limit, reason. The reader takes the same
                // order, and reordering either side misreads the stream.
                buf.writeLong(payload.targetLimit)
                buf.writeUtf(payload.reason)
            },
            { buf ->
                AdminCreditSetPayload(
                    playerName = buf.readUtf(),
                    targetLimit = buf.readLong(),
                    reason = buf.readUtf(),
                )
            }
        )
    }
}
