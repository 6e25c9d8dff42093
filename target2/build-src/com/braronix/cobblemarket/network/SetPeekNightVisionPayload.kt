package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SetPeekNightVisionPayload(val enabled: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SetPeekNightVisionPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SetPeekNightVisionPayload> = CustomPacketPayload.Type(CobbleMarket.id("set_peek_night_vision"))
        /**
         * The whole payload is one boolean. ID must be registered identically on both sides, or
         * the packet has no matching handler.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SetPeekNightVisionPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeBoolean(p.enabled) },
            { buf -> SetPeekNightVisionPayload(buf.readBoolean()) }
        )
    }
}
