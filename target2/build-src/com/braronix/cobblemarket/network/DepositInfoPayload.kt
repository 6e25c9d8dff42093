package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Deposit info: balance, interest and rate.
 */
data class DepositInfoPayload(
    val balance: Long,
    val interest: Long,
    val rate: Double,
) : CustomPacketPayload {
    /**
     * The codec writes balance, interest and rate as two 8-byte longs and an 8-byte double, 24
     * bytes total; the reader takes them back in that order.
     */
    override fun type(): CustomPacketPayload.Type<DepositInfoPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<DepositInfoPayload>(CobbleMarket.id("deposit_info"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, DepositInfoPayload>(
            { p, b -> b.writeLong(p.balance); b.writeLong(p.interest); b.writeDouble(p.rate) },
            { b -> DepositInfoPayload(b.readLong(), b.readLong(), b.readDouble()) },
        )
    }
}
