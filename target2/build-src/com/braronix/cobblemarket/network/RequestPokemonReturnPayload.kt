package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Client request for one page of returnable Pokémon; nothing here bounds page or pageSize, so zero
 * or negative values reach the handler unchanged.
 */
data class RequestPokemonReturnPayload(
    val page: Int,
    val pageSize: Int
) : CustomPacketPayload {
    companion object {
        val ID = CustomPacketPayload.Type<RequestPokemonReturnPayload>(CobbleMarket.id("request_pokemon_return"))
        /**
         * Fields are written and read in the same order, page then pageSize, each as a 4-byte int;
         * changing the order on one side only would swap the two values.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestPokemonReturnPayload>({ p, b ->
            b.writeInt(p.page)
            b.writeInt(p.pageSize)
        }, { b ->
            RequestPokemonReturnPayload(
                page = b.readInt(),
                pageSize = b.readInt()
            )
        })
    }

    override fun type(): CustomPacketPayload.Type<RequestPokemonReturnPayload> = ID
}
