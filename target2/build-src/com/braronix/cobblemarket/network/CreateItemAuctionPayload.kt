package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class CreateItemAuctionPayload(
    val itemId: String,
    val itemNbt: CompoundTag,
    val count: Int,
    val startingPrice: Int,
    val minIncrement: Int,
    val durationIndex: Int,
    val currency: String,
    val slot: Int = -1,
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<CreateItemAuctionPayload>(CobbleMarket.id("create_item_auction"))
        /**
         * Field order here must mirror the decoder below. Adding a field to one and not the other
         * shifts every later read.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, CreateItemAuctionPayload>(
            { payload: CreateItemAuctionPayload, buf: FriendlyByteBuf ->
                buf.writeUtf(payload.itemId)
                // The item tag is encoded between the id and the count, so the decoder must read
                // it at the same point.
                ByteBufCodecs.COMPOUND_TAG.encode(buf, payload.itemNbt)
                buf.writeInt(payload.count)
                buf.writeInt(payload.startingPrice)
                buf.writeInt(payload.minIncrement)
                buf.writeInt(payload.durationIndex)
                buf.writeUtf(payload.currency)
                // Slot goes last and defaults to -1 when the sender does not set one.
                buf.writeInt(payload.slot)
            },
            { buf: FriendlyByteBuf ->
                val itemId = buf.readUtf(); val nbt = ByteBufCodecs.COMPOUND_TAG.decode(buf) as CompoundTag
                val count = buf.readInt(); val price = buf.readInt(); val minInc = buf.readInt()
                val durIdx = buf.readInt(); val currency = buf.readUtf(); val slot = buf.readInt()
                CreateItemAuctionPayload(itemId, nbt, count, price, minInc, durIdx, currency, slot)
            },
        )
    }
}
