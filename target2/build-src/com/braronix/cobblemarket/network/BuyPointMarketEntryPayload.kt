package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 市点买单条目:C→S(玩家买某市点的某 kind 条目)。
 * shopId = 市点 id,默认 "main"。
 */
data class BuyPointMarketEntryPayload(val index: Int, val count: Int, val kind: String, val entryId: String, val shopId: String = "main") : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<BuyPointMarketEntryPayload>(CobbleMarket.id("buy_point_market_entry"))
        /**
         * The writer and reader both cap kind, entryId and shopId at 64 characters. A longer value
         * fails instead of being cut short, so both limits must change together.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, BuyPointMarketEntryPayload>(
            { p, b -> b.writeInt(p.index); b.writeInt(p.count); b.writeUtf(p.kind, 64); b.writeUtf(p.entryId, 64); b.writeUtf(p.shopId, 64) },
            { b -> BuyPointMarketEntryPayload(b.readInt(), b.readInt(), b.readUtf(64), b.readUtf(64), b.readUtf(64)) }
        )
    }
}
