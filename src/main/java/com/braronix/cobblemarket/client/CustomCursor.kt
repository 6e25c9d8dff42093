/*
 * Replaces the system pointer with a textured cursor on market screens while the mouse is over the
 * window. Each render call picks one of three outcomes. It leaves things alone for a
 * PhotoEditScreen that asks not to draw, or hides the GLFW cursor and draws the texture. Otherwise
 * it restores the pointer, but only if this object hid it. hiddenByUs carries that fact between
 * frames, so restoring happens only on a later render call after the market screen is gone.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.vertex.PoseStack
import com.braronix.cobblemarket.screen.PhotoEditScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * 自定义光标：市场界面且鼠标悬停在窗口内时隐藏系统光标并绘制自定义光标；
 * PhotoEditScreen 可要求不绘制；其余情况下恢复由本类隐藏的系统光标。
 */
object CustomCursor {
    // 光标贴图边长（像素）
    private const val SRC_SIZE = 128

    // 光标显示的物理像素尺寸；除以 guiScale 得到逻辑像素（GuiGraphics 坐标系）
    private const val DISPLAY_PHYSICAL_SIZE = 36f

    // 贴图内的热点坐标（贴图像素）
    private const val HOTSPOT_X = 4f
    private const val HOTSPOT_Y = 5f
    private fun isWindowHovered(client: Minecraft): Boolean {
        // GLFW_HOVERED is true only while the pointer is over the window's content area.
        return GLFW.glfwGetWindowAttrib(client.window.getWindow(), GLFW.GLFW_HOVERED) == GLFW.GLFW_TRUE
    }

    /** 系统光标当前是否由本类隐藏 */
    private var hiddenByUs = false

    /** 写 INPUT_MODE 前先读，值相等则跳过。 */
    private fun setGlfwCursor(client: Minecraft, mode: Int) {
        val handle = client.window.getWindow()
        val input = GLFW.GLFW_CURSOR
        // Reading first avoids a GLFW set call on every frame the mode is already correct.
        if (GLFW.glfwGetInputMode(handle, input) == mode) return
        GLFW.glfwSetInputMode(handle, input, mode)
    }

    fun render(context: GuiGraphics, mouseX: Int, mouseY: Int, screen: Screen?) {
        val client = Minecraft.getInstance()
        // PhotoEditScreen 可要求不绘制自定义光标
        if (screen is PhotoEditScreen && screen.hidesCustomCursor()) {
            // hiddenByUs stays set while the brush hides the pointer, so leaving the market
            // screens restores it.
            return
        }
        // 市场界面且鼠标在窗口内：隐藏系统光标并绘制自定义光标
        if (ClientConfig.customCursor && isMarketScreen(screen) && isWindowHovered(client)) {
            hiddenByUs = true
            setGlfwCursor(client, GLFW.GLFW_CURSOR_HIDDEN)
            draw(context, mouseX, mouseY, client)
            return
        }
        // 恢复之前隐藏的系统光标：鼠标被抓取时为 DISABLED，否则为 NORMAL
        if (hiddenByUs) {
            hiddenByUs = false
            // While the game has grabbed the mouse, the pointer must stay disabled rather than
            // become visible.
            setGlfwCursor(client, if (client.mouseHandler.isMouseGrabbed()) GLFW.GLFW_CURSOR_DISABLED else GLFW.GLFW_CURSOR_NORMAL)
        }
    }

    /**
     * 在鼠标位置绘制光标贴图，热点对齐鼠标坐标。
     */
    private fun draw(context: GuiGraphics, mouseX: Int, mouseY: Int, client: Minecraft) {
        // 物理尺寸换算为当前 gui 缩放下的逻辑尺寸
        val logicalSize = DISPLAY_PHYSICAL_SIZE / client.window.guiScale.toFloat()
        val scale = logicalSize / SRC_SIZE
        val matrices: PoseStack = context.pose()
        matrices.pushPose()
        // z 抬到 +400，使光标画在界面其他内容之上
        matrices.translate((mouseX - HOTSPOT_X * scale).toDouble(), (mouseY - HOTSPOT_Y * scale).toDouble(), 400.0)
        matrices.scale(scale, scale, 1f)
        context.blit(TEXTURE, 0, 0, 0f, 0f, SRC_SIZE, SRC_SIZE, SRC_SIZE, SRC_SIZE)
        matrices.popPose()
    }

    private val TEXTURE: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/cursor/cursor.png")
}
