package com.braronix.cobblemarket.screen

import net.minecraft.network.chat.Component

/** 维度提示框中的一行：文本、是否带图标、颜色 */
data class TipLine(val text: Component, val icon: Boolean, val color: Int)
