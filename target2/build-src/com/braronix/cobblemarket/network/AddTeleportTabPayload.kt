package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class AddTeleportTabPayload(val name: String) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<AddTeleportTabPayload>(CobbleMarket.id("add_teleport_tab"))
        /**
         * Both sides cap the name at 64 characters; a longer name throws on encode instead of
         * being truncated.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AddTeleportTabPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUtf(p.name, 64) },
            { buf -> AddTeleportTabPayload(buf.readUtf(64)) }
        )
    }
}
