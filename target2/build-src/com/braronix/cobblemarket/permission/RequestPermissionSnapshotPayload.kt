package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestPermissionSnapshotPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPermissionSnapshotPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<RequestPermissionSnapshotPayload>(CobbleMarket.id("request_permission_snapshot"))
        /**
         * Same placeholder int as the list request: four bytes written, four consumed, value
         * ignored.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPermissionSnapshotPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); RequestPermissionSnapshotPayload() }
        )
    }
}
