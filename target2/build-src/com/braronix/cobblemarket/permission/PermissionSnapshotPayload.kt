package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PermissionSnapshotPayload(
    val nodes: List<String>,
    val owner: Boolean,
    val canManage: Boolean,
    val ownerListEmpty: Boolean = false,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PermissionSnapshotPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PermissionSnapshotPayload>(CobbleMarket.id("permission_snapshot"))
        /**
         * Field order on the wire is owner, node count, nodes, canManage, ownerListEmpty; the
         * reader consumes them in exactly this sequence, so both lambdas must change together.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PermissionSnapshotPayload> =
            StreamCodec.ofMember(
                { p: PermissionSnapshotPayload, b: FriendlyByteBuf ->
                    b.writeBoolean(p.owner)
                    b.writeInt(p.nodes.size)
                    p.nodes.forEach(b::writeUtf)
                    b.writeBoolean(p.canManage)
                    b.writeBoolean(p.ownerListEmpty)
                },
                { b: FriendlyByteBuf ->
                    val owner = b.readBoolean()
                    val size = b.readInt()
                    // Rejects negative or oversized counts before allocating the list, so a bad
                    // count fails decoding instead of building up to 2^31 entries.
                    require(size in 0..512) { "permission node count out of range: $size" }
                    val nodes = List(size) { b.readUtf() }
                    // canManage and ownerListEmpty are read inside the constructor call in
                    // argument order, which keeps them after the nodes as written.
                    PermissionSnapshotPayload(
                        nodes = nodes,
                        owner = owner,
                        canManage = b.readBoolean(),
                        ownerListEmpty = b.readBoolean(),
                    )
                },
            )
    }
}
