package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestShopSnapshotsPayload
// Solicita snapshots de las shops.
// No lleva datos propios: el codec no escribe ni lee nada.
// ─────────────────────────────────────────────────────────────────────────────
data class RequestShopSnapshotsPayload(val unused: Boolean = false) : CustomPacketPayload {
    /**
     * Returns the shared ID that the network layer uses to pick this payload's codec.
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestShopSnapshotsPayload>(CobbleMarket.id("request_shop_snapshots"))
        /**
         * Writes nothing, so the packet body is empty. The decoder always builds a new instance
         * with unused = false, whatever the sender set.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestShopSnapshotsPayload> = StreamCodec.ofMember(
            { payload, buf -> },
            { RequestShopSnapshotsPayload() },
        )
    }
}
