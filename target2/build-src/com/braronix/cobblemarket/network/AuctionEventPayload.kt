package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class AuctionEventPayload(
    val event: String,
    val entry: AuctionEntry?,
) : CustomPacketPayload {
    /**
     * Returns the shared ID so the payload is matched to CODEC.
     */
    override fun type(): CustomPacketPayload.Type<AuctionEventPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AuctionEventPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("auction_event"))

        val CODEC: StreamCodec<FriendlyByteBuf, AuctionEventPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.event)
                // The flag is written before the entry so the reader knows whether entry bytes
                // follow; reader and writer must keep this field order.
                b.writeBoolean(p.entry != null)
                p.entry?.write(b)
            },
            { b ->
                val ev = b.readUtf()
                // A false flag reads no entry bytes and yields null.
                val entry = if (b.readBoolean()) AuctionEntry.read(b) else null
                AuctionEventPayload(ev, entry)
            },
        )
    }
}
