package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class TeleportToApplicationPayload(val applicationId: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<TeleportToApplicationPayload>(CobbleMarket.id("teleport_to_application"))
        /**
         * The 64-char cap matches the bound writeTeleportApplication uses for application ids.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, TeleportToApplicationPayload> = StreamCodec.ofMember({ p, b -> b.writeUtf(p.applicationId, 64) }, { b -> TeleportToApplicationPayload(b.readUtf(64)) })
    }
}
