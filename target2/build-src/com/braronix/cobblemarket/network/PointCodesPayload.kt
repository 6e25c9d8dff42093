package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PointCodesPayload(val entries: List<PointCodeInfo>) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<PointCodesPayload>(CobbleMarket.id("point_codes"))

        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PointCodesPayload>(
            { p, b ->
                b.writeVarInt(p.entries.size)
                // Each entry writes its own fields through PointCodeInfo.write, so this list
                // format follows that field order.
                for (entry in p.entries) entry.write(b)
            },
            { b ->
                val n = b.readVarInt()
                // Entries are read one after another from the same buffer; a count larger than the
                // entries sent fails partway.
                PointCodesPayload((0 until n).map { PointCodeInfo.read(b) })
            }
        )
    }
}
