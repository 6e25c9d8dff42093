package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 移除已有的传送条目
 */
data class RemoveTeleportEntryPayload(
    val entryId: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RemoveTeleportEntryPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<RemoveTeleportEntryPayload>(
            CobbleMarket.id("remove_teleport_entry")
        )

        /**
         * Both sides cap the id at 64 characters: writing a longer id throws, and the reader
         * rejects one over 64.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RemoveTeleportEntryPayload>(
            { p, b -> b.writeUtf(p.entryId, 64) },
            { b -> RemoveTeleportEntryPayload(b.readUtf(64)) }
        )
    }
}
