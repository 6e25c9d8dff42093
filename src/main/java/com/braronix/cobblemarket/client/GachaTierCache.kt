/*
 * Keeps the client's copy of one shop's tier and ban lists, plus a separate list of labels. Each
 * is fetched by sending a request payload to the server and filled in when the reply reaches
 * accept or acceptLabels. The version counters rise on every update, so readers can spot new data
 * by comparing numbers. save serialises edited lists to tag strings and sends them, and the cache
 * itself changes only when a reply arrives.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.currency.GachaBan
import com.braronix.cobblemarket.currency.GachaTier
import com.braronix.cobblemarket.currency.readGachaBan
import com.braronix.cobblemarket.currency.readGachaTier
import com.braronix.cobblemarket.currency.writeGachaBan
import com.braronix.cobblemarket.currency.writeGachaTier
import com.braronix.cobblemarket.network.GachaLabelsPayload
import com.braronix.cobblemarket.network.GachaTiersPayload
import com.braronix.cobblemarket.network.RequestGachaLabelsPayload
import com.braronix.cobblemarket.network.RequestGachaTiersPayload
import com.braronix.cobblemarket.network.SaveGachaTiersPayload
import com.braronix.cobblemarket.platform.sendToServer

import net.minecraft.nbt.TagParser

/** 客户端奖池缓存：保存最近一次收到的商店奖池。 */
object GachaTierCache {
    var shopId: String = ""
        private set
    var tiers: List<GachaTier> = emptyList()
        private set
    var bans: List<GachaBan> = emptyList()
        private set
    var itemBans: List<String> = emptyList()
        private set
    /** 每次数据更新递增。 */
    var version: Int = 0
        private set

    //可选分组标签缓存（每次接收递增版本）
    var labels: List<String> = emptyList()
        private set
    var labelsVersion: Int = 0
        private set

    /** 请求拉取某商店的奖池。 */
    fun request(shopId: String) {
        sendToServer(RequestGachaTiersPayload(shopId))
    }

    fun requestLabels() {
        sendToServer(RequestGachaLabelsPayload())
    }

    fun acceptLabels(payload: GachaLabelsPayload) {
        labels = payload.labels
        labelsVersion++
    }

    fun accept(payload: GachaTiersPayload) {
        shopId = payload.shopId
        // Each string is parsed and decoded separately, and an entry that fails either step is
        // dropped, so the list can end up shorter than the payload's list.
        tiers = payload.tiers.mapNotNull {
            runCatching { TagParser.parseTag(it) }.getOrNull()?.let { t -> runCatching { readGachaTier(t) }.getOrNull() }
        }
        bans = payload.bans.mapNotNull {
            runCatching { TagParser.parseTag(it) }.getOrNull()?.let { t -> runCatching { readGachaBan(t) }.getOrNull() }
        }
        itemBans = payload.itemBans
        version++
    }

    fun save(
        shopId: String,
        tiers: List<GachaTier>,
        bans: List<GachaBan>,
        itemBans: List<String> = GachaTierCache.itemBans,
    ) {
        val tags = tiers.map { writeGachaTier(it).toString() }
        val banTags = bans.map { writeGachaBan(it).toString() }
        sendToServer(SaveGachaTiersPayload(shopId, tags, banTags, itemBans))
    }

    fun clear() {
        shopId = ""; tiers = emptyList(); bans = emptyList(); itemBans = emptyList(); version++
    }
}
