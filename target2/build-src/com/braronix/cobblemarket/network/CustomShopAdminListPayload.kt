package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class CustomShopAdminListPayload(val shops: List<CustomShopAdminInfo>, val nearby: List<CustomShopNearbyInfo>) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID = CustomPacketPayload.Type<CustomShopAdminListPayload>(CobbleMarket.id("custom_shop_admin_list"))
        /**
         * Writer and reader must stay in lockstep. Every field is read back in exactly the order
         * and with the same length cap it was written.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, CustomShopAdminListPayload>({ p, b ->
            b.writeInt(p.shops.size)
            p.shops.forEach { shop ->
                b.writeUtf(shop.id, 64); b.writeUtf(shop.name, 64); b.writeUtf(shop.type, 64); b.writeBoolean(shop.enabled)
                b.writeInt(shop.pokemonCount); b.writeInt(shop.itemCount); b.writeInt(shop.npcCount)
                b.writeUtf(shop.currency, 64); b.writeUtf(shop.mode, 64); b.writeInt(shop.claimHours)
                b.writeInt(shop.cooldownHours); b.writeInt(shop.itemCooldownHours)
                b.writeDouble(shop.purpleCardShopDiscount); b.writeDouble(shop.blackCardShopDiscount)
                b.writeLong(shop.gachaPrice)
                b.writeBoolean(shop.allowTenPull)
                val npcs = shop.npcs
                b.writeInt(npcs.size)
                npcs.forEach { n ->
                    b.writeUtf(n.uuid, 64); b.writeUtf(n.typeId, 128); b.writeUtf(n.customName, 64); b.writeInt(n.distance)
                    // writeUtf throws when a string exceeds its cap, so species and aspects are
                    // trimmed first; the other strings must already fit.
                    b.writeUtf(n.species.take(128), 128); b.writeUtf(n.aspects.take(128), 128)
                }
            }
            b.writeInt(p.nearby.size)
            p.nearby.forEach { n -> b.writeUtf(n.uuid, 64); b.writeUtf(n.typeId, 128); b.writeUtf(n.customName, 64); b.writeInt(n.distance); b.writeUtf(n.boundShopId, 64); b.writeUtf(n.boundShopName, 64); b.writeUtf(n.species.take(128), 128); b.writeUtf(n.aspects.take(128), 128) }
        }, { b ->
            val shopCount = b.readInt()
            // Counts are range-checked before sizing the ArrayList, so a corrupt count can't
            // trigger a huge allocation; lists over these limits fail to decode.
            require(shopCount in 0..64) { "custom shop admin count out of range: $shopCount" }
            val shops = ArrayList<CustomShopAdminInfo>(shopCount)
            repeat(shopCount) {
                val shopId = b.readUtf(64)
                val name = b.readUtf(64)
                val type = b.readUtf(64)
                val enabled = b.readBoolean()
                val pokemonCount = b.readInt()
                val itemCount = b.readInt()
                // npcCount is sent on its own and is not tied to the size of the NPC list read
                // below.
                val npcCount = b.readInt()
                val currency = b.readUtf(64)
                val mode = b.readUtf(64)
                val claimHours = b.readInt()
                val cooldownHours = b.readInt()
                val itemCooldownHours = b.readInt()
                val purpleDiscount = b.readDouble()
                val blackDiscount = b.readDouble()
                val gachaPrice = b.readLong()
                val allowTenPull = b.readBoolean()
                val npcListCount = b.readInt()
                require(npcListCount in 0..16) { "custom shop admin npc count out of range: $npcListCount" }
                val npcs = ArrayList<CustomShopNpcInfo>(npcListCount)
                repeat(npcListCount) {
                    // Kotlin evaluates arguments left to right, so these reads happen in the order
                    // they were written.
                    npcs += CustomShopNpcInfo(b.readUtf(64), b.readUtf(128), b.readUtf(64), b.readInt(), b.readUtf(128), b.readUtf(128))
                }
                shops += CustomShopAdminInfo(shopId, name, type, enabled, pokemonCount, itemCount, npcCount, npcs, currency, mode, claimHours, cooldownHours, itemCooldownHours, purpleDiscount, blackDiscount, gachaPrice, allowTenPull)
            }
            val nearbyCount = b.readInt()
            require(nearbyCount in 0..32) { "custom shop admin nearby count out of range: $nearbyCount" }
            val nearby = ArrayList<CustomShopNearbyInfo>(nearbyCount)
            repeat(nearbyCount) {
                nearby += CustomShopNearbyInfo(b.readUtf(64), b.readUtf(128), b.readUtf(64), b.readInt(), b.readUtf(64), b.readUtf(64), b.readUtf(128), b.readUtf(128))
            }
            CustomShopAdminListPayload(shops, nearby)
        })
    }
}
