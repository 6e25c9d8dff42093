package com.braronix.cobblemarket.network

import java.util.UUID
import net.minecraft.network.FriendlyByteBuf

/** 持有卡玩家信息条目。 */
data class CardHolderEntry(
    val uuid: UUID,
    val name: String,
    val holdsPurple: Boolean,
    val holdsBlack: Boolean
) {
    /**
     * Field order must match read(): UUID, name, purple flag, black flag. Adding a field means
     * changing both sides together.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(uuid)
        buf.writeUtf(name)
        buf.writeBoolean(holdsPurple)
        buf.writeBoolean(holdsBlack)
    }

    companion object {
        fun read(buf: FriendlyByteBuf): CardHolderEntry {
            val uuid = buf.readUUID()
            // readUtf with no argument applies the buffer's default maximum length, so an overlong
            // name fails on decode.
            val name = buf.readUtf()
            val hp = buf.readBoolean()
            val hb = buf.readBoolean()
            return CardHolderEntry(uuid, name, hp, hb)
        }
    }
}
