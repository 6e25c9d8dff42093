package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 自定义商店领取状态。
 *
 * - [remaining]：各 entry 的剩余可领次数（key=entryId，value=剩余次数）。
 * - [nextResetAt]：下一次重置的时间点。
 * - [claimOnce]：领取状态标记，默认 false。
 */
data class CustomShopClaimStatusPayload(
    val shopId: String,
    val nextResetAt: Long,
    val remaining: Map<String, Int>,
    val claimOnce: Boolean = false,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<CustomShopClaimStatusPayload> = ID

    companion object {
        const val MAX_CLAIM_STATUS_ENTRIES = 256

        val ID: CustomPacketPayload.Type<CustomShopClaimStatusPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("custom_shop_claim_status"))

        val CODEC: StreamCodec<FriendlyByteBuf, CustomShopClaimStatusPayload> =
            StreamCodec.ofMember(
                { p, b ->
                    b.writeUtf(p.shopId, MAX_STR_LEN)
                    b.writeLong(p.nextResetAt)
                    b.writeInt(p.remaining.size)
                    for ((eid, left) in p.remaining) {
                        b.writeUtf(eid, MAX_STR_LEN)
                        b.writeInt(left)
                    }
                    b.writeBoolean(p.claimOnce)
                },
                { b ->
                    val shopId = b.readUtf(MAX_STR_LEN)
                    val nextResetAt = b.readLong()
                    val size = b.readInt()
                    // Checked before the map is allocated, so a negative or huge count never sizes
                    // it. The writer has no such check, so sending more than 256 entries fails on
                    // the decoding side.
                    require(size in 0..MAX_CLAIM_STATUS_ENTRIES) { "claim status size out of range: $size" }
                    val map = LinkedHashMap<String, Int>(size)
                    repeat(size) {
                        // A repeated entryId overwrites the earlier value, so the decoded map can
                        // end up smaller than size.
                        map[b.readUtf(MAX_STR_LEN)] = b.readInt()
                    }
                    // claimOnce is read last to match the order it is written, after every map
                    // entry.
                    CustomShopClaimStatusPayload(shopId, nextResetAt, map, b.readBoolean())
                },
            )

        /**
         * Used on both sides: writeUtf throws when a string is longer than this, and readUtf
         * rejects a longer one.
         */
        private const val MAX_STR_LEN = 64
    }
}
