// Stand-in for the loader's Mixin transformer, which the host does not run: the stand-in game classes call here at
// the injection points of the mod's mixins, and this runs the mixin's own injector method (on a plain instance of the
// mixin class, since nothing is merged into the game class). Only the injections that the host's jobs reach are here.
package net.neoforged.launcher

import com.braronix.cobblemarket.mixin.client.KeyboardMixin
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

object StandInMixins {
    private class Keyboard : KeyboardMixin()

    private val keyboard = Keyboard()

    /** KeyboardMixin's injector at the head of `KeyboardHandler.charTyped(JII)V`; true when it cancelled the call. */
    @JvmStatic
    fun charTypedHead(window: Long, codepoint: Int, modifiers: Int): Boolean {
        val injector = KeyboardMixin::class.java.declaredMethods.single { m ->
            m.getAnnotation(Inject::class.java)?.method?.any { it.startsWith("charTyped(JII)V") } == true
        }
        injector.isAccessible = true
        val callback = CallbackInfo("charTyped", true)
        injector.invoke(keyboard, window, codepoint, modifiers, callback)
        return callback.isCancelled
    }
}
