package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.teleport.TeleportTab
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class TeleportDataPayload(
    val revision: Int,
    val tabs: List<TeleportTab>,
    val worldIds: List<String> = emptyList(),
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<TeleportDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("teleport_data"))

        const val MAX_WORLD_IDS = 256

        /**
         * Field order is revision, tab count, tabs, world count, world ids, and the reader
         * consumes them in exactly this order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, TeleportDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeInt(payload.revision)
                buf.writeInt(payload.tabs.size)
                payload.tabs.forEach { buf.writeTeleportTab(it) }
                buf.writeInt(payload.worldIds.size)
                // Each id is capped at 128 characters, matching readUtf below; a longer id throws
                // on write.
                payload.worldIds.forEach { buf.writeUtf(it, 128) }
            },
            { buf ->
                val revision = buf.readInt()
                val count = buf.readInt()
                // At most 8 tabs decode. A larger or negative count throws before any tab is read.
                require(count in 0..8) { "teleport tab count out of range: $count" }
                val tabs = List(count) { buf.readTeleportTab() }
                val worldCount = buf.readInt()
                require(worldCount in 0..MAX_WORLD_IDS) { "teleport world count out of range: $worldCount" }
                val worldIds = List(worldCount) { buf.readUtf(128) }
                TeleportDataPayload(revision, tabs, worldIds)
            }
        )
    }
}
