package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.PointRecordInfo

/** 积分收支记录缓存：记录列表 + 上次请求时间 + 待响应标记。 */
object PointsRecordCache {
    /**
     * Empty until the first response arrives. Use loaded to tell an empty result from data not yet
     * fetched.
     */
    var entries: List<PointRecordInfo> = emptyList()
    var loaded: Boolean = false
    var lastRequestAt: Long = 0L
    /**
     * Set while a request is outstanding, so a repeat request can be held back until the response
     * lands.
     */
    var pending: Boolean = false
}
