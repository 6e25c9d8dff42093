/*
 * Sends the credit rank rows to the client as a VarInt count followed by each row. The reader maps
 * over that count with CreditRowInfo.read, so the list keeps the order the server sorted it in.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The credit rank: known players by credit limit, largest first. */
data class CreditRankPayload(val rows: List<CreditRowInfo>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CreditRankPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<CreditRankPayload>(CobbleMarket.id("credit_rank"))
        val CODEC: StreamCodec<FriendlyByteBuf, CreditRankPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeVarInt(p.rows.size)
                p.rows.forEach { it.write(buf) }
            },
            { buf -> CreditRankPayload((0 until buf.readVarInt()).map { CreditRowInfo.read(buf) }) },
        )
    }
}
