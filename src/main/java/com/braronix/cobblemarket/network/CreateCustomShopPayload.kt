/*
 * Bundles the settings for creating a custom shop into one network message keyed by
 * create_custom_shop. The codec writes five strings, then three int hour counts, then the long
 * gacha price and the ten-pull flag. The decoder reads them back in that same order to rebuild the
 * payload. Callers that omit settings get "PRIMARY" currency, the normal mode's id, a 24-hour
 * claim window, and zero cooldowns and gacha price.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.CustomShopMode
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class CreateCustomShopPayload(
    val id: String,
    val name: String,
    val type: String,
    val currency: String = "PRIMARY",
    val mode: String = CustomShopMode.NORMAL.id,
    val claimHours: Int = 24,
    val cooldownHours: Int = 0,
    val itemCooldownHours: Int = 0,
    val gachaPrice: Long = 0L,
    val allowTenPull: Boolean = false,
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<CreateCustomShopPayload>(CobbleMarket.id("create_custom_shop"))
        /**
         * Writer and reader must stay in lockstep, because adding or reordering a field on one
         * side shifts every later read on the other.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, CreateCustomShopPayload>(
            { payload: CreateCustomShopPayload, buf: FriendlyByteBuf ->
                buf.writeUtf(payload.id, 64).writeUtf(payload.name, 64).writeUtf(payload.type, 64).writeUtf(payload.currency, 64)
                buf.writeUtf(payload.mode, 64)
                buf.writeInt(payload.claimHours).writeInt(payload.cooldownHours).writeInt(payload.itemCooldownHours)
                buf.writeLong(payload.gachaPrice).writeBoolean(payload.allowTenPull)
            },
            { buf: FriendlyByteBuf ->
                val id = buf.readUtf(64); val name = buf.readUtf(64); val type = buf.readUtf(64); val currency = buf.readUtf(64)
                val mode = buf.readUtf(64)
                val ch = buf.readInt(); val cd = buf.readInt(); val icd = buf.readInt()
                val gp = buf.readLong(); val ten = buf.readBoolean()
                CreateCustomShopPayload(id, name, type, currency, mode, ch, cd, icd, gp, ten)
            },
        )
    }
}
