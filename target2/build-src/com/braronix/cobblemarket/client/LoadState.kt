package com.braronix.cobblemarket.client

/**
 * 客户端列表刷新的空态状态机： **首次拉取完成前空列表显示“加载中”，收到结果后才显示空态文案**
 * ——避免首包未到就把空表渲染成“无”。
 */
class LoadState {
    /**
     * Only markLoaded and reset change this, so the loading text shows until the first refresh
     * packet arrives.
     */
    var everLoaded = false
        private set

    /** 收到刷新包时调用 */
    fun markLoaded() { everLoaded = true }

    /** 上下文切换时复位，等下一批包回来再定 loading/empty。 */
    fun reset() { everLoaded = false }

    /** 推导提示文案键：未收过包 → loading；收过包后一律 emptyKey。 */
    fun emptyKey(emptyKey: String): String = if (everLoaded) emptyKey else "cobblemarket.gui.loading"
}
