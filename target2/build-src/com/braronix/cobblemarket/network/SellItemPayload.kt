package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SellItemPayload(
    val itemId: String,
    val itemNbt: CompoundTag,
    val count: Int,
    val price: Int,
    val currency: String = "PRIMARY",
    val slot: Int = -1
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SellItemPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<SellItemPayload>(CobbleMarket.id("sell_item"))
        /**
         * Fields are written and read in the same order. The reader relies on Kotlin evaluating
         * constructor arguments left to right. Strings use the default UTF limit, not 64.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SellItemPayload>(
            { p, b -> b.writeUtf(p.itemId); ByteBufCodecs.COMPOUND_TAG.encode(b, p.itemNbt); b.writeInt(p.count); b.writeInt(p.price); b.writeUtf(p.currency); b.writeInt(p.slot) },
            { b -> SellItemPayload(b.readUtf(), ByteBufCodecs.COMPOUND_TAG.decode(b), b.readInt(), b.readInt(), b.readUtf(), b.readInt()) }
        )
    }
}
