package com.braronix.cobblemarket.client

/**
 * 全屏 GUI 共用的调色板
 */
object GuiColors {
    /** 行间分隔线(不透明实色) */
    val DIVIDER = 0xFF990425.toInt()
}
