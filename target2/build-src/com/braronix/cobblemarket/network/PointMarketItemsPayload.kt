package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class PointMarketItemsPayload(
    val page: Int,
    val totalPages: Int,
    val kind: String,
    val slots: List<PointMarketSlotInfo>,
    val shopId: String = "main",
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<PointMarketItemsPayload>(CobbleMarket.id("point_market_items"))
        val CODEC: StreamCodec<FriendlyByteBuf, PointMarketItemsPayload> =
            StreamCodec.ofMember({ payload, buffer ->
                buffer.writeInt(payload.page)
                buffer.writeInt(payload.totalPages)
                // The 64-character cap must equal the limit passed to readUtf in decode, or longer
                // values fail on one side.
                buffer.writeUtf(payload.kind, 64)
                buffer.writeInt(payload.slots.size)
                payload.slots.forEach { slot ->
                    buffer.writeInt(slot.index)
                    buffer.writeEntry(slot.entry)
                }
                // The shop id is written after the slot list, so decode must read it only after
                // every slot; the field order here must match decode exactly.
                buffer.writeUtf(payload.shopId, 64)
            }, ::decode)

        private fun decode(buffer: FriendlyByteBuf): PointMarketItemsPayload {
            val page = buffer.readInt()
            val totalPages = buffer.readInt()
            val kind = buffer.readUtf(64)
            val count = buffer.readInt()
            // The decoder rejects any count outside 0..32, but the encoder writes slots.size
            // unchecked, so a sender with more than 32 slots produces a packet the receiver
            // refuses.
            require(count in 0..32) { "point market slot count out of range: $count" }
            val slots = List(count) {
                PointMarketSlotInfo(buffer.readInt(), buffer.readEntry())
            }
            val shopId = buffer.readUtf(64)
            return PointMarketItemsPayload(page, totalPages, kind, slots, shopId)
        }
    }
}
