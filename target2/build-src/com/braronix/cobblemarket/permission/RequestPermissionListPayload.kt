package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Empty request payload; its type id alone tells the receiver which list to send.
 */
class RequestPermissionListPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPermissionListPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPermissionListPayload>(CobbleMarket.id("request_permission_list"))
        /**
         * The body carries no data, but one placeholder int is written and read back so both sides
         * agree on a four-byte payload; dropping either half would misalign the stream.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPermissionListPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPermissionListPayload() }
        )
    }
}
