package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * dropOverflow tells the receiver whether returned items that do not fit may be dropped.
 */
data class ClaimItemReturnPayload(val dropOverflow: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ClaimItemReturnPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ClaimItemReturnPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("claim_item_return"))

        /**
         * A single boolean byte is the whole payload, so both sides must keep this one-field
         * layout.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ClaimItemReturnPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.dropOverflow) },
            { b -> ClaimItemReturnPayload(b.readBoolean()) }
        )
    }
}
