package com.braronix.cobblemarket.client

import net.minecraft.client.gui.screens.Screen

/**
 * 带自定义关闭动画的界面。
 */
interface CustomCloseAnimationScreen {

    /**
     * 当前是否正在执行自定义关闭动画。
     */
    fun isCustomCloseActive(): Boolean

    /**
     * 启动自定义关闭动画；[target] 为关闭后要切换到的界面（可为 null）。
     * 返回是否启动了自定义关闭。
     */
    fun startCustomClose(target: Screen?): Boolean
}
