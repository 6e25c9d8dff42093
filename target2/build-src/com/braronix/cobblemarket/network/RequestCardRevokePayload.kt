package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 请求吊销信用卡，附带吊销类型 kind。 */
data class RequestCardRevokePayload(val uuid: UUID, val kind: String) : CustomPacketPayload {
    /**
     * Being a data class, two requests with equal uuid and kind compare equal.
     */
    companion object {
        val ID: CustomPacketPayload.Type<RequestCardRevokePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_card_revoke"))
        /**
         * Field order is uuid then kind. The reader must follow exactly that order, because the
         * buffer carries no field names.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestCardRevokePayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.uuid); b.writeUtf(p.kind) },
            { b -> RequestCardRevokePayload(b.readUUID(), b.readUtf()) },
        )
    }
    override fun type() = ID
}
