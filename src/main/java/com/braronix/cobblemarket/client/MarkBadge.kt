/*
 * Draws a white count label over an icon's top-right corner.
 */
package com.braronix.cobblemarket.client

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component

/** 在条目图标右上角绘制数量角标（数量不足 2 时不画，超过 99 显示 99+）。 */
fun drawMarkCountBadge(context: GuiGraphics, textRenderer: Font, count: Int, iconX: Int, iconY: Int, iconSize: Int) {
    if (count < 2) return
    val label = if (count > 99) "99+" else count.toString()
    val textW = textRenderer.width(label)
    // Right-aligns the label so it ends 2 px past the icon's right edge and sits 3 px above its
    // top; e.g. iconX 10, size 16 and text width 12 give x 16.
    context.drawString(textRenderer, Component.literal(label), iconX + iconSize - textW + 2, iconY - 3, 0xFFFFFF)
}
