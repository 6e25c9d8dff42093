package com.braronix.cobblemarket.network

import net.minecraft.network.FriendlyByteBuf
import java.util.UUID

/**
 * Wire form of one Pokémon preview. write and read must list the fields in the same order with the
 * same encodings, because nothing in the stream labels a field or marks its length, so adding,
 * removing or reordering a field on only one side misreads everything after it.
 */
data class PokemonPreview(
    val uuid: UUID,
    val species: String,
    val speciesId: String,
    val speciesName: String,
    val level: Int,
    val shiny: Boolean,
    val gender: String,
    val nature: String,
    val natureBase: String,
    val ability: String,
    val ivsHp: Int,
    val ivsAtk: Int,
    val ivsDef: Int,
    val ivsSpAtk: Int,
    val ivsSpDef: Int,
    val ivsSpd: Int,
    val htHp: Int,
    val htAtk: Int,
    val htDef: Int,
    val htSpAtk: Int,
    val htSpDef: Int,
    val htSpd: Int,
    val ball: String,
    val primaryType: String,
    val secondaryType: String,
    val source: String,
    val slot: Int,
    val heldItemId: String,
    val heldItemNbt: String = "",
    val aspects: List<String>,
    val evsHp: Int,
    val evsAtk: Int,
    val evsDef: Int,
    val evsSpAtk: Int,
    val evsSpDef: Int,
    val evsSpd: Int,
    val friendship: Int,
    val marks: List<String> = emptyList(),
    val sizeCategory: String = "",
    val moves: String = "",
    val heldItemVisible: Boolean = true,
    val teraType: String = "",
    val gmaxFactor: Boolean = false,
    val dmaxLevel: Int = 0,
    val originalTrainer: String = "",
    val ballItem: String = "",
    val tradeable: Boolean = true,
    val illegal: Boolean = false,
    val nickname: String = "",
    val statsHp: Int = -1,
    val statsAtk: Int = -1,
    val statsDef: Int = -1,
    val statsSpe: Int = -1,
    val statsSpDef: Int = -1,
    val statsSpAtk: Int = -1
) {
    /**
     * Every field is always written, even ones still at their constructor defaults. The defaults
     * only help callers build the object, and a -1 in a stats field crosses the wire as -1.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(uuid)
        buf.writeUtf(species)
        buf.writeUtf(speciesId)
        buf.writeUtf(speciesName)
        buf.writeInt(level)
        buf.writeBoolean(shiny)
        buf.writeUtf(gender)
        buf.writeUtf(nature)
        buf.writeUtf(natureBase)
        buf.writeUtf(ability)
        buf.writeInt(ivsHp)
        buf.writeInt(ivsAtk)
        buf.writeInt(ivsDef)
        buf.writeInt(ivsSpAtk)
        buf.writeInt(ivsSpDef)
        buf.writeInt(ivsSpd)
        buf.writeInt(htHp)
        buf.writeInt(htAtk)
        buf.writeInt(htDef)
        buf.writeInt(htSpAtk)
        buf.writeInt(htSpDef)
        buf.writeInt(htSpd)
        buf.writeUtf(ball)
        buf.writeUtf(primaryType)
        buf.writeUtf(secondaryType)
        buf.writeUtf(source)
        buf.writeInt(slot)
        buf.writeUtf(heldItemId)
        buf.writeUtf(heldItemNbt)
        // The list goes out as a VarInt count followed by that many strings. An empty list writes
        // just a count of 0, and read rebuilds it as an empty list.
        buf.writeVarInt(aspects.size)
        aspects.forEach { buf.writeUtf(it) }
        buf.writeInt(evsHp)
        buf.writeInt(evsAtk)
        buf.writeInt(evsDef)
        buf.writeInt(evsSpAtk)
        buf.writeInt(evsSpDef)
        buf.writeInt(evsSpd)
        buf.writeInt(friendship)
        buf.writeVarInt(marks.size)
        marks.forEach { buf.writeUtf(it) }
        buf.writeUtf(sizeCategory)
        buf.writeUtf(moves)
        buf.writeBoolean(heldItemVisible)
        buf.writeUtf(teraType)
        buf.writeBoolean(gmaxFactor)
        buf.writeInt(dmaxLevel)
        buf.writeUtf(originalTrainer)
        buf.writeUtf(ballItem)
        buf.writeBoolean(tradeable)
        buf.writeBoolean(illegal)
        buf.writeUtf(nickname)
        // The stats go out as Hp, Atk, Def, Spe, SpDef, SpAtk, not in the ivs order. read takes
        // them in this same order, so keep the two lists aligned rather than sorting either one.
        buf.writeInt(statsHp)
        buf.writeInt(statsAtk)
        buf.writeInt(statsDef)
        buf.writeInt(statsSpe)
        buf.writeInt(statsSpDef)
        buf.writeInt(statsSpAtk)
    }

    companion object {
        /**
         * Reads the fields back in exactly the order write emits them. A stream cut short makes
         * the buffer throw partway through instead of yielding a partial preview.
         */
        fun read(buf: FriendlyByteBuf): PokemonPreview {
            return PokemonPreview(
                uuid = buf.readUUID(),
                species = buf.readUtf(),
                speciesId = buf.readUtf(),
                speciesName = buf.readUtf(),
                level = buf.readInt(),
                shiny = buf.readBoolean(),
                gender = buf.readUtf(),
                nature = buf.readUtf(),
                natureBase = buf.readUtf(),
                ability = buf.readUtf(),
                ivsHp = buf.readInt(),
                ivsAtk = buf.readInt(),
                ivsDef = buf.readInt(),
                ivsSpAtk = buf.readInt(),
                ivsSpDef = buf.readInt(),
                ivsSpd = buf.readInt(),
                htHp = buf.readInt(),
                htAtk = buf.readInt(),
                htDef = buf.readInt(),
                htSpAtk = buf.readInt(),
                htSpDef = buf.readInt(),
                htSpd = buf.readInt(),
                ball = buf.readUtf(),
                primaryType = buf.readUtf(),
                secondaryType = buf.readUtf(),
                source = buf.readUtf(),
                slot = buf.readInt(),
                heldItemId = buf.readUtf(),
                heldItemNbt = buf.readUtf(),
                aspects = (0 until buf.readVarInt()).map { buf.readUtf() },
                evsHp = buf.readInt(),
                evsAtk = buf.readInt(),
                evsDef = buf.readInt(),
                evsSpAtk = buf.readInt(),
                evsSpDef = buf.readInt(),
                evsSpd = buf.readInt(),
                friendship = buf.readInt(),
                marks = (0 until buf.readVarInt()).map { buf.readUtf() },
                sizeCategory = buf.readUtf(),
                moves = buf.readUtf(),
                heldItemVisible = buf.readBoolean(),
                teraType = buf.readUtf(),
                gmaxFactor = buf.readBoolean(),
                dmaxLevel = buf.readInt(),
                originalTrainer = buf.readUtf(),
                ballItem = buf.readUtf(),
                tradeable = buf.readBoolean(),
                illegal = buf.readBoolean(),
                nickname = buf.readUtf(),
                statsHp = buf.readInt(),
                statsAtk = buf.readInt(),
                statsDef = buf.readInt(),
                statsSpe = buf.readInt(),
                statsSpDef = buf.readInt(),
                statsSpAtk = buf.readInt()
            )
        }
    }
}
