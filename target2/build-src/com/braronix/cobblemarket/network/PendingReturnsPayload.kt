package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PendingReturnsPayload(
    val count: Int,
    val hasBalance: Boolean,
    val silent: Boolean = false
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PendingReturnsPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PendingReturnsPayload>(CobbleMarket.id("pending_returns"))

        /**
         * A 4-byte count, then two booleans, read back in that order. silent is always sent even
         * when it holds its default false.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PendingReturnsPayload>(
            { p, b ->
                b.writeInt(p.count)
                b.writeBoolean(p.hasBalance)
                b.writeBoolean(p.silent)
            },
            { b ->
                PendingReturnsPayload(b.readInt(), b.readBoolean(), b.readBoolean())
            }
        )
    }
}
