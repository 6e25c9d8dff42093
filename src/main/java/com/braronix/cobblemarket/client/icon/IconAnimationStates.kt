/*
 * Keeps one IconAnimationState per PosableState in two weak maps, one for preview icons and one
 * for displayed icons, creating an entry on first lookup. It also tracks how long the mouse has
 * stayed still between calls.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState

import java.util.WeakHashMap

/**
 * 图标动画状态贮存器。
 *
 * - [of] 以 PosableState 为键的 weak map
 * - 各图标独立 IconAnimationState
 */
object IconAnimationStates {

    /** 预览态与展示图标分开存放。 */
    fun of(state: PosableState, preview: Boolean = false): IconAnimationState {
        val map = if (preview) previewStates else states
        return map.getOrPut(state) { IconAnimationState() }
    }

    private val states = WeakHashMap<PosableState, IconAnimationState>()
    private val previewStates = WeakHashMap<PosableState, IconAnimationState>()

    // ---- 鼠标空闲 ----
    private var lastMouseX = Int.MIN_VALUE
    private var lastMouseY = Int.MIN_VALUE
    /**
     * With the Int.MIN_VALUE starting coordinates, the first call with real coordinates counts as
     * a move and returns 0.
     */
    private var lastMouseMoveAt = System.currentTimeMillis()

    /** 返回距上次鼠标移动的毫秒数；当前帧若鼠标移动了，会刷新基线并返回 0。 */
    fun mouseIdleMillis(mouseX: Int, mouseY: Int): Long {
        val now = System.currentTimeMillis()
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            lastMouseX = mouseX
            lastMouseY = mouseY
            lastMouseMoveAt = now
            return 0L
        }
        // Example: if the last move was at 1000 ms and now is 1750 ms with the same coordinates,
        // this returns 750.
        return now - lastMouseMoveAt
    }
}
