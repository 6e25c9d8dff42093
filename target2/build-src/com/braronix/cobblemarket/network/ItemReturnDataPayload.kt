package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 物品归还数据包
 */
data class ItemReturnDataPayload(
    val items: List<ItemEntry>,
    val totalPages: Int,
    val currentPage: Int
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ItemReturnDataPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ItemReturnDataPayload>(CobbleMarket.id("item_return_data"))

        /**
         * Fields are written as item count, items, totalPages, currentPage; the reader must
         * consume them in exactly this order or every later field shifts.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ItemReturnDataPayload> = StreamCodec.ofMember(
            { payload, buf ->
                buf.writeVarInt(payload.items.size)
                payload.items.forEach { it.write(buf) }
                buf.writeInt(payload.totalPages)
                buf.writeInt(payload.currentPage)
            },
            { buf ->
                val size = buf.readVarInt()
                // An empty list writes a count of zero and reads back as an empty list with no
                // item bytes.
                val items = (0 until size).map { ItemEntry.read(buf) }
                // Kotlin evaluates arguments left to right, so the first readInt becomes
                // totalPages and the second currentPage, matching the write order.
                ItemReturnDataPayload(items, buf.readInt(), buf.readInt())
            }
        )
    }
}
