/*
 * Sees every typed character at the start of keyboard handling. While the chat screen is open, it
 * offers the character to ChatPhotoTip and stops normal handling when the tip reports that it
 * consumed the character.
 */
package com.braronix.cobblemarket.mixin.client;

import com.braronix.cobblemarket.client.ChatPhotoTip;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes characters typed in the chat screen to {@link ChatPhotoTip}; cancels those it consumes. */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardMixin {

    @Inject(method = "charTyped(JII)V", at = @At("HEAD"), cancellable = true)
    private void cobblemarket$chatTipChar(long window, int codepoint, int modifiers, CallbackInfo ci) {
        if (!(Minecraft.getInstance().screen instanceof ChatScreen)) return;
        // Code points above 0xFFFF do not fit in one char, so they are left to normal handling
        // rather than being truncated.
        if (codepoint < 0 || codepoint > 0xFFFF) return;
        if (ChatPhotoTip.INSTANCE.handleChar((char) codepoint)) ci.cancel();
    }
}
