/*
 * Draws the peek-mode HUD and turns clicks on it into server requests. The server drives entry and
 * exit through updateFromServer. Each frame, render lays out a centred bar of three buttons below
 * the exit hint and records each button's top-left corner. tickAlt polls Alt to release or re-grab
 * the mouse, and handleMouseClick hit-tests the recorded corners only while Alt holds the mouse
 * free. Button positions are valid only for the last frame drawn, and render resets them to -1
 * first, so a click on a frame where the bar was skipped hits nothing.
 */
package com.braronix.cobblemarket.client

import com.mojang.blaze3d.platform.InputConstants
import com.braronix.cobblemarket.network.BroadcastPeekInvitePayload
import com.braronix.cobblemarket.network.PossessPeekTargetPayload
import com.braronix.cobblemarket.network.SetPeekNightVisionPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.screen.BUTTON_TEXTURE
import com.braronix.cobblemarket.screen.DIALOG_BACKGROUND_TEXTURE
import com.braronix.cobblemarket.screen.drawNineSlice
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW
import java.util.UUID

/** 窥视模式 HUD：底部退出/Alt 提示，以及夜视、附身、广播三个按钮。 */
object PeekHud {
    /** 进入窥视时重置夜视与 Alt 状态；退出时若鼠标已解锁则重新锁定，并清空目标。 */
    var active: Boolean = false
        set(value) {
            // The previous value is kept so that the resets run only on a real transition;
            // assigning true while already active leaves night vision and Alt untouched.
            val wasActive = field
            field = value
            if (value && !wasActive) {
                nightVisionOn = false
                altUnlocked = false
            } else if (!value && wasActive) {
                if (altUnlocked) {
                    altUnlocked = false
                    Minecraft.getInstance().mouseHandler.grabMouse()
                }
                nightVisionOn = false
            }
            // The target is cleared on every false assignment, even when peek was already
            // inactive.
            if (!value) targetUuid = null
        }

    var targetUuid: UUID? = null
        private set

    /** 提示行距屏幕底部的偏移。 */
    private const val BOTTOM_OFFSET = 62
    /**
     * All sizes are in GUI-scaled pixels.
     */
    private const val BTN_SIZE = 20
    private const val BTN_GAP = 4
    private const val BTN_ROW_GAP = 6
    private const val BAR_PAD_V = 6
    private const val BAR_MIN_W = 56
    private const val ICON_SIZE = 16
    private const val TIP_PAD_X = 6
    private const val TIP_H = 16
    private const val TIP_GAP = 4

    private val NIGHT_VISION_ICON = ResourceLocation.fromNamespaceAndPath(
        "minecraft", "textures/mob_effect/night_vision.png",
    )

