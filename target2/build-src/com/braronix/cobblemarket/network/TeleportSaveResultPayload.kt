package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The message uses a context-free component codec, so it needs no registry access and works on a
 * plain FriendlyByteBuf.
 */
data class TeleportSaveResultPayload(val entryId: String, val success: Boolean, val message: Component) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<TeleportSaveResultPayload>(CobbleMarket.id("teleport_save_result"))
        /**
         * Both lambdas must keep the order id, flag, component. An id over 64 chars throws on
         * either side.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, TeleportSaveResultPayload> = StreamCodec.ofMember({ p, b -> b.writeUtf(p.entryId, 64); b.writeBoolean(p.success); ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(b, p.message) }, { b -> TeleportSaveResultPayload(b.readUtf(64), b.readBoolean(), ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(b)) })
    }
}
