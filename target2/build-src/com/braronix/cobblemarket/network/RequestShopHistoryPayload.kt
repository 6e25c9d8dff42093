package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 请求商店历史记录；[claim] 与 [gacha] 随请求一并发送。
 */
data class RequestShopHistoryPayload(
    val shopId: String,
    val claim: Boolean,
    val gacha: Boolean = false
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RequestShopHistoryPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RequestShopHistoryPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("request_shop_history"))

        /**
         * The write order is the wire format: shop id, then claim, then gacha. The reader depends
         * on constructor arguments being evaluated left to right, so swapping the writes swaps the
         * flags.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RequestShopHistoryPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.shopId, 64)
                buf.writeBoolean(p.claim)
                buf.writeBoolean(p.gacha)
            },
            { buf ->
                RequestShopHistoryPayload(buf.readUtf(64), buf.readBoolean(), buf.readBoolean())
            }
        )
    }
}
