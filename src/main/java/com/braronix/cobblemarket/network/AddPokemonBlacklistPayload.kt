/*
 * Carries a blacklist rule from client to server as a custom payload. The codec writes the
 * species, the six IV constraints, the aspect list, the shiny and HT filters, the variant list and
 * an optional original id, and reads them back in that order. The defaults of -1 stand for an
 * unconstrained IV and for any shininess.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Adds a Pokémon blacklist rule; [speciesId] may be a name or an id. With [originalId] the rule
 * replaces that one (an edit).
 */
data class AddPokemonBlacklistPayload(
    val speciesId: String,
    val ivHp: Int = -1,
    val ivAtk: Int = -1,
    val ivDef: Int = -1,
    val ivSpAtk: Int = -1,
    val ivSpDef: Int = -1,
    val ivSpd: Int = -1,
    val aspects: List<String> = emptyList(),
    val shinyFilter: Int = -1,
    val htFilter: Int = 0,
    val variantAspects: List<String> = emptyList(),
    val originalId: UUID? = null,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<AddPokemonBlacklistPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<AddPokemonBlacklistPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("add_pokemon_blacklist"))

        /** The aspect lists go out whole; the server refuses more than 64 of either with a message. */
        val CODEC: StreamCodec<FriendlyByteBuf, AddPokemonBlacklistPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.speciesId)
                // The six IVs go out as plain ints in HP, Atk, Def, SpAtk, SpDef, Spd order,
                // matching the six readInt calls in the decoder.
                for (iv in intArrayOf(p.ivHp, p.ivAtk, p.ivDef, p.ivSpAtk, p.ivSpDef, p.ivSpd)) b.writeInt(iv)
                // Each list is sent as a varint count followed by its strings. The decoder reads
                // both lists through readBoundedStrings with 4096 as its bound.
                b.writeVarInt(p.aspects.size); p.aspects.forEach { b.writeUtf(it) }
                b.writeInt(p.shinyFilter)
                b.writeInt(p.htFilter)
                b.writeVarInt(p.variantAspects.size); p.variantAspects.forEach { b.writeUtf(it) }
                // A flag tells whether an edit's original id follows. The decoder reads the uuid
                // only when the flag is true.
                b.writeBoolean(p.originalId != null); p.originalId?.let { b.writeUUID(it) }
            },
            { b ->
                AddPokemonBlacklistPayload(
                    b.readUtf(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt(),
                    readBoundedStrings(b, 4096, "aspects"), b.readInt(), b.readInt(), readBoundedStrings(b, 4096, "variantAspects"),
                    if (b.readBoolean()) b.readUUID() else null,
                )
            },
        )
    }
}
