package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.market.ItemBlacklistEntry
import net.minecraft.network.FriendlyByteBuf

/**
 * Field order here must match readItemBlacklistEntry exactly, since the buffer carries no field
 * tags.
 */
fun ItemBlacklistEntry.write(buf: FriendlyByteBuf) {
    buf.writeUtf(itemId)
    buf.writeNbt(componentsSpec)
}

fun readItemBlacklistEntry(buf: FriendlyByteBuf): ItemBlacklistEntry {
    val id = buf.readUtf()
    val spec = buf.readNbt()
    return ItemBlacklistEntry(id, spec)
}
