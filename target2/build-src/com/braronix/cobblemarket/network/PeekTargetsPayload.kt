package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PeekTargetsPayload(
    val entries: List<PeekTargetEntry>,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<PeekTargetsPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("peek_targets"))

        /**
         * Writer and reader must list fields in the same order. The reader fills constructor
         * arguments in sequence, so moving one field on either side misaligns every field after
         * it.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PeekTargetsPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeVarInt(p.entries.size)
                p.entries.forEach { e ->
                    b.writeUUID(e.uuid)
                    b.writeUtf(e.name)
                    b.writeUtf(e.dimension)
                    // Marks are count-prefixed per entry, so an entry with no marks writes only a
                    // zero count.
                    b.writeVarInt(e.marks.size)
                    e.marks.forEach { m ->
                        b.writeUtf(m.byName)
                        b.writeLong(m.at)
                        b.writeUtf(m.reason)
                    }
                    b.writeBoolean(e.markedByMe)
                    b.writeVarInt(e.playTimeTicks)
                }
            },
            { b ->
                val n = b.readVarInt()
                PeekTargetsPayload(List(n) {
                    PeekTargetEntry(
                        uuid = b.readUUID(), name = b.readUtf(), dimension = b.readUtf(),
                        marks = List(b.readVarInt()) { PeekMarkEntry(b.readUtf(), b.readLong(), b.readUtf()) },
                        markedByMe = b.readBoolean(),
                        playTimeTicks = b.readVarInt()
                    )
                })
            },
        )
    }
}
