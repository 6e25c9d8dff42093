package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.market.PokemonBlacklistEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PokemonBlacklistDataPayload(
    val entries: List<PokemonBlacklistEntry>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PokemonBlacklistDataPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PokemonBlacklistDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("pokemon_blacklist_data"))

        val CODEC: StreamCodec<FriendlyByteBuf, PokemonBlacklistDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.entries.size)
                payload.entries.forEach { it.write(buf) }
            },
            { buf ->
                val size = buf.readVarInt()
                // Each entry must be read by readBlacklistEntry in the same field order its write
                // method uses; a count of zero yields an empty list.
                PokemonBlacklistDataPayload((0 until size).map { readBlacklistEntry(buf) })
            },
        )
    }
}
