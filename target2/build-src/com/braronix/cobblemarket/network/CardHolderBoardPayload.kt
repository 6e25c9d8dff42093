package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 持卡排行榜数据下发，分紫/黑两块。
 * - [purple]/[purpleMax]：紫卡排行
 * - [black]/[blackMax]：黑卡排行
 */
data class CardHolderBoardPayload(
    val purple: List<CardHolderBoardEntry>,
    val purpleMax: Long,
    val black: List<CardHolderBoardEntry>,
    val blackMax: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<CardHolderBoardPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<CardHolderBoardPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("card_holder_board"))

        /**
         * The decoder reads fields in exactly this order: purple count, purple entries, purpleMax,
         * black count, black entries, blackMax. Reordering either side desyncs the buffer.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CardHolderBoardPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeVarInt(p.purple.size)
                // Each entry writes itself; the count prefix lets the reader know how many to read
                // back.
                p.purple.forEach { it.write(b) }
                b.writeLong(p.purpleMax)
                b.writeVarInt(p.black.size)
                p.black.forEach { it.write(b) }
                b.writeLong(p.blackMax)
            },
            { b ->
                val purpleCount = b.readVarInt()
                // An empty list round-trips as a count of 0 followed directly by purpleMax.
                val purple = (0 until purpleCount).map { CardHolderBoardEntry.read(b) }
                val purpleMax = b.readLong()
                val blackCount = b.readVarInt()
                val black = (0 until blackCount).map { CardHolderBoardEntry.read(b) }
                val blackMax = b.readLong()
                CardHolderBoardPayload(purple, purpleMax, black, blackMax)
            }
        )

    }
}
