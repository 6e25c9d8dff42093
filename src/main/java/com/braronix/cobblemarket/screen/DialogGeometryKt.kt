/*
 * Draws a dialog's nine-slice background over the whole DialogGeometry rectangle, then its title
 * in gold, centered horizontally near the top.
 */
@file:JvmName("DialogGeometryKt")

package com.braronix.cobblemarket.screen

import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component

fun drawDialogFrame(
    context: GuiGraphics,
    g: DialogGeometry,
    title: Component,
    textRenderer: Font,
) {
    drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, g.x, g.y, g.w, g.h, 0, 40)
    context.drawCenteredString(
        textRenderer,
        title.copy().withStyle(ChatFormatting.GOLD),
        g.x + g.w / 2,
        g.y + 14,
        0xFFFFFF,
    )
}
