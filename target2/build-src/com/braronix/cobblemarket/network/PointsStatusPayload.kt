package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * S->C：仅下发 enabled 开关 + marketEnabled + mainShopEnabled。
 *
 * marketEnabled 与 mainShopEnabled 默认 false。
 *
 * 编码顺序固定不要改：
 *   enabled: Boolean
 *   marketEnabled: Boolean
 *   mainShopEnabled: Boolean
 */
data class PointsStatusPayload(
    val enabled: Boolean,
    val marketEnabled: Boolean = false,
    val mainShopEnabled: Boolean = false,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PointsStatusPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<PointsStatusPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("points_status"))

        /**
         * The packet is exactly three bytes, one per flag.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PointsStatusPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeBoolean(p.enabled)
                b.writeBoolean(p.marketEnabled)
                b.writeBoolean(p.mainShopEnabled)
            },
            { b -> PointsStatusPayload(b.readBoolean(), b.readBoolean(), b.readBoolean()) },
        )
    }
}
