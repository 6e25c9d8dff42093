package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Network payload describing a Pokémon to celebrate on the client. Every field is written and read
 * in declaration order by CODEC, so adding or moving a field means changing both lambdas together.
 */
data class PokemonCelebrationPayload(
    val speciesId: String,
    val aspects: List<String>,
    val shiny: Boolean,
    val source: String,
    val heldItemNbt: String = "",
    val heldItemVisible: Boolean = true,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<PokemonCelebrationPayload>(
            CobbleMarket.id("pokemon_celebration")
        )

        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, PokemonCelebrationPayload>(
            { p, b ->
                b.writeUtf(p.speciesId)
                // Aspects go out as a count prefix and then one string each, so an empty list
                // costs only the zero count. The reader rebuilds the list by looping that count.
                b.writeVarInt(p.aspects.size)
                p.aspects.forEach(b::writeUtf)
                b.writeBoolean(p.shiny)
                b.writeUtf(p.source)
                // An empty string is still written, so the held-item fields always sit at a fixed
                // position after the source.
                b.writeUtf(p.heldItemNbt)
                b.writeBoolean(p.heldItemVisible)
            },
            { b ->
                PokemonCelebrationPayload(
                    speciesId = b.readUtf(),
                    aspects = (0 until b.readVarInt()).map { b.readUtf() },
                    shiny = b.readBoolean(),
                    source = b.readUtf(),
                    heldItemNbt = b.readUtf(),
                    heldItemVisible = b.readBoolean(),
                )
            }
        )
    }
}
