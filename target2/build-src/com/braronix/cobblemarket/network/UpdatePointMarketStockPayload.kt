package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * shopId defaults to "main" only in Kotlin; on the wire it is always sent explicitly.
 */
data class UpdatePointMarketStockPayload(
    val index: Int,
    val kind: String,
    val stock: Int,
    val shopId: String = "main"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<UpdatePointMarketStockPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<UpdatePointMarketStockPayload>(CobbleMarket.id("update_point_market_stock"))
        /**
         * Fields are read in the exact order written: index, kind, stock, shopId; reordering
         * either side breaks decoding.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, UpdatePointMarketStockPayload>(
            { payload, buf ->
                buf.writeInt(payload.index)
                buf.writeUtf(payload.kind, 64)
                buf.writeInt(payload.stock)
                buf.writeUtf(payload.shopId, 64)
            },
            { buf -> UpdatePointMarketStockPayload(buf.readInt(), buf.readUtf(64), buf.readInt(), buf.readUtf(64)) }
        )
    }
}
