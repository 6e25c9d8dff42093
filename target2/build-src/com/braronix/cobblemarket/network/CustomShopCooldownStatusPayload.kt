package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 自定义商店冷却状态。
 *
 * [shopId] 是货架 ID；[shopUntil] 是货架级冷却到期时间；
 * [slots] 是单条目冷却到期时间映射（key=entryId，value=到期时间）。
 */
data class CustomShopCooldownStatusPayload(
    val shopId: String,
    val shopUntil: Long,
    val slots: Map<String, Long>,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<CustomShopCooldownStatusPayload> = ID

    companion object {
        const val MAX_COOLDOWN_STATUS_ENTRIES = 256

        val ID: CustomPacketPayload.Type<CustomShopCooldownStatusPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("custom_shop_cooldown_status"))

        val CODEC: StreamCodec<FriendlyByteBuf, CustomShopCooldownStatusPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    b.writeUtf(p.shopId, MAX_STR_LEN)
                    b.writeLong(p.shopUntil)
                    // The count goes out as a fixed 4-byte int because the reader uses readInt,
                    // not a VarInt.
                    b.writeInt(p.slots.size)
                    for ((eid, until) in p.slots) {
                        b.writeUtf(eid, MAX_STR_LEN)
                        b.writeLong(until)
                    }
                },
                { b ->
                    val shopId = b.readUtf(MAX_STR_LEN)
                    val shopUntil = b.readLong()
                    val size = b.readInt()
                    // This rejects a negative or oversized count before allocating, while the
                    // writer does not cap it. More than 256 slots only fails at decode time.
                    require(size in 0..MAX_COOLDOWN_STATUS_ENTRIES) { "cooldown status size out of range: $size" }
                    val slots = LinkedHashMap<String, Long>(size)
                    repeat(size) {
                        // Each entry is an id followed by its 8-byte time, and a duplicate id
                        // keeps the last time read.
                        slots[b.readUtf(MAX_STR_LEN)] = b.readLong()
                    }
                    CustomShopCooldownStatusPayload(shopId, shopUntil, slots)
                },
            )

        private const val MAX_STR_LEN = 64
    }
}
