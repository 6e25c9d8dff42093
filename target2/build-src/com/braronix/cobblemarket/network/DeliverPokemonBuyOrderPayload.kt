package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Wire layout is two 16-byte UUIDs followed by a 4-byte int, 36 bytes in all.
 */
data class DeliverPokemonBuyOrderPayload(
    val orderId: UUID,
    val pokemonUuid: UUID,
    val price: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<DeliverPokemonBuyOrderPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<DeliverPokemonBuyOrderPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("deliver_pokemon_buy_order"))

        val CODEC: StreamCodec<FriendlyByteBuf, DeliverPokemonBuyOrderPayload> =
            StreamCodec.ofMember(
                { payload, buf ->
                    buf.writeUUID(payload.orderId)
                    // Both UUIDs share a type, so swapping these writes would still decode without
                    // error yet mix up order and Pokémon.
                    buf.writeUUID(payload.pokemonUuid)
                    buf.writeInt(payload.price)
                },
                { buf ->
                    DeliverPokemonBuyOrderPayload(
                        buf.readUUID(),
                        buf.readUUID(),
                        buf.readInt()
                    )
                }
            )
    }
}
