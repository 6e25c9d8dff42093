/*
 * Replaces the vanilla GUI scale for screens in the mod's screen package with a fixed integer
 * multiplier from the client config. widthFor and heightFor give the logical size as window pixels
 * divided by the multiplier, rounded up and never below the size passed in. factorFor gives the
 * ratio of the vanilla scaled width to that logical width. pushTransform and popTransform wrap
 * drawing in that factor, and toReal and toVirtual convert between the two coordinate spaces.
 * rebuildForScaleChange re-runs the current screen's resize with scaleChangeRebuild raised for its
 * duration.
 */
package com.braronix.cobblemarket.client

import kotlin.math.max

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen

/**
 * 插件自有界面的缩放
 *
 * 在插件自己的界面里,按 [ClientConfig.guiScaleMode] 给出的档位(见 [GuiScaleMode])
 * 使用每档一个常量的倍率:逻辑尺寸取窗口物理尺寸除以档位倍率(向上取整)。
 *
 * 排除 [com.braronix.cobblemarket.screen.BalanceHudPositionScreen],它沿用原版倍率。
 */
object GuiScale {
    /**
     * Matched as a prefix of the full class name, so subpackages count too.
     */
    private const val SCREEN_PACKAGE = "com.braronix.cobblemarket.screen."
    private val EXCLUDED = setOf("BalanceHudPositionScreen")

    /** 某屏是否由本类接管(属于插件界面包且不在排除名单中) */
    fun isTarget(screen: Screen): Boolean =
        screen.javaClass.name.startsWith(SCREEN_PACKAGE) &&
                screen.javaClass.simpleName !in EXCLUDED

    /** 该屏生效的缩放倍率;0 = 不接管(沿用原版 scale) */
    fun scaleFor(screen: Screen): Int =
        if (isTarget(screen)) ClientConfig.guiScaleMode.scale else 0

    // ── 逻辑尺寸(供 Screen 初始化用) ──────────────────────────────────────

    private fun ceilDiv(a: Int, b: Int): Int = (a + b - 1) / b
    fun widthFor(screen: Screen, realWidth: Int): Int {
        val n = scaleFor(screen); if (n <= 0) return realWidth
        // For example, a 1921-pixel window at multiplier 3 gives ceilDiv 641, not 640.
        return max(ceilDiv(Minecraft.getInstance().window.width, n), realWidth)
    }
    fun heightFor(screen: Screen, realHeight: Int): Int {
        val n = scaleFor(screen); if (n <= 0) return realHeight
        return max(ceilDiv(Minecraft.getInstance().window.height, n), realHeight)
    }

    // ── 绘制变换 ───────────────────────────────────────────────────────────

    fun factorFor(screen: Screen): Float {
        if (scaleFor(screen) <= 0) return 1f
        val w = Minecraft.getInstance().window.guiScaledWidth
        // For example, a vanilla scaled width of 480 over a screen width of 640 gives 0.75; a zero
        // width on either side falls back to 1.
        return if (screen.width > 0 && w > 0) w.toFloat() / screen.width.toFloat() else 1f
    }

    // ── HiDPI 采样 ─────────────────────────────────────────────────────
    /** 当前是否处于施加了非 1 缩放的绘制变换中。 */
    @Volatile
    var scalingActive = false
        private set

    /** pushPose 再套一层锚在原点的 scale。 */
    fun pushTransform(context: GuiGraphics, screen: Screen) {
        val f = factorFor(screen)
        // An exact factor of 1 leaves the flag false; popTransform must follow to clear the flag
        // and pop the matrix.
        scalingActive = f != 1f
        context.pose().pushPose()
        context.pose().scale(f, f, 1f)
    }
    fun popTransform(context: GuiGraphics) { scalingActive = false; context.pose().popPose() }

    fun toReal(virtualValue: Int, screen: Screen): Int {
        val f = factorFor(screen); return if (f == 1f) virtualValue else Math.round(virtualValue * f)
    }
    fun toVirtual(realValue: Int, screen: Screen): Int {
        val f = factorFor(screen)
        return if (f <= 0f || f == 1f) realValue else Math.round(realValue / f)
    }

    // ── 重建 ───────────────────────────────────────────────────────────────
    @Volatile
    var scaleChangeRebuild = false
        private set

    fun rebuildForScaleChange() {
        val client = Minecraft.getInstance()
        val screen = client.screen ?: return
        if (!isTarget(screen)) return
        scaleChangeRebuild = true
        // finally lowers the flag even if resize throws.
        try { screen.resize(client, client.window.guiScaledWidth, client.window.guiScaledHeight) }
        finally { scaleChangeRebuild = false }
    }
}
