/*
 * Carries one credit row to the client. There is no count or tag, so the bytes are exactly what
 * CreditRowInfo.write puts out and CreditRowInfo.read takes back.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The credit row of the player an admin looked up by name. */
data class CreditLookupPayload(val row: CreditRowInfo) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CreditLookupPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<CreditLookupPayload>(CobbleMarket.id("credit_lookup"))
        val CODEC: StreamCodec<FriendlyByteBuf, CreditLookupPayload> = StreamCodec.ofMember(
            { p, buf -> p.row.write(buf) },
            { buf -> CreditLookupPayload(CreditRowInfo.read(buf)) },
        )
    }
}
