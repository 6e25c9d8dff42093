package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

data class RemovePokemonBlacklistPayload(
    val id: UUID,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<RemovePokemonBlacklistPayload>(
            CobbleMarket.id("remove_pokemon_blacklist")
        )
        /**
         * The packet carries only the UUID as two longs; nothing else identifies which blacklist
         * entry the receiver removes.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RemovePokemonBlacklistPayload>(
            { p, b -> b.writeUUID(p.id) },
            { b -> RemovePokemonBlacklistPayload(b.readUUID()) }
        )
    }
}
