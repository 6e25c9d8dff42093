package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.currency.ClaimedItem
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class ClaimCustomShopResultPayload(
    val shopId: String,
    val claimed: List<ClaimedItem>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ClaimCustomShopResultPayload> = ID

    companion object {
        const val MAX_CLAIMED_ENTRIES: Int = 256

        val ID: CustomPacketPayload.Type<ClaimCustomShopResultPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("claim_custom_shop_result"))

        val CODEC: StreamCodec<FriendlyByteBuf, ClaimCustomShopResultPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.shopId, 64)
                // Entries beyond MAX_CLAIMED_ENTRIES are not sent
                val list = p.claimed.take(MAX_CLAIMED_ENTRIES)
                // The written size is the truncated list's size, so it always passes the reader's
                // range check.
                b.writeInt(list.size)
                for (it in list) {
                    b.writeUtf(it.entryId, 64)
                    // Counts go out as raw ints with no range check on either side, so zero or
                    // negative counts pass through.
                    b.writeInt(it.count)
                }
            },
            { b ->
                val shopId = b.readUtf(64)
                val size = b.readInt()
                // Rejects negative or oversized counts before allocating, so a bad size cannot
                // trigger a huge ArrayList.
                require(size in 0..MAX_CLAIMED_ENTRIES) { "claim result size out of range: $size" }
                val claimed = ArrayList<ClaimedItem>(size)
                repeat(size) {
                    val id = b.readUtf(64)
                    val count = b.readInt()
                    claimed.add(ClaimedItem(id, count))
                }
                ClaimCustomShopResultPayload(shopId, claimed)
            }
        )
    }
}
