package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class CreatePointOrderPayload(
    val tierIndex: Int
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<CreatePointOrderPayload> {
        return ID
    }

    /**
     * Overrides the data-class default with the same field-only text.
     */
    override fun toString(): String {
        return "CreatePointOrderPayload(tierIndex=${tierIndex})"
    }

    companion object {
        val ID: CustomPacketPayload.Type<CreatePointOrderPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("create_point_order"))

        /**
         * A single fixed four-byte int; writer and reader must stay symmetric.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CreatePointOrderPayload> = StreamCodec.ofMember(
            { p, b -> b.writeInt(p.tierIndex) },
            { b -> CreatePointOrderPayload(b.readInt()) }
        )
    }
}
