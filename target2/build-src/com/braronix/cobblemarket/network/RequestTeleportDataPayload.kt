package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * C→S: 请求传送数据。
 */
class RequestTeleportDataPayload : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestTeleportDataPayload> = ID

    /**
     * The placeholder value read is discarded, so any int the sender writes decodes to the same
     * request.
     */
    companion object {
        val ID: CustomPacketPayload.Type<RequestTeleportDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_teleport_data"))

        // 无字段，仅写入/读取一个占位 int
        val CODEC: StreamCodec<FriendlyByteBuf, RequestTeleportDataPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) },
            { buf -> buf.readInt(); RequestTeleportDataPayload() }
        )
    }
}
