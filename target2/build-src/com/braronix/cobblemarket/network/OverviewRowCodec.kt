package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.overview.PlayerMarkInfo
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import net.minecraft.network.FriendlyByteBuf

/** PlayerOverviewRow 的编解码共享实现。 */
object OverviewRowCodec {

    /**
     * Every field below is read back by read() in exactly this order, with no length or version
     * prefix, so adding, removing or reordering one here without the same change in read() shifts
     * every later field.
     */
    fun write(b: FriendlyByteBuf, r: PlayerOverviewRow) {
        b.writeUUID(r.uuid)
        b.writeUtf(r.name)
        b.writeBoolean(r.online)
        b.writeVarInt(r.pokemonListings)
        b.writeVarInt(r.itemListings)
        b.writeVarInt(r.activeAuctions)
        b.writeVarInt(r.openBuyOrders)
        b.writeVarInt(r.pendingPokemon)
        b.writeVarInt(r.pendingItems)
        b.writeLong(r.pendingBalance)
        // Nullable values go out as a presence boolean followed by the value only when present, so
        // a null costs one byte.
        b.writeBoolean(r.balance != null)
        if (r.balance != null) b.writeLong(r.balance)
        b.writeBoolean(r.pcoBalance != null)
        if (r.pcoBalance != null) b.writeLong(r.pcoBalance)
        b.writeBoolean(r.fromSnapshot)
        b.writeLong(r.creditLimit)
        b.writeLong(r.debt)
        b.writeLong(r.debtInterest)
        b.writeLong(r.depositPrincipal)
        b.writeLong(r.depositInterest)
        b.writeLong(r.netDeposit)
        b.writeBoolean(r.overdue)
        b.writeBoolean(r.badDebt)
        b.writeBoolean(r.purpleCard)
        b.writeBoolean(r.blackCard)
        b.writeBoolean(r.banned)
        b.writeBoolean(r.banUntil != null)
        if (r.banUntil != null) b.writeLong(r.banUntil)
        b.writeBoolean(r.loanBlocked)
        b.writeLong(r.totalVolume)
        b.writeBoolean(r.dexSeen != null)
        if (r.dexSeen != null) b.writeVarInt(r.dexSeen)
        b.writeBoolean(r.dexCaught != null)
        if (r.dexCaught != null) b.writeVarInt(r.dexCaught)
        b.writeLong(r.pointsBalance)
        // The slot order head, chest, legs, feet must match the four separate reads in read().
        for (nbt in arrayOf(r.headItem, r.chestItem, r.legsItem, r.feetItem)) {
            b.writeBoolean(nbt != null)
            if (nbt != null) b.writeNbt(nbt)
        }
        b.writeVarInt(r.experienceLevel)
        b.writeFloat(r.experienceProgress)
        // Only the low 8 bits are sent; the reader gets them back unsigned as 0..255.
        b.writeByte(r.modelParts.toInt())
        // The count comes first so read() knows how many byName/at/reason triples follow; an empty
        // list is just a zero.
        b.writeVarInt(r.marks.size)
        for (m in r.marks) {
            b.writeUtf(m.byName)
            b.writeLong(m.at)
            b.writeUtf(m.reason)
        }
        b.writeBoolean(r.playTimeTicks != null)
        if (r.playTimeTicks != null) b.writeVarInt(r.playTimeTicks)
    }

    fun read(b: FriendlyByteBuf): PlayerOverviewRow {
        val uuid = b.readUUID()
        val name = b.readUtf()
        val online = b.readBoolean()
        val pokemonListings = b.readVarInt()
        val itemListings = b.readVarInt()
        val activeAuctions = b.readVarInt()
        val openBuyOrders = b.readVarInt()
        val pendingPokemon = b.readVarInt()
        val pendingItems = b.readVarInt()
        val pendingBalance = b.readLong()
        val balance = if (b.readBoolean()) b.readLong() else null
        val pcoBalance = if (b.readBoolean()) b.readLong() else null
        val fromSnapshot = b.readBoolean()
        val creditLimit = b.readLong()
        val debt = b.readLong()
        val debtInterest = b.readLong()
        val depositPrincipal = b.readLong()
        val depositInterest = b.readLong()
        val netDeposit = b.readLong()
        val overdue = b.readBoolean()
        val badDebt = b.readBoolean()
        val purpleCard = b.readBoolean()
        val blackCard = b.readBoolean()
        val banned = b.readBoolean()
        val banUntil = if (b.readBoolean()) b.readLong() else null
        val loanBlocked = b.readBoolean()
        val totalVolume = b.readLong()
        val dexSeen = if (b.readBoolean()) b.readVarInt() else null
        val dexCaught = if (b.readBoolean()) b.readVarInt() else null
        val pointsBalance = b.readLong()
        val headItem = if (b.readBoolean()) b.readNbt() else null
        val chestItem = if (b.readBoolean()) b.readNbt() else null
        val legsItem = if (b.readBoolean()) b.readNbt() else null
        val feetItem = if (b.readBoolean()) b.readNbt() else null
        val experienceLevel = b.readVarInt()
        val experienceProgress = b.readFloat()
        val modelParts = b.readUnsignedByte().toInt()
        val marksCount = b.readVarInt()
        // Named arguments are evaluated in the order written, so byName, at, reason are consumed
        // in the same order write() emitted them.
        val marks = (0 until marksCount).map {
            PlayerMarkInfo(byName = b.readUtf(), at = b.readLong(), reason = b.readUtf())
        }
        val playTimeTicks = if (b.readBoolean()) b.readVarInt() else null
        // Arguments are positional and must follow PlayerOverviewRow's declaration order.
        return PlayerOverviewRow(
            uuid, name, online, pokemonListings, itemListings,
            activeAuctions, openBuyOrders, pendingPokemon, pendingItems, pendingBalance,
            balance, pcoBalance, fromSnapshot,
            creditLimit, debt, debtInterest, depositPrincipal, depositInterest, netDeposit,
            overdue, badDebt, purpleCard, blackCard, banned, banUntil, loanBlocked, totalVolume,
            dexSeen, dexCaught, pointsBalance,
            headItem, chestItem, legsItem, feetItem,
            experienceLevel, experienceProgress, modelParts, marks, playTimeTicks,
        )
    }
}
