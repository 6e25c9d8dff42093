package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestSpeciesMovesPayload
// Solicita los movimientos de una especie.
// ─────────────────────────────────────────────────────────────────────────────
data class RequestSpeciesMovesPayload(val speciesId: String) : CustomPacketPayload {
    /**
     * Returns the shared ID that links this payload to its codec.
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestSpeciesMovesPayload>(CobbleMarket.id("request_species_moves"))
        /**
         * Both sides cap speciesId at 128 characters. Writing a longer id throws, and reading one
         * longer than 128 fails rather than cutting it short, so the two limits must stay equal.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestSpeciesMovesPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.speciesId, 128) },
            { b    -> RequestSpeciesMovesPayload(b.readUtf(128)) },
        )
    }
}
