package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * One page of return previews together with its paging numbers.
 */
data class PokemonReturnDataPayload(
    val pokemon: List<PokemonPreview>,
    val totalPages: Int,
    val currentPage: Int,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<PokemonReturnDataPayload>(CobbleMarket.id("pokemon_return_data"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PokemonReturnDataPayload>(
            { p, b ->
                b.writeVarInt(p.pokemon.size)
                // The previews are written first and the page ints after, matching the reader.
                // Reading them in another order would corrupt every field.
                p.pokemon.forEach { it.write(b) }
                // These are fixed four-byte ints, not varints. The reader uses readInt to match.
                b.writeInt(p.totalPages)
                b.writeInt(p.currentPage)
            },
            { b ->
                PokemonReturnDataPayload(
                    (0 until b.readVarInt()).map { PokemonPreview.read(b) },
                    b.readInt(),
                    b.readInt(),
                )
            },
        )
    }
}
