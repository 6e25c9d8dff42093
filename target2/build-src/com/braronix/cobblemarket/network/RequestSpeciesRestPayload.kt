package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ─────────────────────────────────────────────────────────────────────────────
// RequestSpeciesRestPayload
// Solicita los datos de reposo de las especies.
// No lleva datos propios; el codec solo escribe y lee un entero de relleno.
// ─────────────────────────────────────────────────────────────────────────────
class RequestSpeciesRestPayload : CustomPacketPayload {
    /**
     * Returns the shared ID. The class has no state, so every decoded instance is the same.
     */
    override fun type() = ID
    companion object {
        val ID    = CustomPacketPayload.Type<RequestSpeciesRestPayload>(CobbleMarket.id("request_species_rest"))
        /**
         * Always writes a 4-byte zero, and the decoder reads and drops those 4 bytes. Both sides
         * must stay in step: if one side removes its half, the bytes no longer line up.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestSpeciesRestPayload> = StreamCodec.ofMember(
            { payload, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestSpeciesRestPayload() },
        )
    }
}
