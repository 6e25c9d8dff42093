package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * One page of the player's Pokemon previews sent to the client, tagged with the request it answers
 * so stale pages can be told apart.
 */
data class MyPokemonListPayload(
    val pokemon: List<PokemonPreview>,
    val page: Int,
    val requestId: Int,
    val hasMore: Boolean
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<MyPokemonListPayload>(CobbleMarket.id("my_pokemon_list"))
        /**
         * Field order on the wire is page, requestId, hasMore, count, then entries; the writer and
         * reader must keep the same order or every later field is misread.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, MyPokemonListPayload> = StreamCodec.ofMember<FriendlyByteBuf, MyPokemonListPayload>(
            { payload, buf ->
                buf.writeInt(payload.page)
                buf.writeInt(payload.requestId)
                buf.writeBoolean(payload.hasMore)
                // The count precedes the entries so the reader knows how many previews to read; an
                // empty list writes a count of zero and nothing after it.
                buf.writeVarInt(payload.pokemon.size)
                payload.pokemon.forEach { it.write(buf) }
            },
            { buf ->
                val page = buf.readInt()
                val requestId = buf.readInt()
                val hasMore = buf.readBoolean()
                val size = buf.readVarInt()
                val list = (0 until size).map { PokemonPreview.read(buf) }
                MyPokemonListPayload(list, page, requestId, hasMore)
            }
        )
    }
}
