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
    return readShopEntryBody(tag) ?: throw IllegalArgumentException("invalid shop entry")
}

@JvmName("writeEntryExt")
fun FriendlyByteBuf.writeEntry(entry: ShopEntry) = writeEntry(this, entry)

@JvmName("readEntryExt")
fun FriendlyByteBuf.readEntry(): ShopEntry = readEntry(this)