    /** 附身按钮图标：`textures/gui/icon/possess.png`。 */
    private val POSSESS_ICON = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/icon/possess.png",
    )
    /** 位图为 48×48；绘制时缩小到 16×16。 */
    private const val POSSESS_TEX = 48

    /** 观察者广播按钮：`textures/gui/icon/broadcast.png`（同 48×48 位图，缩小到 16×16 绘制）。 */
    private val BROADCAST_ICON = ResourceLocation.fromNamespaceAndPath(
        "cobblemarket", "textures/gui/icon/broadcast.png",
    )
    private const val BROADCAST_TEX = 48

    /**
     * Holds the state last sent with SetPeekNightVisionPayload; it is reset only locally when peek
     * starts or ends.
     */
    var nightVisionOn = false
        private set

    /**
     * Alt 解锁后才为真：鼠标解锁、GUI 按钮可交互。
     */
    var altUnlocked = false
        private set

    // 按钮上次绘制时的左上角坐标（GUI 坐标），用于鼠标命中检测。
    private var nightVisionButtonX = -1
    private var nightVisionButtonY = -1
    private var possessButtonX = -1
    private var possessButtonY = -1
    private var broadcastButtonX = -1
    private var broadcastButtonY = -1

    fun updateFromServer(value: Boolean, target: UUID?) {
        active = value
        // A target is kept only while active, so a false update discards any target it carries.
        targetUuid = if (value) target else null
    }

    /** 按钮提示框：Z 偏移 400 绘制在底栏之上；优先放在按钮上方，空间不足时放到下方。 */
    private fun drawButtonTip(context: GuiGraphics, client: Minecraft, key: String, centerX: Int, btnY: Int) {
        val text = Component.translatable(key)
        val w = client.font.width(text) + TIP_PAD_X * 2
        val h = TIP_H
        // The tip stays at least 4 px inside both screen edges; coerceAtLeast keeps the upper
        // bound from dropping below 4 when the tip is wider than the screen, which would make
        // coerceIn throw. Example: guiWidth 320, w 60 gives a range of 4..256.
        val tx = (centerX - w / 2).coerceIn(4, (context.guiWidth() - w - 4).coerceAtLeast(4))
        var ty = btnY - h - TIP_GAP
        // If the tip would rise above y 4, it is placed below the button instead.
        if (ty < 4) ty = btnY + BTN_SIZE + TIP_GAP
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 400.0)
        drawNineSlice(
            context, DIALOG_BACKGROUND_TEXTURE, tx, ty, w, h,
            0, 40,
        )
        // (h - 8) / 2 centres 8 px text in the 16 px box, giving an offset of 4.
        context.drawCenteredString(client.font, text, tx + w / 2, ty + (h - 8) / 2, 0xFFFFFF)
        context.pose().popPose()
    }

    fun render(context: GuiGraphics) {
        // Coordinates are cleared before any early return, so stale positions from an earlier
        // frame cannot catch clicks; inButton rejects x below 0.
        nightVisionButtonX = -1
        nightVisionButtonY = -1
        possessButtonX = -1
        possessButtonY = -1
        broadcastButtonX = -1
        broadcastButtonY = -1
        if (!active) return
        val client = Minecraft.getInstance()
        if (client.player == null || client.options.hideGui || client.screen != null) return
        // Without exit key text nothing is drawn, and the buttons stay unclickable for this frame.
        val keyName = CobbleMarketClient.peekExitKeyText() ?: return
        val centerX = context.guiWidth() / 2
        val hintY = context.guiHeight() - BOTTOM_OFFSET
        // 自左向右一排：夜视 → 附身 → 广播。
        if (!altUnlocked) {
            context.drawCenteredString(
                client.font,
                Component.translatable("cobblemarket.peek.exit_hint", keyName),
                centerX,
                hintY,
                0xFFFFFF,
            )
        }
        val altHint = Component.translatable(
            if (altUnlocked) "cobblemarket.peek.alt_release_hint" else "cobblemarket.peek.alt_unlock_hint",
        )
        // With the current constants, barH = 20 + 12 = 32, contentW = 3·20 + 2·4 = 68, and barW =
        // max(56, 80) = 80.
        val barH = BTN_SIZE + BAR_PAD_V * 2
        val contentW = BTN_SIZE + BTN_GAP + BTN_SIZE + BTN_GAP + BTN_SIZE
        val barW = maxOf(BAR_MIN_W, contentW + 12)
        // The bar starts 9 + 6 = 15 px below the hint line.
        val barY = hintY + 9 + BAR_PAD_V
        val barX = centerX - barW / 2
        val textW = client.font.width(altHint)
        // The Alt hint is right-aligned 6 px left of the bar and vertically centred on it.
        context.drawString(client.font, altHint, barX - 6 - textW, barY + (barH - 8) / 2, 0xAAAAAA)
        drawNineSlice(
            context, DIALOG_BACKGROUND_TEXTURE, barX, barY, barW, barH,
            0, 40,
        )
        val rowY = barY + (barH - BTN_SIZE) / 2
        // The three buttons are centred inside the bar; with barW 80 this is barX + 6.
        var cursorX = barX + (barW - contentW) / 2
        // 夜视（左，原版药水图标；开启时用按下状态底图）
        val nvX = cursorX
        nightVisionButtonX = nvX
        nightVisionButtonY = rowY
        val nvHovered = altUnlocked && isOverButton(client, nvX, rowY)
        // State 2 is used while night vision is on, regardless of hover; hover only counts while
        // Alt has freed the mouse.
        val nvState = if (nightVisionOn) 2 else if (nvHovered) 1 else 0
        drawNineSlice(
            context, BUTTON_TEXTURE, nvX, rowY, BTN_SIZE, BTN_SIZE,
            nvState, 120,
        )
        // (20 - 16) / 2 = 2 px inset on each side centres the icon.
        val iconPad = (BTN_SIZE - ICON_SIZE) / 2
        context.blit(NIGHT_VISION_ICON, nvX + iconPad, rowY + iconPad, 0f, 0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE)
        cursorX += BTN_SIZE + BTN_GAP
        // 附身（中）
        val psX = cursorX
        possessButtonX = psX
        possessButtonY = rowY
        val psHovered = altUnlocked && isOverButton(client, psX, rowY)
        drawNineSlice(
            context, BUTTON_TEXTURE, psX, rowY, BTN_SIZE, BTN_SIZE, if (psHovered) 1 else 0, 120,
        )
        val psPad = (BTN_SIZE - ICON_SIZE) / 2
        val psIx = psX + psPad
        val psIy = rowY + psPad
        context.pose().pushPose()
        context.pose().translate(psIx.toDouble(), psIy.toDouble(), 0.0)
        // A scale of 16/48, that is 1/3, draws the 48 px bitmap at 16 px; translating first keeps
        // the icon's origin at the inset corner.
        context.pose().scale(ICON_SIZE.toFloat() / POSSESS_TEX, ICON_SIZE.toFloat() / POSSESS_TEX, 1f)
        context.blit(POSSESS_ICON, 0, 0, 0f, 0f, POSSESS_TEX, POSSESS_TEX, POSSESS_TEX, POSSESS_TEX)
        context.pose().popPose()
        cursorX += BTN_SIZE + BTN_GAP
        // 广播观察者（右）
        val bdX = cursorX
        broadcastButtonX = bdX
        broadcastButtonY = rowY
        val bdHovered = altUnlocked && isOverButton(client, bdX, rowY)
        drawNineSlice(
            context, BUTTON_TEXTURE, bdX, rowY, BTN_SIZE, BTN_SIZE, if (bdHovered) 1 else 0, 120,
        )
        // This reuses the possess button's padding, which has the same value.
        val bdIx = bdX + psPad
        val bdIy = rowY + psPad
        context.pose().pushPose()
        context.pose().translate(bdIx.toDouble(), bdIy.toDouble(), 0.0)
        context.pose().scale(ICON_SIZE.toFloat() / BROADCAST_TEX, ICON_SIZE.toFloat() / BROADCAST_TEX, 1f)
        context.blit(BROADCAST_ICON, 0, 0, 0f, 0f, BROADCAST_TEX, BROADCAST_TEX, BROADCAST_TEX, BROADCAST_TEX)
        context.pose().popPose()
        if (altUnlocked) {
            // Hover flags are already false unless Alt is held, and the first match wins. The tip
            // is centred on the bar centre, not on the hovered button.
            val tipKey = when {
                nvHovered -> "cobblemarket.peek.button.night_vision"
                psHovered -> "cobblemarket.peek.button.possess"
                bdHovered -> "cobblemarket.peek.button.broadcast"
                else -> null
            }
            if (tipKey != null) {
                drawButtonTip(context, client, tipKey, centerX, rowY)
            }
        }
    }

    /**
     * 每帧轮询左右 Alt 键：按下时释放鼠标，松开时重新锁定鼠标。
     */
    fun tickAlt(client: Minecraft) {
        // Leaving any of these states clears the flag without calling grabMouse here; the active
        // setter re-grabs the mouse when peek ends.
        if (!active || client.screen != null || client.options.hideGui) {
            altUnlocked = false
            return
        }
        val window = client.window.window
        // The raw key state is polled instead of waiting for key events, and either Alt key
        // counts.
        val nowDown = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT) ||
            InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_ALT)
        if (nowDown && !altUnlocked) {
            altUnlocked = true
            client.mouseHandler.releaseMouse()
        } else if (!nowDown && altUnlocked) {
            altUnlocked = false
            client.mouseHandler.grabMouse()
        }
    }

    /**
     * 窥视中且 Alt 已解锁时，鼠标点击由 HUD 处理。
     */
    fun shouldCaptureMouse(): Boolean = active && altUnlocked

    /**
     * Returns true for every event while capturing, including releases and non-left buttons, so
     * all such events are consumed; false lets normal handling proceed.
     */
    fun handleMouseClick(mouseX: Double, mouseY: Double, button: Int, action: Int): Boolean {
        if (!shouldCaptureMouse()) return false
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) {
            when {
                // Hit tests use the corners from the last render, and the first button that
                // matches wins.
                inButton(mouseX, mouseY, nightVisionButtonX, nightVisionButtonY) -> {
                    playButtonClickSound()
                    // The flag is toggled locally and the new value is sent, so server and HUD
                    // stay in step only if the request is applied.
                    nightVisionOn = !nightVisionOn
                    sendToServer(SetPeekNightVisionPayload(nightVisionOn))
                }
                inButton(mouseX, mouseY, possessButtonX, possessButtonY) -> possessTarget(Minecraft.getInstance())
                inButton(mouseX, mouseY, broadcastButtonX, broadcastButtonY) -> {
                    playButtonClickSound()
                    sendToServer(BroadcastPeekInvitePayload())
                }
            }
        }
        return true
    }

    /**
     * The hit box is half-open, so x + BTN_SIZE is already outside; x < 0 marks a button that was
     * not drawn.
     */
    private fun inButton(mouseX: Double, mouseY: Double, x: Int, y: Int): Boolean =
        x >= 0 && mouseX >= x && mouseX < x + BTN_SIZE && mouseY >= y && mouseY < y + BTN_SIZE

    /** 镜头已在目标身上时不再请求附身。 */
    private fun possessTarget(client: Minecraft) {
        // Without a target, or when the camera already follows the target, nothing is sent and no
        // click sound plays.
        val target = targetUuid ?: return
        if (client.cameraEntity?.uuid == target) return
        playButtonClickSound()
        sendToServer(PossessPeekTargetPayload())
    }

    /** 当前帧按钮是否被鼠标悬浮（用于高亮反馈）。 */
    private fun isOverButton(client: Minecraft, x: Int, y: Int): Boolean {
        // Converts the raw window cursor position to GUI coordinates. Example: a screenWidth of
        // 1920 with guiScaledWidth 480 maps xpos 960 to 240.
        val mx = client.mouseHandler.xpos() * client.window.guiScaledWidth / client.window.screenWidth
        val my = client.mouseHandler.ypos() * client.window.guiScaledHeight / client.window.screenHeight
        return mx >= x && mx < x + BTN_SIZE && my >= y && my < y + BTN_SIZE
    }
}
