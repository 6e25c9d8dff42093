package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

// ===================================================================
//  数据类 + codec
// ===================================================================

data class FinanceStatsPayload(
    val totalVolume: Long,
    val reservePool: Long,
    val badDebtTotal: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<FinanceStatsPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<FinanceStatsPayload>(CobbleMarket.id("finance_stats"))
        /**
         * The three longs are written and read positionally, so the constructor argument order
         * must match the write order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, FinanceStatsPayload> = StreamCodec.ofMember(
            { p, b -> b.writeLong(p.totalVolume); b.writeLong(p.reservePool); b.writeLong(p.badDebtTotal) },
            { b -> FinanceStatsPayload(b.readLong(), b.readLong(), b.readLong()) }
        )
    }
}
