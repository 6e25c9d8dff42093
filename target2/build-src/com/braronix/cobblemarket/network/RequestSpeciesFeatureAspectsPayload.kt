package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestSpeciesFeatureAspectsPayload
// Solicita los aspectos de feature de las especies.
//
// No lleva datos propios: el codec no escribe ni lee nada.
// ─────────────────────────────────────────────────────────────────────────────
data class RequestSpeciesFeatureAspectsPayload(val unused: Boolean = false) : CustomPacketPayload {
    /**
     * Returns the shared ID, which must match the identifier this codec is registered under.
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestSpeciesFeatureAspectsPayload>(
            CobbleMarket.id("request_species_feature_aspects")
        )
        /**
         * The packet body is empty because nothing is written. The decoder always returns a new
         * instance with unused = false, even if the sender set it to true.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestSpeciesFeatureAspectsPayload> = StreamCodec.ofMember(
            { payload, buf -> },
            { RequestSpeciesFeatureAspectsPayload() },
        )
    }
}
