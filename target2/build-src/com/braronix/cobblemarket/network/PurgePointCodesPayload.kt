package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 清空所有点数兑换码 */
class PurgePointCodesPayload : CustomPacketPayload {
    override fun type() = ID

    companion object {
        /**
         * The channel id must match on client and server for this packet to be routed.
         */
        val ID: CustomPacketPayload.Type<PurgePointCodesPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("purge_point_codes"))

        /**
         * The payload carries no data, but one placeholder int is written so the frame is never
         * empty; the reader must consume exactly that int to stay in sync.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PurgePointCodesPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) },
            { buf -> buf.readInt(); PurgePointCodesPayload() }
        )
    }
}
