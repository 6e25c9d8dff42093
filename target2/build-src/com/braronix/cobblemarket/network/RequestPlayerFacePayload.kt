package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求某玩家的头像。
 */
class RequestPlayerFacePayload(val uuid: UUID = UUID(0, 0)) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestPlayerFacePayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestPlayerFacePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_player_face"))

        /**
         * A UUID goes on the wire as two 64-bit longs, a fixed 16 bytes. There is no length limit
         * to keep in step with the reader.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPlayerFacePayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.uuid) },
            { b -> RequestPlayerFacePayload(b.readUUID()) }
        )
    }
}
