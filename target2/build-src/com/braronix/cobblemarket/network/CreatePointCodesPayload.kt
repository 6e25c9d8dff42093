package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries the parameters for creating point codes, including boundName.
 */
data class CreatePointCodesPayload(
    val amount: Long,
    val count: Int,
    val uses: Int,
    val days: Int,
    val boundName: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<CreatePointCodesPayload> {
        return ID
    }

    companion object {
        val ID: CustomPacketPayload.Type<CreatePointCodesPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("create_point_codes"))

        /**
         * Field order here must match the reader below exactly; amount is a fixed eight-byte long
         * while the three counts use variable-length ints.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, CreatePointCodesPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeLong(p.amount)
                // VarInt keeps small counts to one byte, but a negative value still encodes as
                // five bytes.
                b.writeVarInt(p.count)
                b.writeVarInt(p.uses)
                b.writeVarInt(p.days)
                b.writeUtf(p.boundName)
            },
            { b ->
                CreatePointCodesPayload(
                    b.readLong(),
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readUtf()
                )
            }
        )
    }
}
