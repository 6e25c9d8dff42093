package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 保存自定义商店冷却时间。
 */
data class SetCustomShopCooldownPayload(
    val id: String,
    val hours: Int,
    val itemHours: Int = 0,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetCustomShopCooldownPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<SetCustomShopCooldownPayload>(
            CobbleMarket.id("set_custom_shop_cooldown"),
        )

        /**
         * Fields are written and read in the same order. The reader relies on Kotlin evaluating
         * constructor arguments left to right.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SetCustomShopCooldownPayload>(
            { payload, buf ->
                buf.writeUtf(payload.id, 64)
                buf.writeInt(payload.hours)
                // Always sent, so the default of 0 only applies to payloads built in code.
                buf.writeInt(payload.itemHours)
            },
            { buf ->
                SetCustomShopCooldownPayload(buf.readUtf(64), buf.readInt(), buf.readInt())
            },
        )
    }
}
