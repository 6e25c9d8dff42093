package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.MarketCurrency
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf

/** 一条精灵挂售记录。 */
data class ListingEntry(
    val id: UUID,
    val sellerUuid: UUID,
    val species: String,
    val speciesId: String,
    val level: Int,
    val shiny: Boolean,
    val price: Int,
    val sellerName: String,
    val primaryType: String,
    val secondaryType: String,
    val ivsHp: Int, val ivsAtk: Int, val ivsDef: Int,
    val ivsSpAtk: Int, val ivsSpDef: Int, val ivsSpd: Int,
    val htHp: Int, val htAtk: Int, val htDef: Int,
    val htSpAtk: Int, val htSpDef: Int, val htSpd: Int,
    val evsHp: Int, val evsAtk: Int, val evsDef: Int,
    val evsSpAtk: Int, val evsSpDef: Int, val evsSpd: Int,
    val friendship: Int,
    val nature: String,
    val natureBase: String,
    val ability: String,
    val gender: String,
    val ball: String,
    val ballItem: String,
    val heldItemId: String,
    val heldItemNbt: String = "",
    val currencyName: String,
    val aspects: List<String>,
    val marks: List<String> = emptyList(),
    val sizeCategory: String = "",
    val currency: String,
    val moves: String = "",
    val heldItemVisible: Boolean = true,
    val teraType: String = "",
    val gmaxFactor: Boolean = false,
    val dmaxLevel: Int = 0,
    val originalTrainer: String = "",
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
     * Declared in the body, so it stays out of equals, hashCode, toString and copy's parameters;
     * copy recomputes it from the new currency.
     */
    val isPoints: Boolean = MarketCurrency.fromStored(currency) == MarketCurrency.POINTS

    /**
     * Field order here is the wire format. read must consume the same fields in the same order and
     * with the same types (Int vs VarInt, Utf, Boolean), or every later field is misread.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(id)
        buf.writeUUID(sellerUuid)
        buf.writeUtf(species)
        buf.writeUtf(speciesId); buf.writeInt(level); buf.writeBoolean(shiny)
        buf.writeInt(price); buf.writeUtf(sellerName); buf.writeUtf(primaryType); buf.writeUtf(secondaryType)
        buf.writeInt(ivsHp); buf.writeInt(ivsAtk); buf.writeInt(ivsDef)
        buf.writeInt(ivsSpAtk); buf.writeInt(ivsSpDef); buf.writeInt(ivsSpd)
        buf.writeInt(htHp); buf.writeInt(htAtk); buf.writeInt(htDef)
        buf.writeInt(htSpAtk); buf.writeInt(htSpDef); buf.writeInt(htSpd)
        buf.writeInt(evsHp); buf.writeInt(evsAtk); buf.writeInt(evsDef)
        buf.writeInt(evsSpAtk); buf.writeInt(evsSpDef); buf.writeInt(evsSpd)
        buf.writeInt(friendship)
        buf.writeUtf(nature); buf.writeUtf(natureBase); buf.writeUtf(ability)
        buf.writeUtf(gender); buf.writeUtf(ball); buf.writeUtf(ballItem)
        buf.writeUtf(heldItemId); buf.writeUtf(heldItemNbt); buf.writeUtf(currencyName)
        // Lists go out as a VarInt count followed by that many strings; an empty list is a single
        // zero count.
        buf.writeVarInt(aspects.size)
        aspects.forEach { buf.writeUtf(it) }
        buf.writeVarInt(marks.size)
        marks.forEach { buf.writeUtf(it) }
        buf.writeUtf(sizeCategory)
        buf.writeUtf(currency)
        buf.writeUtf(moves)
        buf.writeBoolean(heldItemVisible)
        buf.writeUtf(teraType)
        buf.writeBoolean(gmaxFactor)
        buf.writeInt(dmaxLevel)
        buf.writeUtf(originalTrainer)
        buf.writeBoolean(illegal)
        buf.writeUtf(nickname)
        // Only statsHp decides whether stats are sent. When it is negative, none of the six values
        // go out and the reader sets all six to -1, even if the others were non-negative.
        val hasStats = statsHp >= 0
        buf.writeBoolean(hasStats)
        // The order Hp, Atk, Def, Spe, SpDef, SpAtk matches the constructor's declaration order,
        // which read relies on when it indexes the array.
        if (hasStats) {
            buf.writeInt(statsHp); buf.writeInt(statsAtk); buf.writeInt(statsDef)
            buf.writeInt(statsSpe); buf.writeInt(statsSpDef); buf.writeInt(statsSpAtk)
        }
    }

    companion object {
        /**
         * Reads one entry written by write. The buffer must be positioned at the entry's start. A
         * short or mismatched buffer fails partway rather than yielding a partial entry.
         */
        fun read(buf: FriendlyByteBuf): ListingEntry {
            val id = buf.readUUID()
            val sellerUuid = buf.readUUID()
            val species = buf.readUtf()
            val speciesId = buf.readUtf()
            val level = buf.readInt()
            val shiny = buf.readBoolean()
            val price = buf.readInt()
            val sellerName = buf.readUtf()
            val primaryType = buf.readUtf()
            val secondaryType = buf.readUtf()
            val ivsHp = buf.readInt()
            val ivsAtk = buf.readInt()
            val ivsDef = buf.readInt()
            val ivsSpAtk = buf.readInt()
            val ivsSpDef = buf.readInt()
            val ivsSpd = buf.readInt()
            val htHp = buf.readInt()
            val htAtk = buf.readInt()
            val htDef = buf.readInt()
            val htSpAtk = buf.readInt()
            val htSpDef = buf.readInt()
            val htSpd = buf.readInt()
            val evsHp = buf.readInt()
            val evsAtk = buf.readInt()
            val evsDef = buf.readInt()
            val evsSpAtk = buf.readInt()
            val evsSpDef = buf.readInt()
            val evsSpd = buf.readInt()
            val friendship = buf.readInt()
            val nature = buf.readUtf()
            val natureBase = buf.readUtf()
            val ability = buf.readUtf()
            val gender = buf.readUtf()
            val ball = buf.readUtf()
            val ballItem = buf.readUtf()
            val heldItemId = buf.readUtf()
            val heldItemNbt = buf.readUtf()
            val currencyName = buf.readUtf()
            // The count is read once as the range bound, then each string is read in turn, so a
            // zero count reads nothing further.
            val aspects = (0 until buf.readVarInt()).map { buf.readUtf() }
            val marks = (0 until buf.readVarInt()).map { buf.readUtf() }
            val sizeCategory = buf.readUtf()
            val currency = buf.readUtf()
            val moves = buf.readUtf()
            val heldItemVisible = buf.readBoolean()
            val teraType = buf.readUtf()
            val gmaxFactor = buf.readBoolean()
            val dmaxLevel = buf.readInt()
            val originalTrainer = buf.readUtf()
            val illegal = buf.readBoolean()
            val nickname = buf.readUtf()
            val hasStats = buf.readBoolean()
            // Six ints are read only when the flag is true; otherwise nothing more is consumed.
            val stats = if (hasStats) IntArray(6) { buf.readInt() } else null
            // Arguments are positional. Reordering the constructor's parameters without changing
            // this call silently swaps same-typed fields.
            return ListingEntry(
                id,
                sellerUuid,
                species,
                speciesId,
                level,
                shiny,
                price,
                sellerName,
                primaryType,
                secondaryType,
                ivsHp,
                ivsAtk,
                ivsDef,
                ivsSpAtk,
                ivsSpDef,
                ivsSpd,
                htHp,
                htAtk,
                htDef,
                htSpAtk,
                htSpDef,
                htSpd,
                evsHp,
                evsAtk,
                evsDef,
                evsSpAtk,
                evsSpDef,
                evsSpd,
                friendship,
                nature,
                natureBase,
                ability,
                gender,
                ball,
                ballItem,
                heldItemId,
                heldItemNbt,
                currencyName,
                aspects,
                marks,
                sizeCategory,
                currency,
                moves,
                heldItemVisible,
                teraType,
                gmaxFactor,
                dmaxLevel,
                originalTrainer,
                illegal,
                nickname,
                stats?.get(0) ?: -1,
                stats?.get(1) ?: -1,
                stats?.get(2) ?: -1,
                stats?.get(3) ?: -1,
                stats?.get(4) ?: -1,
                stats?.get(5) ?: -1
            )
        }
    }
}
