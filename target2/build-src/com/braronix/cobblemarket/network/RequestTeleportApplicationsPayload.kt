package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * C→S: 请求传送申请列表。
 */
class RequestTeleportApplicationsPayload : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestTeleportApplicationsPayload> = ID

    /**
     * Writer and reader must both keep the 4-byte placeholder. Dropping it on one side leaves the
     * decoder with bytes missing or left unread.
     */
    companion object {
        val ID: CustomPacketPayload.Type<RequestTeleportApplicationsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_teleport_applications"))

        // 无字段，仅写入/读取一个占位 int
        val CODEC: StreamCodec<FriendlyByteBuf, RequestTeleportApplicationsPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) },
            { buf -> buf.readInt(); RequestTeleportApplicationsPayload() }
        )
    }
}
