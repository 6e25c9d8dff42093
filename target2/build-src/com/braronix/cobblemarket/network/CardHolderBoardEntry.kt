package com.braronix.cobblemarket.network

import java.util.UUID
import net.minecraft.network.FriendlyByteBuf

/** 持卡榜条目。 */
data class CardHolderBoardEntry(val uuid: UUID, val name: String) {
    /**
     * Writes the UUID before the name; read must use the same order.
     */
    fun write(buf: FriendlyByteBuf) { buf.writeUUID(uuid); buf.writeUtf(name) }
    companion object { fun read(buf: FriendlyByteBuf) = CardHolderBoardEntry(buf.readUUID(), buf.readUtf()) }
}
