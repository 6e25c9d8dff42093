/*
 * A client-side viewfinder screen that leaves the world visible, hides the HUD and cursor, turns
 * the player from raw cursor offsets and zooms by changing the FOV option. On its first init it
 * records the FOV and HUD state. On removal it restores them itself, unless a left click has armed
 * PhotoCapture, in which case the saved values go to PhotoCapture's pending fields. While the
 * screen is open, movement keys stay active and are re-synced every tick, including keys bound to
 * extra mouse buttons, which are polled straight from GLFW.
 */
package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.systems.RenderSystem
import com.braronix.cobblemarket.client.PhotoCapture
import com.braronix.cobblemarket.client.playCameraShutterSound
import com.braronix.cobblemarket.platform.setMovementKeysActiveInScreens
import kotlin.math.roundToInt
import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11

/**
 * 自己实现拍照取景：用 LWJGL 原始鼠标模拟 Minecraft 镜头移动。
 *
 * 系统光标固定在画面中央，把 GUI 坐标的偏移换算成窗口像素，再按当前的灵敏度转化成视角的转动。
 * 绑定到鼠标其余按键（按钮 2 及以上）的移动类控制项需手动轮询并同步按下状态。
 */
class PhotoCaptureScreen : Screen(Component.literal("")) {
    // 拍摄模式记录原有 FOV 和原有 HUD 隐藏状态，记录是为了在退出界面后把状态恢复到拍摄前。
    private var originalFov: Int? = null
    /**
     * Given to PhotoCapture as the HUD state to restore when a capture is armed.
     */
    private var originalHudHidden = false
    // 点击后基于 capturing 决定把这次关闭视为拍摄模式关闭。
    private var capturing = false
    // 进入拍摄模式时将原本的焦段位置调出来，用于在画面上对焦段随时变动时通过颜色差异圈出原镜头放在哪。
    private var defaultZoomLevel = 8
    // init() runs again on resize; the pre-viewfinder state is recorded only on the first run.
    private var originalStateSaved = false

    override fun init() {
        super.init()
        val mc = this.minecraft ?: return
        if (!originalStateSaved) {
            originalStateSaved = true
            originalFov = mc.options.fov().get()
            // originalFov was just set to a non-null value, so this let always runs on the first
            // init.
            originalFov?.let { defaultZoomLevel = zoomLevelFor(it) }
            originalHudHidden = mc.options.hideGui
        }
        val cx: Double = mc.window.screenWidth / 2.0
        val cy: Double = mc.window.screenHeight / 2.0
        // Centres the hidden cursor in window pixels, so mouseMoved can measure each offset from
        // the middle.
        InputConstants.grabOrReleaseMouse(mc.window.window, GLFW.GLFW_CURSOR_HIDDEN, cx, cy)
        mc.options.hideGui = true
        // 拍摄模式打开时将控制项释放以便玩家可以在取景界面控制角色移动。
        setMovementKeysActiveInScreens(true)
        // Re-reads the physical key states, so movement keys already held when the screen opens
        // take effect at once.
        KeyMapping.setAll()
    }

    override fun tick() {
        super.tick()
        // 每 tick 重新同步控制项的状态。
        KeyMapping.setAll()
        // Runs after setAll, so the mouse-button state polled here is the last value written each
        // tick.
        syncMouseBoundMovementKeys()
    }

    /**
     * 将绑定到鼠标按键 2..7 的移动类控制项按当前按下状态同步。
     */
    private fun syncMouseBoundMovementKeys() {
        val mc = this.minecraft ?: return
        val handle = mc.window.window
        val watched = listOf(
            mc.options.keyUp, mc.options.keyDown,
            mc.options.keyLeft, mc.options.keyRight,
            mc.options.keyJump, mc.options.keyShift, mc.options.keySprint,
        )
        // Buttons 0 and 1 are left and right, which mouseClicked uses to capture and close, so
        // polling starts at 2; 7 is GLFW's highest button index.
        for (button in 2..7) {
            val pressed = GLFW.glfwGetMouseButton(handle, button) == GLFW.GLFW_PRESS
            for (key in watched) {
                // Also writes false when the button is up, so letting go of the button releases
                // the key.
                if (key.matchesMouse(button)) key.setDown(pressed)
            }
        }
    }

    // 覆写掉渲染背景，不绘制背景以保留游戏画面。
    override fun renderBackground(
        context: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        deltaTick: Float
    ) {
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // 界面打开期间系统光标可能重新显示，所以每帧都检查并重新隐藏。
        ensureCursorHidden()
        // Flipped corners are drawn with a negative scale, which reverses triangle winding, so
        // face culling would drop them; the finally block restores culling.
        val wasCullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE)
        if (wasCullEnabled) RenderSystem.disableCull()
        try {
            val bottomTop = height - CORNER_MARGIN - CORNER_SIZE
            val rightLeft = width - CORNER_MARGIN - CORNER_SIZE
            // The unflipped corner is drawn bottom-left, and the other three mirror it.
            drawCorner(graphics, CORNER_MARGIN, bottomTop, flipX = false, flipY = false)
            drawCorner(graphics, rightLeft, bottomTop, flipX = true, flipY = false)
            drawCorner(graphics, CORNER_MARGIN, CORNER_MARGIN, flipX = false, flipY = true)
            drawCorner(graphics, rightLeft, CORNER_MARGIN, flipX = true, flipY = true)
        } finally {
            if (wasCullEnabled) RenderSystem.enableCull()
        }

