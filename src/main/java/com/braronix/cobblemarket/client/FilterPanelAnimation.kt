package com.braronix.cobblemarket.client

import net.minecraft.client.gui.GuiGraphics

/**
 * 筛选面板的展开/收起缩放动画
 *
 * 锚点在触发按钮:收起时整张面板收成一个点落回按钮,展开时从按钮处鼓胀出来。
 *
 * 使用方式 —— 面板背景填充各包一对:
 * ```
 * if (anim.isActive() && anim.applyTransform(guiGraphics, bx, by, px, py)) {...}
 * guiGraphics.fill(...)
 * if (anim.isActive()) anim.restore(guiGraphics)
 * ```
 * `isActive()` 把动画是否播放交给调用方判断。
 */
class FilterPanelAnimation {
    companion object {
        const val DURATION_MS = 200L
        private const val START_SCALE = 0.2f
    }

    /** 动画开始时间,为 0 表示没有动画在播放 */
    private var startAt = 0L

    /** true = 展开,false = 收起 */
    private var expanding = false

    /** 开始播放一段动画 */
    fun start(expand: Boolean) {
        expanding = expand
        startAt = System.currentTimeMillis()
    }

    /** 是否有动画正在播放 */
    fun isActive(): Boolean = startAt != 0L

    /** 当前进度 [0..1],smoothstep 插值 */
    private fun progress(): Float {
        val raw = ((System.currentTimeMillis() - startAt).toFloat() / DURATION_MS).coerceIn(0f, 1f)
        // smoothstep:曲线渐入渐出
        return raw * raw * (3f - 2f * raw)
    }

    /**
     * 将 GUI 变换矩阵调整到动画对应的位置与缩放。
     *
     * @param btnX/btnY 动画锚点(触发按钮位置)
     * @param panelCx/panelCy 面板中心
     * @return 是否真的施加了变换(已播完则返回 false,此时什么都不碰)
     */
    fun applyTransform(
        context: GuiGraphics,
        btnX: Float,
        btnY: Float,
        panelCx: Float,
        panelCy: Float,
    ): Boolean {
        if (!isActive()) return false

        val p = progress()
        // Once finished, startAt is cleared so isActive turns false and callers stop pairing
        // restore with a push that never happened.
        if (p >= 1f) {
            // 播完了
            startAt = 0L
            // 不改动任何矩阵,直接以正常状态绘制,不做动画
            return false
        }

        // 展开/收起映射到同一进度 t:展开 0→1,收起 1→0
        val t = if (expanding) p else 1f - p
        // The panel centre moves linearly from the button to its resting centre; e.g. button at
        // 10, panel centre at 110, t=0.5 puts the centre at 60.
        val cx = btnX + (panelCx - btnX) * t
        val cy = btnY + (panelCy - btnY) * t
        // Scale runs from 0.2 at t=0 to 1 at t=1; at t=0.5 it is 0.6.
        val s = START_SCALE + (1f - START_SCALE) * t
        context.pose().pushPose()
        context.pose().translate(cx, cy, 0f)
        context.pose().scale(s, s, 1f)
        // Order matters: shift the panel centre to the origin, scale, then move it to (cx, cy), so
        // scaling happens about the panel centre.
        context.pose().translate(-panelCx.toDouble(), -panelCy.toDouble(), 0.0)

        // 整体 alpha 跟着 t 一起淡入淡出,避免面板在小尺寸时突兀地「跳」出来。
        // 1.4x 让它在进度约七成时就已不透明。
        val alpha = (t * 1.4f).coerceIn(0f, 1f)
        // All four channels are multiplied, so restore must reset the colour to white before later
        // drawing.
        context.setColor(alpha, alpha, alpha, alpha)
        return true
    }

    /** 恢复 GUI 变换矩阵与颜色通道 */
    fun restore(context: GuiGraphics) {
        context.setColor(1f, 1f, 1f, 1f)
        // Must only be called after applyTransform returned true, since it pops the pose pushed
        // there.
        context.pose().popPose()
    }
}
