package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.ShopEntry
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** 保存积分商店里一条完整商品。 */
data class SavePointMarketEntryPayload(
    val index: Int,
    val entry: ShopEntry,
    val shopId: String = "main",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SavePointMarketEntryPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SavePointMarketEntryPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("save_point_market_entry"))

        val CODEC: StreamCodec<FriendlyByteBuf, SavePointMarketEntryPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    b.writeInt(p.index)
                    // Field order must match the decoder exactly: index, entry, then shopId.
                    writeEntry(b, p.entry)
                    // shopId is capped at 64 characters on both sides; a longer id fails to encode
                    // rather than being truncated.
                    b.writeUtf(p.shopId, 64)
                },
                {
                    // Constructor arguments are read in wire order, so reordering them breaks
                    // decoding.
                    SavePointMarketEntryPayload(
                        it.readInt(),
                        readEntry(it),
                        it.readUtf(64),
                    )
                },
            )
    }
}
