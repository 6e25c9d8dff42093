/*
 * Encodes a buy order for a Pokémon as a custom packet payload. It carries filters on species,
 * shiny and ht, six IV values, aspects, ability and nature, plus a min-max price range, a note and
 * a currency. The write lambda emits the fields in declaration order and the read lambda consumes
 * them in that same order, so both must change together.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class CreatePokemonBuyOrderPayload(
    val speciesId: String,
    val shinyFilter: Int,
    val htFilter: Int,
    val ivHp: Int,
    val ivAtk: Int,
    val ivDef: Int,
    val ivSpAtk: Int,
    val ivSpDef: Int,
    val ivSpd: Int,
    val aspects: List<String>,
    val abilityKey: String,
    val natureKey: String,
    val minPrice: Int,
    val maxPrice: Int,
    val note: String,
    val currency: String
) : CustomPacketPayload {

    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<CreatePokemonBuyOrderPayload>(CobbleMarket.id("create_pokemon_buy_order"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, CreatePokemonBuyOrderPayload>(
            { p, b ->
                b.writeUtf(p.speciesId); b.writeInt(p.shinyFilter); b.writeInt(p.htFilter)
                b.writeInt(p.ivHp); b.writeInt(p.ivAtk); b.writeInt(p.ivDef)
                b.writeInt(p.ivSpAtk); b.writeInt(p.ivSpDef); b.writeInt(p.ivSpd)
                // The aspect list is prefixed with its length as a VarInt, followed by one UTF
                // string per entry; an empty list writes only a zero count.
                b.writeVarInt(p.aspects.size); p.aspects.forEach { b.writeUtf(it) }
                b.writeUtf(p.abilityKey); b.writeUtf(p.natureKey)
                b.writeInt(p.minPrice); b.writeInt(p.maxPrice)
                b.writeUtf(p.note); b.writeUtf(p.currency)
            },
            { b ->
                val speciesId = b.readUtf()
                val shinyFilter = b.readInt(); val htFilter = b.readInt()
                val ivHp = b.readInt(); val ivAtk = b.readInt(); val ivDef = b.readInt()
                val ivSpAtk = b.readInt(); val ivSpDef = b.readInt(); val ivSpd = b.readInt()
                // This read must consume exactly the count-plus-strings layout written above, or
                // every later field is read from the wrong offset.
                val aspects = readBoundedStrings(b, 64, "aspects")
                val abilityKey = b.readUtf(); val natureKey = b.readUtf()
                val minPrice = b.readInt(); val maxPrice = b.readInt()
                val note = b.readUtf(); val currency = b.readUtf()
                // Arguments are positional, so swapping two of the many Int fields would still
                // compile while silently mismatching values.
                CreatePokemonBuyOrderPayload(speciesId, shinyFilter, htFilter, ivHp, ivAtk, ivDef, ivSpAtk, ivSpDef, ivSpd, aspects, abilityKey, natureKey, minPrice, maxPrice, note, currency)
            }
        )
    }
}
