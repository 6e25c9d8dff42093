package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fieldless request; all meaning comes from the type id.
 */
class RequestBanListPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RequestBanListPayload> = ID
    companion object {
        val ID: CustomPacketPayload.Type<RequestBanListPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_ban_list"))
        /**
         * Placeholder int written as zero and read back unused, keeping the encoding symmetric.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestBanListPayload> = StreamCodec.ofMember(
            { _, buf -> buf.writeInt(0) }, { buf -> buf.readInt(); RequestBanListPayload() }
        )
    }
}