        drawZoomIndicator(graphics)

        graphics.drawCenteredString(
            this.font,
            Component.translatable("cobblemarket.photo.viewfinder_hint"),
            width / 2,
            height - HINT_BOTTOM_OFFSET,
            0xFFFFFF,
        )
    }

    private fun drawZoomIndicator(graphics: GuiGraphics) {
        val rightEdge = width - ZOOM_MARGIN
        // 16 gaps of 8 give a 128-unit-tall scale, centred vertically by topY.
        val totalHeight = (ZOOM_LEVELS - 1) * ZOOM_LINE_GAP
        val topY = height / 2 - totalHeight / 2
        val currentLevel = currentZoomLevel()

        for (i in 0 until ZOOM_LEVELS) {
            val t = i.toFloat() / (ZOOM_LEVELS - 1)
            // Lengths taper from 22 at the top to 8 at the bottom; for example, i = 8 gives t =
            // 0.5 and 22 - 14 * 0.5 = 15.
            val lineLen = (ZOOM_LINE_LONG + (ZOOM_LINE_SHORT - ZOOM_LINE_LONG) * t).roundToInt()
            val lineTop = topY + i * ZOOM_LINE_GAP
            val isCurrent = i == currentLevel
            val isDefault = i == defaultZoomLevel
            // When the current level is also the default, the mark stays orange and only its
            // 2-unit thickness shows it is the current level.
            val color = when {
                isCurrent && isDefault -> 0xFFFFAA00.toInt()
                isCurrent -> 0xFFFFFFFF.toInt()
                isDefault -> 0xFFFFAA00.toInt()
                else -> 0x66FFFFFF
            }
            val thickness = if (isCurrent) 2 else 1
            graphics.fill(rightEdge - lineLen, lineTop, rightEdge, lineTop + thickness, color)
        }
    }

    private fun currentZoomLevel(): Int {
        val fov = minecraft?.options?.fov()?.get() ?: 70
        return zoomLevelFor(fov)
    }

    private fun zoomLevelFor(fov: Int): Int {
        if(fov <=30) {
            return 0
        }
        if(fov >=110) {
            return 16
        }
        // This is (fov - 28) / 5 with integer division, so it rounds to the nearest 5-degree step:
        // 70 and 72 give 8, and 73 gives 9. The clamps keep the result in 0..16.
        return (fov - 30 + 2) / 5
    }

    private fun drawCorner(graphics: GuiGraphics, screenX: Int, screenY: Int, flipX: Boolean, flipY: Boolean) {
        // 32 / 48 ≈ 0.667 shrinks the 48-pixel texture to a 32-unit corner.
        val scale = CORNER_SIZE.toFloat() / CORNER_TEX
        graphics.pose().pushPose()
        // A negative scale draws toward smaller coordinates, so a flipped corner is first moved to
        // its far edge to keep it in the same 32-unit box.
        graphics.pose().translate(
            if (flipX) (screenX + CORNER_SIZE).toDouble() else screenX.toDouble(),
            if (flipY) (screenY + CORNER_SIZE).toDouble() else screenY.toDouble(),
            0.0
        )
        graphics.pose().scale(if (flipX) -scale else scale, if (flipY) -scale else scale, 1f)
        graphics.blit(CORNER_TEXTURE, 0, 0, 0.0f, 0.0f, CORNER_TEX, CORNER_TEX, CORNER_TEX, CORNER_TEX)
        graphics.pose().popPose()
    }

    override fun mouseMoved(mouseX: Double, mouseY: Double) {
        val mc = this.minecraft ?: return
        // Because the cursor is snapped back to the centre after every move, this offset is the
        // movement since the last event.
        val dxLogical = mouseX - width / 2.0
        val dyLogical = mouseY - height / 2.0
        if (dxLogical != 0.0 || dyLogical != 0.0) {
            // GUI 逻辑坐标到窗口像素坐标的换算。使用 .toDouble() 保证浮点数运算不被整数截断
            val unscaledX = mc.window.screenWidth.toDouble() / width.coerceAtLeast(1)
            val unscaledY = mc.window.screenHeight.toDouble() / height.coerceAtLeast(1)

            // MC 原版的鼠标灵敏度求值（原版用 0..1 档位）
            val sens = mc.options.sensitivity().get() * 0.6 + 0.2
            val sensFactor = sens * sens * sens * 8.0
            val invertY = if (mc.options.invertYMouse().get()) -1 else 1

            mc.player?.turn(
                dxLogical * unscaledX * sensFactor,
                dyLogical * unscaledY * sensFactor * invertY
            )
        }
        // 立即回中，防止鼠标在拍摄模式下撞到窗口边界
        GLFW.glfwSetCursorPos(
            mc.window.window, mc.window.screenWidth / 2.0, mc.window.screenHeight / 2.0
        )
    }

    private fun ensureCursorHidden() {
        val mc = this.minecraft ?: return
        val handle = mc.window.window
        // Re-grabs only when the mode has changed, so the cursor isn't re-centred every frame.
        if (GLFW.glfwGetInputMode(handle, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_HIDDEN) {
            InputConstants.grabOrReleaseMouse(
                handle, GLFW.GLFW_CURSOR_HIDDEN,
                mc.window.screenWidth / 2.0, mc.window.screenHeight / 2.0,
            )
        }
    }

    /**
     * 在拍摄模式下处理原版切换视角按键。
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val mc = this.minecraft ?: return super.keyPressed(keyCode, scanCode, modifiers)
        if (mc.options.keyTogglePerspective.matches(keyCode, scanCode)) {
            val old = mc.options.cameraType
            mc.options.cameraType = mc.options.cameraType.cycle()
            // The entity post effect is re-checked only when the view crosses the first-person
            // boundary, with null passed when leaving first person.
            if (old.isFirstPerson != mc.options.cameraType.isFirstPerson) {
                mc.gameRenderer.checkEntityPostEffect(
                    if (mc.options.cameraType.isFirstPerson) mc.cameraEntity else null
                )
            }
            mc.levelRenderer.needsUpdate()
            // Consumes the key so Screen's default handling never sees it.
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun mouseScrolled(
        mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double
    ): Boolean {
        // Returns true even without a client, so the scroll is always consumed.
        val fovOption = minecraft?.options?.fov() ?: return true
        // 滚轮按 ZOOM_STEP 调整 FOV 实现变焦。
        val newFov = (fovOption.get() - verticalAmount.toInt() * ZOOM_STEP).coerceIn(MIN_FOV, MAX_FOV)
        fovOption.set(newFov)
        return true
    }

    /**
     * 拍摄界面的按钮控制这里进行分支：
     * 左键拍摄进行拍照
     * 右键关闭退出拍照界面
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        when (button) {
            InputConstants.MOUSE_BUTTON_LEFT -> {
                playCameraShutterSound()
                // Set before onClose so that removed skips restoring; the pending fields below let
                // PhotoCapture restore the FOV and HUD instead.
                capturing = true
                PhotoCapture.pendingFovRestore = originalFov
                PhotoCapture.pendingHudRestore = originalHudHidden
                minecraft?.let { PhotoCapture.armCapture(it) }
                onClose()
            }
            InputConstants.MOUSE_BUTTON_RIGHT -> {
                onClose()
            }
        }
        // Every click is consumed, including other buttons, which do nothing.
        return true
    }

    override fun removed() {
        super.removed()
        // 关闭后的后续处理：未拍照时恢复 FOV 与 HUD。
        if (!capturing) {
            restoreFov()
            restoreHud()
        }
        // Reset so that if this screen is opened again, init records the state afresh.
        capturing = false
        originalStateSaved = false
        // 恢复玩家的控制项的所有权。
        setMovementKeysActiveInScreens(false)
        // 释放所有控制项防止玩家拍摄模式结束后角色还在原地奔跑。
        KeyMapping.releaseAll()
        minecraft?.let {
            // Shows the normal cursor again, placed at the window centre.
            InputConstants.grabOrReleaseMouse(
                it.window.window, GLFW.GLFW_CURSOR_NORMAL,
                it.window.screenWidth / 2.0, it.window.screenHeight / 2.0
            )
        }
    }

    private fun restoreFov() {
        val saved = originalFov ?: return
        // Cleared so a later restore call cannot reapply the value.
        originalFov = null
        minecraft?.options?.fov()?.set(saved)
    }

    private fun restoreHud() {
        minecraft?.options?.hideGui = originalHudHidden
    }

    /**
     * Not a pause screen, so the game keeps ticking while the player frames the shot.
     */
    override fun isPauseScreen(): Boolean = false

    companion object {
        private val CORNER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "cobblemarket", "textures/gui/icon/photo_corner.png",
        )
        private const val CORNER_TEX = 48
        private const val CORNER_SIZE = 32
        private const val CORNER_MARGIN = 16
        private const val HINT_BOTTOM_OFFSET = 62
        /**
         * Matches the 5-degree steps of zoomLevelFor, so one wheel notch moves the mark by one
         * line.
         */
        private const val ZOOM_STEP = 5
        private const val MIN_FOV = 30
        private const val MAX_FOV = 110
        /**
         * (110 - 30) / 5 + 1 = 17 lines, indices 0..16, matching the clamps in zoomLevelFor.
         */
        private const val ZOOM_LEVELS = 17
        private const val ZOOM_LINE_LONG = 22
        private const val ZOOM_LINE_SHORT = 8
        private const val ZOOM_LINE_GAP = 8
        private const val ZOOM_MARGIN = 16
    }
}
