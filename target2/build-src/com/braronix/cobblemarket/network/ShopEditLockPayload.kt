package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class ShopEditLockPayload(
    val shopId: String,
    val locked: Boolean
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ShopEditLockPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<ShopEditLockPayload> = CustomPacketPayload.Type(CobbleMarket.id("shop_edit_lock"))
        /**
         * The 64-character cap is checked on write and on read, so a longer shopId throws rather
         * than being truncated. The order is shopId, then locked.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ShopEditLockPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.shopId, 64)
                buf.writeBoolean(p.locked)
            },
            { buf -> ShopEditLockPayload(shopId = buf.readUtf(64), locked = buf.readBoolean()) }
        )
    }
}
