package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class SaveGachaTiersPayload(
    val shopId: String,
    val tiers: List<String>,
    val bans: List<String>,
    val itemBans: List<String> = emptyList(),
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SaveGachaTiersPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<SaveGachaTiersPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("save_gacha_tiers"))

        /**
         * The reader must read fields in the same order and with the same length caps as the
         * writer, or every later field shifts.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, SaveGachaTiersPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.shopId, 64)
                b.writeVarInt(p.tiers.size)
                // Each tier string may be up to 512 * 1024 = 524288 chars.
                p.tiers.forEach { b.writeUtf(it, 512 * 1024) }
                b.writeVarInt(p.bans.size)
                p.bans.forEach { b.writeUtf(it, 512 * 1024) }
                b.writeVarInt(p.itemBans.size)
                p.itemBans.forEach { b.writeUtf(it, 64) }
            },
            { b ->
                val shopId = b.readUtf(64)
                val tiersCount = b.readVarInt()
                // Counts are checked before sizing the list, so a bad count can't force a huge
                // allocation. The writer doesn't check, so each list must stay at 64 entries or
                // fewer or decoding throws.
                require(tiersCount in 0..64) { "gacha tier list out of range: $tiersCount" }
                val tiers = ArrayList<String>(tiersCount)
                repeat(tiersCount) { tiers.add(b.readUtf(512 * 1024)) }
                val bansCount = b.readVarInt()
                require(bansCount in 0..64) { "gacha ban list out of range: $bansCount" }
                val bans = ArrayList<String>(bansCount)
                repeat(bansCount) { bans.add(b.readUtf(512 * 1024)) }
                val itemBansCount = b.readVarInt()
                require(itemBansCount in 0..64) { "gacha item ban list out of range: $itemBansCount" }
                val itemBans = ArrayList<String>(itemBansCount)
                repeat(itemBansCount) { itemBans.add(b.readUtf(64)) }
                SaveGachaTiersPayload(shopId, tiers, bans, itemBans)
            },
        )
    }
}
