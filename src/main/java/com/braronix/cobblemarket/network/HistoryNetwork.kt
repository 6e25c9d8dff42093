package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.event.SHOP_SELLER_UUID
import com.braronix.cobblemarket.event.TransactionHistory
import com.braronix.cobblemarket.event.TransactionRecord
import com.braronix.cobblemarket.event.TransactionType
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import net.minecraft.server.MinecraftServer

/**
 * The trade history, newest first: a player's own records (every player's with node admin.history when
 * `all` is asked), or one shop's sales, claims or gacha rolls (node points.shop).
 */
object HistoryNetwork {
    fun register() {
        registerS2CType(HistoryDataPayload.ID, HistoryDataPayload.CODEC)

        registerC2S(RequestHistoryPayload.ID, RequestHistoryPayload.CODEC) { p, sp ->
            val all = p.all && MarketPermissions.has(sp, MarketPermissions.HISTORY)
            sendToPlayer(sp, HistoryDataPayload(newestFirst(sp.server) { all || it.buyerUuid == sp.uuid || it.sellerUuid == sp.uuid }))
        }

        registerC2S(RequestShopHistoryPayload.ID, RequestShopHistoryPayload.CODEC) { p, sp ->
            if (!MarketPermissions.has(sp, MarketPermissions.POINTS_SHOP)) return@registerC2S
            val type = if (p.gacha) TransactionType.GACHA else if (p.claim) TransactionType.CLAIM else TransactionType.PURCHASE
            sendToPlayer(sp, HistoryDataPayload(newestFirst(sp.server) { it.shopId == p.shopId && it.type == type }))
        }
    }

    private fun newestFirst(server: MinecraftServer, filter: (TransactionRecord) -> Boolean): List<HistoryEntry> =
        TransactionHistory.get(server).all().filter(filter).sortedWith(SortedByDescendingComparator()).map(::entryOf)

    /** A record as the history screen shows it; the count is the `count=N` of its detail, else -1. */
    private fun entryOf(r: TransactionRecord) = HistoryEntry(
        r.type.name.lowercase(), r.category.name.lowercase(), r.species, r.price, r.buyerName, r.sellerName, r.timestamp,
        r.currency.name, r.primaryType, fromShop = r.sellerUuid == SHOP_SELLER_UUID,
        itemCount = Regex("count=(\\d+)").find(r.detail)?.groupValues?.get(1)?.toInt() ?: -1,
        shopName = r.sellerNameFrozen, displayNbt = r.itemNbt,
    )
}
