package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A null row is sent as a single false boolean.
 */
data class IdCardDataPayload(val row: PlayerOverviewRow?) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<IdCardDataPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<IdCardDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("idcard_data"))

        val CODEC: StreamCodec<FriendlyByteBuf, IdCardDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeBoolean(payload.row != null)
                // The presence flag must precede the row; the reader checks it before decoding, so
                // both sides must keep this order.
                payload.row?.let { OverviewRowCodec.write(buf, it) }
            },
            { buf ->
                val hasRow = buf.readBoolean()
                // A false flag decodes to a null row with no further bytes read.
                IdCardDataPayload(if (hasRow) OverviewRowCodec.read(buf) else null)
            }
        )
    }
}
