package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class RequestPermissionAuditPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestPermissionAuditPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<RequestPermissionAuditPayload>(CobbleMarket.id("request_permission_audit"))
        /**
         * The request carries no data; a single placeholder int is written and read back so both
         * sides consume the same four bytes.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestPermissionAuditPayload> =
            StreamCodec.ofMember(
                { _: RequestPermissionAuditPayload, b: FriendlyByteBuf -> b.writeInt(0) },
                { b: FriendlyByteBuf ->
                    b.readInt()
                    RequestPermissionAuditPayload()
                },
            )
    }
}
