package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Roll request for the gacha of the shop with shopId.
 */
data class RollGachaPayload(
    val shopId: String,
    val tenPull: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RollGachaPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RollGachaPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("roll_gacha"))

        val CODEC: StreamCodec<FriendlyByteBuf, RollGachaPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.shopId, 64)
                // The flag is written after the id, and the reader takes them in the same order.
                b.writeBoolean(p.tenPull)
            },
            { b -> RollGachaPayload(b.readUtf(64), b.readBoolean()) },
        )
    }
}
