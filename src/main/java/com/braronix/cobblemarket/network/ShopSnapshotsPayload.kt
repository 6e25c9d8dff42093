/*
 * Sends a list of named shop entries as one custom packet payload. CODEC writes an int count, then
 * each snapshot's name (capped at 64 characters) followed by its entry via writeEntry. Decoding
 * reads them back in that same order, using readEntry, so name and entry stay paired per snapshot.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A list of shop snapshots (name + [ShopEntry] each). `count` on the wire
 * equals [snapshots].size.
 */
data class ShopSnapshotsPayload(
    val snapshots: List<ShopSnapshotInfo>,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ShopSnapshotsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ShopSnapshotsPayload> = CustomPacketPayload.Type(CobbleMarket.id("shop_snapshots"))

        /** Upper bound used to reject malformed packets. */
        const val MAX_PER_PACKET: Int = 64

        val CODEC: StreamCodec<FriendlyByteBuf, ShopSnapshotsPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeInt(p.snapshots.size)
                p.snapshots.forEach { s ->
                    b.writeUtf(s.name, 64)
                    writeEntry(b, s.entry)
                }
            },
            { b ->
                val n = b.readInt()
                // A negative count, or one above MAX_PER_PACKET such as 65, throws
                // IllegalArgumentException here before any list is allocated or any entries are
                // read.
                require(n in 0..MAX_PER_PACKET) { "shop snapshot count out of range: $n" }
                val list = ArrayList<ShopSnapshotInfo>(n)
                repeat(n) { list.add(ShopSnapshotInfo(b.readUtf(64), readEntry(b))) }
                ShopSnapshotsPayload(list)
            },
        )
    }
}
