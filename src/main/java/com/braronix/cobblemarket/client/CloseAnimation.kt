package com.braronix.cobblemarket.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/** Leaving a market screen: its own close animation when it has one and animations are on, else straight away. */
object CloseAnimation {
    /** Goes to [target] (null closes). */
    fun start(target: Screen?) {
        val mc = Minecraft.getInstance()
        val current = mc.screen
        if (current is CustomCloseAnimationScreen && ClientConfig.marketAnimation && !current.isCustomCloseActive() &&
            current.startCustomClose(target)
        ) {
            playCloseSound()
            return
        }
        mc.setScreen(target)
    }

    fun playCloseSound() = playUiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 0.25f)
}
