package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class CreatePokemonAuctionPayload(
    val pokemonUuid: UUID,
    val startingPrice: Int,
    val minIncrement: Int,
    val durationIndex: Int,
    val currency: String
) : CustomPacketPayload {

    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<CreatePokemonAuctionPayload>(CobbleMarket.id("create_pokemon_auction"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, CreatePokemonAuctionPayload>(
            { p, b -> b.writeUUID(p.pokemonUuid); b.writeInt(p.startingPrice); b.writeInt(p.minIncrement); b.writeInt(p.durationIndex); b.writeUtf(p.currency) },
            { b -> CreatePokemonAuctionPayload(b.readUUID(), b.readInt(), b.readInt(), b.readInt(), b.readUtf()) }
        )
    }
}
