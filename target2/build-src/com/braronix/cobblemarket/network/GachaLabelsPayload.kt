package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class GachaLabelsPayload(val labels: List<String>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<GachaLabelsPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<GachaLabelsPayload> = CustomPacketPayload.Type(CobbleMarket.id("gacha_labels"))
        val CODEC: StreamCodec<FriendlyByteBuf, GachaLabelsPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeVarInt(p.labels.size)
                p.labels.forEach { b.writeUtf(it, 64) }
            },
            { b ->
                val count = b.readVarInt()
                // Between 0 and 512 labels are accepted, and 64 chars each, checked before the
                // list is built.
                require(count in 0..512) { "gacha label list out of range: $count" }
                GachaLabelsPayload(List(count) { b.readUtf(64) })
            },
        )
    }
}
