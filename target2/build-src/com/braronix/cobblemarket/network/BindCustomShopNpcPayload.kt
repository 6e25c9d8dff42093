package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class BindCustomShopNpcPayload(val shopId: String, val npcUuid: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<BindCustomShopNpcPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<BindCustomShopNpcPayload>(CobbleMarket.id("bind_custom_shop_npc"))
        /**
         * Both strings are written and read with a 64-character cap, so a longer shop id or UUID
         * text fails encoding rather than being truncated.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, BindCustomShopNpcPayload> = StreamCodec.ofMember(
            { p, buf -> buf.writeUtf(p.shopId, 64); buf.writeUtf(p.npcUuid, 64) },
            { buf -> BindCustomShopNpcPayload(buf.readUtf(64), buf.readUtf(64)) }
        )
    }
}
