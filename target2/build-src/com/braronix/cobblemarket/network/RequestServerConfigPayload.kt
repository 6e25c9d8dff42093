package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestServerConfigPayload
// Solicita la configuración del servidor.
// `dummy` solo rellena el paquete con un entero.
// ─────────────────────────────────────────────────────────────────────────────
data class RequestServerConfigPayload(val dummy: Int = 0) : CustomPacketPayload {
    /**
     * Returns the shared ID so the network layer can send this payload to the codec registered
     * under "request_server_config".
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestServerConfigPayload>(CobbleMarket.id("request_server_config"))
        /**
         * Writes the dummy value as a fixed 4-byte int and reads it back, so any value survives
         * the round trip. Both sides must keep this exact layout, or the bytes will be read wrong.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestServerConfigPayload> = StreamCodec.ofMember(
            { p, b -> b.writeInt(p.dummy) },
            { b    -> RequestServerConfigPayload(b.readInt()) },
        )
    }
}
