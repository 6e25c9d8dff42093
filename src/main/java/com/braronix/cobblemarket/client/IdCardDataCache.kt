package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.RequestIdCardDataPayload
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.platform.sendToServer

/**
 * 身份卡界面所需数据的客户端缓存
 *
 * 身份卡使用 [PlayerOverviewRow],这里只缓存当前玩家自己的那一行。
 *
 * 生命周期:
 * - 需要数据时 [request]
 * - 服务端回应后 [accept]
 */
object IdCardDataCache {

    /** 玩家自己的 Overview 行,null 表示尚未收到 / 服务端未返回 */
    var row: PlayerOverviewRow? = null
        private set

    /** 是否已收到过至少一次回应(空结果也算加载完成) */
    var loaded: Boolean = false
        private set

    /** 主动向服务端要一份最新数据 */
    fun request() {
        sendToServer(RequestIdCardDataPayload())
    }

    /**
     * A null row still marks the cache as loaded, so screens can tell "no data" apart from "still
     * waiting".
     */
    fun accept(row: PlayerOverviewRow?) {
        this.row = row
        this.loaded = true
    }
}
