package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Unblocking works by UUID, while blocking works by player name, so a client must send whichever
 * identifier each payload expects.
 */
data class AdminLoanUnblockPayload(
    val playerUuid: UUID,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<AdminLoanUnblockPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<AdminLoanUnblockPayload>(
            CobbleMarket.id("admin_loan_unblock")
        )

        /**
         * The encoder writes a single UUID and the decoder reads it back, so both must change
         * together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminLoanUnblockPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUUID(payload.playerUuid) },
            { buf -> AdminLoanUnblockPayload(buf.readUUID()) }
        )
    }
}
