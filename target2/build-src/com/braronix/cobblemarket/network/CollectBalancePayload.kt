package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class CollectBalancePayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CollectBalancePayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<CollectBalancePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("collect_balance"))

        /**
         * Has no fields; writes an int 0 that the reader consumes and discards, so both directions
         * stay matched.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CollectBalancePayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); CollectBalancePayload() }
        )
    }
}
