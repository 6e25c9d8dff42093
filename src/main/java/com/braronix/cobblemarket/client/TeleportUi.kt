/*
 * Defers opening the teleport screen. requestOpen sets a flag and records the cursor position.
 * tick, run with the client, opens TeleportScreen once no other screen is shown and then restores
 * the cursor.
 */
package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.screen.QuickShowcaseScreen
import com.braronix.cobblemarket.screen.TeleportScreen
import net.minecraft.client.Minecraft
import org.lwjgl.glfw.GLFW

/**
 * 延迟打开传送面板。
 *
 * 请求只登记“稍后打开”，由 [tick] 在没有其他屏幕时打开；
 * 登记时记下光标坐标，开屏后复位。
 */
object TeleportUi {

    private var pendingOpen = false
    private var cursorX = -1.0
    private var cursorY = -1.0

    /** 登记稍后打开传送面板。 */
    fun requestOpen() {
        pendingOpen = true
        val client = Minecraft.getInstance()
        cursorX = client.mouseHandler.xpos()
        cursorY = client.mouseHandler.ypos()
    }

    /** 取消尚未触发的延迟打开。 */
    fun cancel() {
        pendingOpen = false
        cursorX = -1.0
        cursorY = -1.0
    }

    /** 处理待打开的请求。 */
    fun tick(client: Minecraft) {
        if (!pendingOpen) return
        // Without a player the request is dropped rather than kept.
        if (client.player == null) {
            pendingOpen = false
            return
        }
        val screen = client.screen
        if (screen is QuickShowcaseScreen) return  // 展示界面开着时继续等待
        // Any other open screen cancels the request instead of waiting.
        if (screen != null) {
            pendingOpen = false
            return
        }
        pendingOpen = false
        client.setScreen(TeleportScreen())
        // Only restores the cursor when a position was recorded, since -1 marks none.
        if (cursorX >= 0 && cursorY >= 0) {
            GLFW.glfwSetCursorPos(client.window.window, cursorX, cursorY)
            cursorX = -1.0
            cursorY = -1.0
        }
    }
}
