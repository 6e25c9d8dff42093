package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 点卷记录列表
 */
data class PointRecordsPayload(val entries: List<PointRecordInfo>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PointRecordsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PointRecordsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("point_records"))

        /**
         * The list is prefixed by a VarInt count and followed by that many 24-byte records; an
         * empty list encodes as a single zero byte.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PointRecordsPayload> = StreamCodec.ofMember(
            { p, b -> b.writeVarInt(p.entries.size); p.entries.forEach { it.write(b) } },
            { b -> PointRecordsPayload((0 until b.readVarInt()).map { PointRecordInfo.read(b) }) }
        )
    }
}
