package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries only the listing's UUID across the network; any admin rights are for the receiving
 * handler to check.
 */
data class AdminCancelPokemonPayload(
    val listingId: UUID,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<AdminCancelPokemonPayload>(
            CobbleMarket.id("admin_cancel_pokemon")
        )

        /**
         * The decoder reads the single UUID that the encoder writes, so both lambdas must change
         * together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminCancelPokemonPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUUID(payload.listingId) },
            { buf -> AdminCancelPokemonPayload(buf.readUUID()) }
        )
    }
}
