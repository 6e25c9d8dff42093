package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class GachaTiersPayload(
    val shopId: String,
    val tiers: List<String>,
    val bans: List<String>,
    val itemBans: List<String> = emptyList(),
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<GachaTiersPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<GachaTiersPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("gacha_tiers"))

        /**
         * Field order must match between write and read. Writing sends any list size, but reading
         * rejects any list with more than MAX_GACHA_SNBT_LIST entries.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, GachaTiersPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.shopId, 64)
                b.writeVarInt(p.tiers.size)
                for (t in p.tiers) b.writeUtf(t, MAX_GACHA_SNBT_LENGTH)
                b.writeVarInt(p.bans.size)
                for (t in p.bans) b.writeUtf(t, MAX_GACHA_SNBT_LENGTH)
                b.writeVarInt(p.itemBans.size)
                // Item ban entries use the 64-character limit like shopId, not the SNBT limit, on
                // both write and read.
                for (t in p.itemBans) b.writeUtf(t, 64)
            },
            { b ->
                val shopId = b.readUtf(64)
                val nt = b.readVarInt()
                // Checked before List(nt) allocates; an empty list (0) is allowed.
                require(nt in 0..MAX_GACHA_SNBT_LIST) { "gacha tier list out of range: $nt" }
                val tiers = List(nt) { b.readUtf(MAX_GACHA_SNBT_LENGTH) }
                val nb = b.readVarInt()
                require(nb in 0..MAX_GACHA_SNBT_LIST) { "gacha ban list out of range: $nb" }
                val bans = List(nb) { b.readUtf(MAX_GACHA_SNBT_LENGTH) }
                val ni = b.readVarInt()
                require(ni in 0..MAX_GACHA_SNBT_LIST) { "gacha item ban list out of range: $ni" }
                val itemBans = List(ni) { b.readUtf(64) }
                GachaTiersPayload(shopId, tiers, bans, itemBans)
            },
        )
    }
}
