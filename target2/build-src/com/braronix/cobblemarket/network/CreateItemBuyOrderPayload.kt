package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Sent as a custom payload; prices and counts travel as fixed four-byte ints.
 */
data class CreateItemBuyOrderPayload(
    val itemId: String,
    val totalCount: Int,
    val minPrice: Int,
    val maxPrice: Int,
    val note: String,
    val useHeldItem: Boolean,
    val componentsSpec: CompoundTag? = null,
    val currency: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<CreateItemBuyOrderPayload> {
        return ID
    }

    companion object {
        val ID: CustomPacketPayload.Type<CreateItemBuyOrderPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("create_item_buy_order"))

        /**
         * The writer and reader must list fields in the same order and with the same types; any
         * change to one side must be mirrored in the other, or every later field is misread.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CreateItemBuyOrderPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.itemId)
                b.writeInt(p.totalCount)
                b.writeInt(p.minPrice)
                b.writeInt(p.maxPrice)
                b.writeUtf(p.note)
                b.writeBoolean(p.useHeldItem)
                // writeNbt accepts null and readNbt returns null for it, so an absent
                // componentsSpec round-trips as null.
                b.writeNbt(p.componentsSpec)
                b.writeUtf(p.currency)
            },
            { b ->
                CreateItemBuyOrderPayload(
                    b.readUtf(),
                    b.readInt(),
                    b.readInt(),
                    b.readInt(),
                    b.readUtf(),
                    b.readBoolean(),
                    b.readNbt(),
                    b.readUtf()
                )
            }
        )
    }
}
