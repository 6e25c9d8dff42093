/*
 * Turns a buy order into packet data for the client screen. write puts each field on the buffer,
 * and read rebuilds the entry by taking the same fields in the same order as constructor
 * arguments. Nullable strings and the pending delivery are each preceded by a boolean flag, and
 * the aspect list by a varint count. The item components travel as an optional NBT tag.
 */
package com.braronix.cobblemarket.network

import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf

/**
 * A buy order as the client shows it (built by [buyOrderToEntry]): what a Pokémon order asks for (IV minimums,
 * negative: any) or an item order's item, the counts and price range, and the first delivery waiting for the buyer.
 */
data class BuyOrderEntry(
    val id: UUID,
    val type: String,
    val buyerUuid: UUID,
    val buyerName: String,
    val speciesId: String?,
    val speciesKey: String?,
    val primaryType: String,
    val secondaryType: String,
    val shinyFilter: Int,
    val hiddenAbilityFilter: Int,
    val ivHpMin: Int,
    val ivAtkMin: Int,
    val ivDefMin: Int,
    val ivSpaMin: Int,
    val ivSpdMin: Int,
    val ivSpeMin: Int,
    val aspects: List<String>,
    val abilityRequirement: String,
    val natureRequirement: String,
    val requiredItemId: String,
    val requiredItemComponents: CompoundTag?,
    val totalCount: Int,
    val remainingCount: Int,
    val minPrice: Int,
    val maxPrice: Int,
    val rawNote: String,
    val createdAt: Long,
    val expiresAt: Long,
    val pendingPokemon: BuyOrderPendingEntry?,
    val currency: String,
) {
    /** Field order here is the wire format; [read] takes them back in the same order. */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(id); buf.writeUtf(type); buf.writeUUID(buyerUuid); buf.writeUtf(buyerName)
        // Species id and key are flagged separately, so either one can be absent on its own.
        buf.writeBoolean(speciesId != null); speciesId?.let { buf.writeUtf(it) }
        buf.writeBoolean(speciesKey != null); speciesKey?.let { buf.writeUtf(it) }
        buf.writeUtf(primaryType); buf.writeUtf(secondaryType); buf.writeInt(shinyFilter); buf.writeInt(hiddenAbilityFilter)
        // The six IV minimums go in HP, Atk, Def, SpA, SpD, Spe order. read takes six ints in the
        // same positions, so reordering either side swaps stats without any error.
        listOf(ivHpMin, ivAtkMin, ivDefMin, ivSpaMin, ivSpdMin, ivSpeMin).forEach { buf.writeInt(it) }
        buf.writeVarInt(aspects.size); aspects.forEach { buf.writeUtf(it) }
        // writeNbt accepts a null components tag, and readNbt gives it back as null on the other
        // side.
        buf.writeUtf(abilityRequirement); buf.writeUtf(natureRequirement); buf.writeUtf(requiredItemId); buf.writeNbt(requiredItemComponents)
        buf.writeInt(totalCount); buf.writeInt(remainingCount); buf.writeInt(minPrice); buf.writeInt(maxPrice); buf.writeUtf(rawNote)
        buf.writeLong(createdAt); buf.writeLong(expiresAt)
        // Only the flag is written when no delivery is waiting. Otherwise BuyOrderPendingEntry
        // writes its own fields right after the flag.
        buf.writeBoolean(pendingPokemon != null); pendingPokemon?.write(buf)
        // Currency comes last, after the optional pending entry, so read must consume that entry
        // before it reaches the currency string.
        buf.writeUtf(currency)
    }

    companion object {
        /**
         * Arguments are positional, and Kotlin evaluates them left to right, which keeps the
         * buffer reads lined up with write.
         */
        fun read(buf: FriendlyByteBuf) = BuyOrderEntry(
            buf.readUUID(), buf.readUtf(), buf.readUUID(), buf.readUtf(),
            if (buf.readBoolean()) buf.readUtf() else null, if (buf.readBoolean()) buf.readUtf() else null,
            buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readInt(),
            buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
            List(buf.readVarInt()) { buf.readUtf() }, buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readNbt(),
            buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readUtf(), buf.readLong(), buf.readLong(),
            if (buf.readBoolean()) BuyOrderPendingEntry.read(buf) else null, buf.readUtf(),
        )
    }
}
