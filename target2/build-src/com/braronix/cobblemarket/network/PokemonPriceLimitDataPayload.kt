package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.market.PokemonPriceLimitEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries the complete list of price-limit entries in one packet.
 */
data class PokemonPriceLimitDataPayload(
    val entries: List<PokemonPriceLimitEntry>,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<PokemonPriceLimitDataPayload>(
            CobbleMarket.id("pokemon_price_limit_data")
        )

        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PokemonPriceLimitDataPayload>(
            { p, b ->
                b.writeVarInt(p.entries.size)
                // Each entry serialises itself, so this must stay in step with
                // readPokemonPriceLimitEntry on the decode side.
                p.entries.forEach { it.write(b) }
            },
            { b ->
                PokemonPriceLimitDataPayload(
                    (0 until b.readVarInt()).map { readPokemonPriceLimitEntry(b) }
                )
            }
        )
    }
}
