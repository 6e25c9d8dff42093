/*
 * Defers opening the gallery screen: requestOpen records a request and the cursor position, and
 * tick opens the screen once no other screen is showing, waiting while a QuickShowcaseScreen stays
 * open.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.screen.PhotoGalleryScreen
import com.braronix.cobblemarket.screen.QuickShowcaseScreen
import net.minecraft.client.Minecraft
import org.lwjgl.glfw.GLFW

/**
 * 打开照片相册的简单入口。
 *
 * [requestOpen] 只记下请求，由 [tick] 在当前没有其他界面时打开相册；
 * 若当前是 [QuickShowcaseScreen]，则等它关闭后再打开。
 */
object PhotoGalleryUi {
    private var pendingOpen = false

    private var cursorX = -1.0
    private var cursorY = -1.0

    fun requestOpen() {
        pendingOpen = true
        // 记下此刻的鼠标位置，打开相册后还原。
        val mc = Minecraft.getInstance()
        cursorX = mc.mouseHandler.xpos()
        cursorY = mc.mouseHandler.ypos()
    }

    /** 由客户端 tick 调用：有待打开请求且当前无界面时打开相册。 */
    fun tick(client: Minecraft) {
        if (!pendingOpen) return
        // Without a player the request is dropped rather than kept for later.
        if (client.player == null) {
            pendingOpen = false
            return
        }
        val current = client.screen
        // 当前仍是陈列台屏幕时，继续等它关闭。
        if (current is QuickShowcaseScreen) return
        // Any other screen cancels the request instead of waiting.
        if (current != null) {
            // 已有其他界面开着，取消这次打开。
            pendingOpen = false
            return
        }
        pendingOpen = false
        client.setScreen(PhotoGalleryScreen())
        // 把请求时的鼠标位置设回，避免从屏幕中央开始。
        if (cursorX >= 0.0 && cursorY >= 0.0) {
            GLFW.glfwSetCursorPos(client.window.window, cursorX, cursorY)
            // Reset to -1 so the position is restored only once.
            cursorX = -1.0
            cursorY = -1.0
        }
    }
}
