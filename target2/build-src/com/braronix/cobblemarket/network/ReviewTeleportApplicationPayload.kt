package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Approves or denies the teleport application with the given id. */
data class ReviewTeleportApplicationPayload(
    val applicationId: String,
    val approve: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ReviewTeleportApplicationPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ReviewTeleportApplicationPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("review_teleport_application"))

        /**
         * Fields are positional: the id goes first, then the flag, and the reader must take them
         * in that order. Ids over 64 characters throw on write.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ReviewTeleportApplicationPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.applicationId, 64); b.writeBoolean(p.approve) },
            { b -> ReviewTeleportApplicationPayload(b.readUtf(64), b.readBoolean()) },
        )
    }
}
