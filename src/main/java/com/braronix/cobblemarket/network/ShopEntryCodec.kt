package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.readShopEntryBody
import com.braronix.cobblemarket.currency.writeShopEntryBody
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf

/** A shop entry on the wire: its saved form (the same tag the shop stores keep) as one NBT compound. */
fun writeEntry(buf: FriendlyByteBuf, entry: ShopEntry) {
    buf.writeNbt(CompoundTag().also { writeShopEntryBody(it, entry) })
}

fun readEntry(buf: FriendlyByteBuf): ShopEntry {
    val tag = buf.readNbt() ?: throw IllegalArgumentException("shop entry missing")
    // What the store would skip (an unknown kind, no valid spec) is decoded as sent, for the handler to refuse.
    return readShopEntryBody(tag) ?: ShopEntry(tag.getString("kind"), tag.getLong("price"), entryId = tag.getString("entryId"))
}

@JvmName("writeEntryExt")
fun FriendlyByteBuf.writeEntry(entry: ShopEntry) = writeEntry(this, entry)

@JvmName("readEntryExt")
fun FriendlyByteBuf.readEntry(): ShopEntry = readEntry(this)
