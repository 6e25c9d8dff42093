package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 解封请求：携带要解封的玩家 UUID。
 */
data class AdminUnbanPayload(val playerUuid: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AdminUnbanPayload> = ID
    companion object {
        /**
         * The id passed to CobbleMarket.id must match on client and server, or the payload type is
         * not recognised.
         */
        val ID: CustomPacketPayload.Type<AdminUnbanPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("admin_unban"))
        /**
         * Writes and reads exactly one UUID, so both sides must keep this codec identical; any
         * added field has to go into both lambdas in the same order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminUnbanPayload> = StreamCodec.ofMember(
            { payload, buf -> buf.writeUUID(payload.playerUuid) },
            { buf -> AdminUnbanPayload(buf.readUUID()) },
        )
    }
}
