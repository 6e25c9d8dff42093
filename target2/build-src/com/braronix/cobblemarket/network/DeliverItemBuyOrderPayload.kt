package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Fields go on the wire in declaration order: UUID, two 4-byte ints, then the compound tag; the
 * reader must consume them in exactly that sequence.
 */
data class DeliverItemBuyOrderPayload(
    val orderId: UUID,
    val count: Int,
    val price: Int,
    val variantNbt: CompoundTag
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<DeliverItemBuyOrderPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<DeliverItemBuyOrderPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("deliver_item_buy_order"))

        val CODEC: StreamCodec<FriendlyByteBuf, DeliverItemBuyOrderPayload> =
            StreamCodec.ofMember(
                { payload, buf ->
                    buf.writeUUID(payload.orderId)
                    // Fixed-width ints, not varints, so count and price always take 4 bytes each
                    // and negative values survive the round trip unchanged.
                    buf.writeInt(payload.count)
                    buf.writeInt(payload.price)
                    // The variant tag is written last so the fixed-size fields ahead of it can be
                    // read without knowing the tag's length.
                    ByteBufCodecs.COMPOUND_TAG.encode(buf, payload.variantNbt)
                },
                { buf ->
                    DeliverItemBuyOrderPayload(
                        buf.readUUID(),
                        buf.readInt(),
                        buf.readInt(),
                        ByteBufCodecs.COMPOUND_TAG.decode(buf)
                    )
                }
            )
    }
}
