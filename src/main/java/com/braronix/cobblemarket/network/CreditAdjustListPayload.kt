/*
 * Sends a list of credit rows from server to client. The codec writes the row count as a VarInt,
 * then each row through its own write, and the reader rebuilds that many rows with
 * CreditRowInfo.read.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** The players whose credit limit an admin has set, one credit row each. */
data class CreditAdjustListPayload(val rows: List<CreditRowInfo>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CreditAdjustListPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<CreditAdjustListPayload>(CobbleMarket.id("credit_adjust_list"))
        val CODEC: StreamCodec<FriendlyByteBuf, CreditAdjustListPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeVarInt(p.rows.size)
                // Rows go out in list order, and the reader takes them back in that same order.
                p.rows.forEach { it.write(buf) }
            },
            { buf -> CreditAdjustListPayload((0 until buf.readVarInt()).map { CreditRowInfo.read(buf) }) },
        )
    }
}
