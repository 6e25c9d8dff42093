package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries an event string alongside one entry; the codec attaches no fixed meaning to the event
 * value.
 */
data class BuyOrderEventPayload(val event: String, val entry: BuyOrderEntry) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<BuyOrderEventPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<BuyOrderEventPayload>(
            CobbleMarket.id("buy_order_event")
        )

        /**
         * The event string is written before the entry, so the entry's own read must start right
         * after it.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BuyOrderEventPayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeUtf(p.event); p.entry.write(b) },
                { b -> BuyOrderEventPayload(b.readUtf(), BuyOrderEntry.read(b)) }
            )
    }
}
