package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

class ClaimPokemonReturnPayload : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ClaimPokemonReturnPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ClaimPokemonReturnPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("claim_pokemon_return"))

        /**
         * Carries no data; a placeholder int 0 is written and read back then ignored, keeping both
         * sides in step.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ClaimPokemonReturnPayload> = StreamCodec.ofMember(
            { _, b -> b.writeInt(0) },
            { b -> b.readInt(); ClaimPokemonReturnPayload() }
        )
    }
}
