package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries no data: the player's held item is implied, so the payload is just a signal.
 */
class AddHeldItemBlacklistPayload : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<AddHeldItemBlacklistPayload>(CobbleMarket.id("add_held_item_blacklist"))
        /**
         * A placeholder int is written and read back so the encoded body is never empty; both
         * sides must keep it.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, AddHeldItemBlacklistPayload>(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); AddHeldItemBlacklistPayload() }
        )
    }
}
