/*
 * Sends the item blacklist entries to the client as a VarInt count followed by each entry in
 * order; the reader decodes exactly that many entries back into a list.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.market.ItemBlacklistEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class ItemBlacklistDataPayload(val entries: List<ItemBlacklistEntry>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ItemBlacklistDataPayload> {
        return ID
    }

    companion object {
        val ID: CustomPacketPayload.Type<ItemBlacklistDataPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("item_blacklist_data"))
        val CODEC: StreamCodec<FriendlyByteBuf, ItemBlacklistDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.entries.size)
                payload.entries.forEach { it.write(buf) }
            },
            { buf ->
                val size = buf.readVarInt()
                // A count of zero gives an empty list; each entry's write and
                // readItemBlacklistEntry must use the same bytes, or the later entries are read
                // out of line.
                ItemBlacklistDataPayload((0 until size).map { readItemBlacklistEntry(buf) })
            }
        )
    }
}
