package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 拍卖时长选项与最小加价。
 */
data class AuctionDurationsPayload(
    val durations: List<Int>,
    val minIncrement: Int,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AuctionDurationsPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<AuctionDurationsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("auction_durations"))
        /**
         * Example: durations [12, 24] with increment 5 encode as VarInt 2, int 12, int 24, int 5.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AuctionDurationsPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.durations.size)
                for (d in payload.durations) buf.writeInt(d)
                buf.writeInt(payload.minIncrement)
            },
            { buf ->
                val size = buf.readVarInt()
                // A size of zero yields an empty list. The count is a VarInt but each duration is
                // a fixed 4-byte int, so the writer above must match.
                val durations = (0 until size).map { buf.readInt() }
                // minIncrement comes after the whole list. Reading it before the list loop would
                // take the first duration's bytes instead.
                val minIncrement = buf.readInt()
                AuctionDurationsPayload(durations, minIncrement)
            },
        )
    }
}
