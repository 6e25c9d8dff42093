package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.drawItemWithBar
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/**
 * The market's button: a nine-slice background ([texture], frames normal / hovered / selected when the
 * sheet is [alpha] = 120 tall, one frame when it is 40), its message centred, an optional icon (a
 * texture or an item) left of the text, and a tooltip. Dimmed buttons draw greyed.
 */
open class NineSliceButton(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    message: Component,
    onPress: OnPress,
    var texture: ResourceLocation = BUTTON_TEXTURE,
    /** The height of the background sheet: 120 for three frames, 40 for one. */
    var alpha: Int = 120,
    var iconLeft: ResourceLocation? = null,
    var iconTexW: Int = 48,
    var iconTexH: Int = 48,
    var iconScale: Float = 0.25f,
    tooltip: Component? = null,
    /** The gap between the icon and the text, in icon texture pixels (scaled by [iconScale]); 2 px when unset. */
    var iconGapDp: Int? = null,
    /** Space kept free above and below the icon inside the button. */
    var insetT: Int = 0,
    var insetB: Int = 0,
) : Button(x, y, width, height, message, onPress) {
    private var dimmedFlag = false
    private var selectedFlag = false
    private var textColor = 0xFFFFFF
    var iconStack: ItemStack? = null
    /** A second icon drawn right of [iconLeft], at its size (e.g. both gender marks). */
    var iconLeft2: ResourceLocation? = null
    var iconStackSize: Int = 16

    init {
        if (tooltip != null) setTooltip(Tooltip.create(tooltip))
    }

    var dimmed: Boolean
        get() = dimmedFlag
        @JvmName("assignDimmed") set(value) { dimmedFlag = value }

    var isDimmed: Boolean
        @JvmName("readDimmed") get() = dimmedFlag
        @JvmName("assignIsDimmed") set(value) { dimmedFlag = value }

    fun setDimmed(value: Boolean) { dimmedFlag = value }

    var selectedVisual: Boolean
        get() = selectedFlag
        @JvmName("assignSelectedVisual") set(value) { selectedFlag = value }

    fun setSelectedVisual(value: Boolean) { selectedFlag = value }

    fun setTextColor(color: Int) { textColor = color }

    private var clipRect: IntArray? = null

    /** Draws (and takes clicks) only inside [rect] = x1, y1, x2, y2; null lifts the clip. */
    fun setClipRect(rect: IntArray?) { clipRect = rect }

    override fun isMouseOver(mouseX: Double, mouseY: Double): Boolean {
        val r = clipRect
        if (r != null && (mouseX < r[0] || mouseY < r[1] || mouseX >= r[2] || mouseY >= r[3])) return false
        return super.isMouseOver(mouseX, mouseY)
    }

    override fun renderWidget(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val frame = when {
            alpha <= 40 -> 0
            selectedFlag -> 2
            isHovered && active && !dimmedFlag -> 1
            else -> 0
        }
        clipRect?.let { graphics.enableScissor(it[0], it[1], it[2], it[3]) }
        if (dimmedFlag || !active) graphics.setColor(0.6f, 0.6f, 0.6f, 1f)
        drawNineSlice(graphics, texture, x, y, width, height, frame, alpha)
        val font = Minecraft.getInstance().font
        val text = message
        val textW = font.width(text)
        var iconW = 0
        val gap = iconGapDp?.let { (it * iconScale).toInt() } ?: 2
        val stack = iconStack
        val icons = listOfNotNull(iconLeft, iconLeft2)
        if (stack != null && !stack.isEmpty) iconW = iconStackSize + 2
        else if (icons.isNotEmpty()) iconW = icons.size * (iconTexW * iconScale).toInt() + (icons.size - 1) * gap + if (textW > 0) gap else 0
        var left = x + (width - textW - iconW) / 2
        if (stack != null && !stack.isEmpty) {
            val pose = graphics.pose()
            pose.pushPose()
            pose.translate(left.toFloat(), (y + (height - iconStackSize) / 2).toFloat(), 0f)
            pose.scale(iconStackSize / 16f, iconStackSize / 16f, 1f)
            drawItemWithBar(graphics, stack, 0, 0)
            pose.popPose()
        } else {
            icons.forEachIndexed { i, icon ->
                val pose = graphics.pose()
                pose.pushPose()
                pose.translate(left + i * ((iconTexW * iconScale).toInt() + gap).toFloat(), y + insetT + (height - insetT - insetB - iconTexH * iconScale) / 2f, 0f)
                pose.scale(iconScale, iconScale, 1f)
                graphics.blit(icon, 0, 0, 0f, 0f, iconTexW, iconTexH, iconTexW, iconTexH)
                pose.popPose()
            }
        }
        left += iconW
        if (textW > 0) graphics.drawString(font, text, left, y + (height - 8) / 2, if (dimmedFlag || !active) 0xA0A0A0 else textColor)
        graphics.setColor(1f, 1f, 1f, 1f)
        if (clipRect != null) graphics.disableScissor()
    }
}
