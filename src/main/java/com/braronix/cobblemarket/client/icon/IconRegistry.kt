/*
 * Collects each frame's icon placements so that mouse positions can be mapped back to an icon.
 * beginFrame clears the entries and stores the mouse position, renderers then register entries in
 * draw order, and lookups scan from the end so the last-registered match wins. Preview marks are
 * double-buffered, so a mark made this frame shows through isPreviewing only after the next
 * beginFrame.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.pokemon.RenderablePokemon

/**
 * 每帧登记所有动画图标的屏幕位置，供按鼠标位置查找命中的图标。每帧调用方需先 beginFrame。
 */
object IconRegistry {
    var mouseX = 0
        private set
    var mouseY = 0
        private set

    data class Entry(
        val renderable: RenderablePokemon,
        val state: PosableState,
        val x: Int,
        val y: Int,
        val size: Int,
    ) {
        /**
         * The bounds are half-open. With x=10 and size=16, mx from 10 up to just under 26 hits,
         * and 26 misses.
         */
        fun contains(mx: Double, my: Double): Boolean =
            mx >= x && mx < x + size && my >= y && my < y + size
    }

    private val entries = mutableListOf<Entry>()
    private val previewingStates = mutableSetOf<PosableState>()
    private var lastPreviewingStates = setOf<PosableState>()

    fun markPreviewing(state: PosableState) {
        previewingStates.add(state)
    }

    fun isPreviewing(state: PosableState): Boolean = state in lastPreviewingStates

    fun beginFrame(mouseX: Int, mouseY: Int) {
        entries.clear()
        // 上一帧登记的预览态转存为快照；本帧新 markPreviewing 的下帧才生效。
        lastPreviewingStates = previewingStates.toSet()
        previewingStates.clear()
        this.mouseX = mouseX
        this.mouseY = mouseY
    }

    fun register(renderable: RenderablePokemon, state: PosableState, x: Int, y: Int, size: Int) {
        entries.add(Entry(renderable, state, x, y, size))
    }

    /** 按登记顺序返回包含鼠标的条目中最后一个（若有）。 */
    fun entryAt(mx: Double, my: Double): Entry? = entries.lastOrNull { it.contains(mx, my) }

    /**
     * 容差命中：只要点在某条目所在行的横向带内即视为命中（不要求精准落在图标本体）。
     * 纵向沿用条目自身边界（±2 容差），横向收敛到 [rowLeft, rowRight)。
     */
    fun entryInRow(mx: Double, my: Double, rowLeft: Int, rowRight: Int): Entry? {
        if (mx < rowLeft || mx >= rowRight) return null
        // With y=40 and size=16, my from 38 up to just under 58 matches; the horizontal check is
        // only the row band tested above.
        return entries.lastOrNull { my >= it.y - 2 && my < it.y + it.size + 2 }
    }

    /**
     * 当前帧所有图标条目（直接返回内部列表）。
     */
    val all: List<Entry>
        get() = entries
}
