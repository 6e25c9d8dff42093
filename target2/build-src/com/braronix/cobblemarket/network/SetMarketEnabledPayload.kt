package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Carries the market's enabled flag as a single boolean. */
data class SetMarketEnabledPayload(val enabled: Boolean) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetMarketEnabledPayload> = ID

    companion object {
        /**
         * The identifier must match on both ends or the packet is not routed to this codec.
         */
        val ID: CustomPacketPayload.Type<SetMarketEnabledPayload> = CustomPacketPayload.Type(CobbleMarket.id("set_market_enabled"))

        /**
         * The payload is exactly one boolean, so any added field changes the wire format on both
         * sides at once.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SetMarketEnabledPayload> = StreamCodec.ofMember(
            { p, b -> b.writeBoolean(p.enabled) },
            { b -> SetMarketEnabledPayload(b.readBoolean()) },
        )
    }
}
