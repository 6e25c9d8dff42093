package com.braronix.cobblemarket.screen

import net.minecraft.client.gui.components.Button
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/** A menu button with a square icon ([iconTexSize] px in its texture, drawn [iconDisplaySize] px) left of its text. */
class TextureButton(
    x: Int, y: Int, w: Int, h: Int, text: Component, action: Button.OnPress,
    iconLeft: ResourceLocation?, iconTexSize: Int = 24, iconDisplaySize: Int = 12, tooltip: Component? = null,
) : NineSliceButton(
    x, y, w, h, text, action,
    iconLeft = iconLeft, iconTexW = iconTexSize, iconTexH = iconTexSize,
    iconScale = iconDisplaySize.toFloat() / iconTexSize, tooltip = tooltip,
)
