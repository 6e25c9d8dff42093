/*
 * Defines the server-to-client balance answer and its codec. The codec writes the balance and
 * points as longs, then the currency name, and reads them back in that order.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** S->C, the answer to [RequestBalancePayload]: the player's balance, RP and the primary currency's item id. */
data class BalanceDataPayload(val balance: Long, val points: Long, val currencyName: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<BalanceDataPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<BalanceDataPayload> = CustomPacketPayload.Type(CobbleMarket.id("balance_data"))
        /**
         * Wire order is balance, points, currency name, and both lambdas must keep that order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BalanceDataPayload> = StreamCodec.ofMember(
            { p, b -> b.writeLong(p.balance); b.writeLong(p.points); b.writeUtf(p.currencyName) },
            { b -> BalanceDataPayload(b.readLong(), b.readLong(), b.readUtf()) },
        )
    }
}
