package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.teleport.TeleportApplication
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class TeleportApplicationsPayload(
    val applications: List<TeleportApplication>,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<TeleportApplicationsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("teleport_applications"))

        /**
         * Layout: an int count, then each application in list order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, TeleportApplicationsPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeInt(payload.applications.size)
                payload.applications.forEach { application ->
                    buf.writeTeleportApplication(application)
                }
            },
            { buf ->
                val count = buf.readInt()
                // A negative or oversized count throws before List allocates anything. The writer
                // does not check this, so senders must keep the list at 64 or fewer.
                require(count in 0..64) { "teleport application count out of range: $count" }
                TeleportApplicationsPayload(List(count) { buf.readTeleportApplication() })
            }
        )
    }
}
