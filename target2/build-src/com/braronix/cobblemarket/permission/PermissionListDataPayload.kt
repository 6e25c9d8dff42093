package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

data class PermissionListDataPayload(
    val entries: List<Entry>,
) : CustomPacketPayload {
    data class Entry(
        val playerUuid: UUID,
        val playerName: String,
        val nodes: List<String>,
    )

    override fun type(): CustomPacketPayload.Type<PermissionListDataPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PermissionListDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("permission_list_data"))

        /**
         * Wire layout is an int entry count, then per entry a UUID, a UTF name, an int node count
         * and that many UTF nodes; an empty list encodes as a single zero int.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PermissionListDataPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeInt(p.entries.size)
                p.entries.forEach { e ->
                    b.writeUUID(e.playerUuid)
                    b.writeUtf(e.playerName)
                    b.writeInt(e.nodes.size)
                    e.nodes.forEach { b.writeUtf(it) }
                }
            },
            { b ->
                val size = b.readInt()
                // Read order must mirror the writer exactly: UUID, name, node count, then nodes;
                // any reorder desyncs every later entry in the buffer.
                val entries = List(size) {
                    val uuid = b.readUUID()
                    val name = b.readUtf()
                    val nodeCount = b.readInt()
                    // A count of zero yields an empty node list without reading further.
                    val nodes = List(nodeCount) { b.readUtf() }
                    Entry(uuid, name, nodes)
                }
                PermissionListDataPayload(entries)
            }
        )
    }
}
