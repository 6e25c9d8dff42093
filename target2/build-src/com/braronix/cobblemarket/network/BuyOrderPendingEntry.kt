package com.braronix.cobblemarket.network

import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import java.util.LinkedHashMap
import java.util.UUID

/** 收购单待接单宝可梦快照(多一个 itemNbt 携带道具卖单的物品)。id 是 PendingDelivery.id。 */
data class BuyOrderPendingEntry(
    val id: UUID,
    val sellerName: String,
    val price: Int,
    val speciesKey: String?,
    val level: Int,
    val shiny: Boolean,
    val extraData: Map<String, String>,
    val count: Int,
    val itemNbt: CompoundTag?
) {
    /**
     * The field order here is the wire format, and read must consume fields in exactly this order.
     * Changing one side alone misaligns every field after it.
     */
    fun write(buf: FriendlyByteBuf) {
        buf.writeUUID(id)
        buf.writeUtf(sellerName)
        buf.writeInt(price)
        // Nullable fields go out as a presence boolean followed by the value only when it is
        // present.
        buf.writeBoolean(speciesKey != null)
        if (speciesKey != null) buf.writeUtf(speciesKey)
        buf.writeInt(level)
        buf.writeBoolean(shiny)
        // The map is sent as a VarInt count and then alternating key and value strings. An empty
        // map is just a single zero.
        buf.writeVarInt(extraData.size)
        extraData.forEach { (k, v) -> buf.writeUtf(k); buf.writeUtf(v) }
        buf.writeInt(count)
        buf.writeBoolean(itemNbt != null)
        if (itemNbt != null) {
            ByteBufCodecs.COMPOUND_TAG.encode(buf, itemNbt)
        }
    }

    companion object {
        fun read(buf: FriendlyByteBuf): BuyOrderPendingEntry {
            val id = buf.readUUID()
            val sellerName = buf.readUtf()
            val price = buf.readInt()
            val speciesKey = if (buf.readBoolean()) buf.readUtf() else null
            val level = buf.readInt()
            val shiny = buf.readBoolean()
            val extraSize = buf.readVarInt()
            // LinkedHashMap keeps the pairs in the order they arrive. If a key repeats, the later
            // value wins.
            val extraData = (0 until extraSize).associateTo(LinkedHashMap()) { buf.readUtf() to buf.readUtf() }
            val count = buf.readInt()
            // This only reads a tag when the writer set the flag, matching the conditional encode
            // in write.
            val itemNbt = if (buf.readBoolean()) ByteBufCodecs.COMPOUND_TAG.decode(buf) else null
            return BuyOrderPendingEntry(id, sellerName, price, speciesKey, level, shiny, extraData, count, itemNbt)
        }
    }
}
