package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PlayerOverviewPayload(
    val rows: List<PlayerOverviewRow>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PlayerOverviewPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PlayerOverviewPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("player_overview"))

        /**
         * The encoding is a VarInt row count followed by each row in turn. OverviewRowCodec must
         * write and read the same fields in the same order, or every row after the first mismatch
         * is misread.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PlayerOverviewPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeVarInt(p.rows.size)
                p.rows.forEach { OverviewRowCodec.write(buf, it) }
            },
            { buf ->
                val n = buf.readVarInt()
                // List(n) calls its builder in index order, so the rows keep the order in which
                // they were written.
                PlayerOverviewPayload(List(n) { OverviewRowCodec.read(buf) })
            },
        )
    }
}
