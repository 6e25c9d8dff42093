package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestTierIconPayload
// Solicita el tier icon con el nombre de archivo dado.
// ─────────────────────────────────────────────────────────────────────────────
data class RequestTierIconPayload(val fileName: String) : CustomPacketPayload {
    /**
     * Returns the shared ID that links this payload to its codec.
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestTierIconPayload>(CobbleMarket.id("request_tier_icon"))
        /**
         * The file name is capped at 128 characters in both directions. A longer name throws when
         * written and is rejected when read, so the two limits must match.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestTierIconPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.fileName, 128) },
            { b    -> RequestTierIconPayload(b.readUtf(128)) },
        )
    }
}
