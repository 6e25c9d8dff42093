// Stand-in for the NeoForge client events the mod listens to: client ticks, the HUD drawn each frame, key mapping
// registration, joining and leaving a world, an open screen's layout, drawing and input, raw mouse buttons and name tags.
// The stand-in host and the stand-in game classes post them on the game bus.
package net.neoforged.neoforge.client.event

import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent
import net.neoforged.neoforge.common.util.TriState

sealed class ClientTickEvent : Event() {
    class Pre : ClientTickEvent()
    class Post : ClientTickEvent()
}

/** The HUD: posted each frame after the world, before any open screen draws. */
sealed class RenderGuiEvent(val guiGraphics: GuiGraphics, val partialTick: Float) : Event() {
    class Post(guiGraphics: GuiGraphics, partialTick: Float) : RenderGuiEvent(guiGraphics, partialTick)
}

class RegisterKeyMappingsEvent : Event() {
    val registered = mutableListOf<KeyMapping>()
    fun register(mapping: KeyMapping) { registered += mapping }
}

sealed class ClientPlayerNetworkEvent : Event() {
    class LoggingIn : ClientPlayerNetworkEvent()
    class LoggingOut : ClientPlayerNetworkEvent()
}

/** An open screen's events: laid out, drawn, and the pointer and keys it gets. Cancelling a `Pre` skips the game's action. */
sealed class ScreenEvent(val screen: Screen) : Event() {
    /** Posted as the screen lays out: after its width and height are set, before its own `init()`. */
    sealed class Init(screen: Screen) : ScreenEvent(screen) {
        class Pre(screen: Screen) : Init(screen)
        class Post(screen: Screen) : Init(screen)
    }

    sealed class Render(screen: Screen, val guiGraphics: GuiGraphics, val mouseX: Int, val mouseY: Int, val partialTick: Float) : ScreenEvent(screen) {
        /** Cancelled: the screen is not drawn by the game (a listener drew it). */
        class Pre(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) :
            Render(screen, guiGraphics, mouseX, mouseY, partialTick), ICancellableEvent { override var isCanceled = false }
        class Post(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) : Render(screen, guiGraphics, mouseX, mouseY, partialTick)
    }

    sealed class MouseButtonPressed(screen: Screen, val mouseX: Double, val mouseY: Double, val button: Int) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, button: Int) : MouseButtonPressed(screen, mouseX, mouseY, button), ICancellableEvent { override var isCanceled = false }
    }

    sealed class MouseButtonReleased(screen: Screen, val mouseX: Double, val mouseY: Double, val button: Int) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, button: Int) : MouseButtonReleased(screen, mouseX, mouseY, button), ICancellableEvent { override var isCanceled = false }
    }

    sealed class MouseDragged(screen: Screen, val mouseX: Double, val mouseY: Double, val mouseButton: Int, val dragX: Double, val dragY: Double) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, mouseButton: Int, dragX: Double, dragY: Double) :
            MouseDragged(screen, mouseX, mouseY, mouseButton, dragX, dragY), ICancellableEvent { override var isCanceled = false }
    }

    sealed class MouseScrolled(screen: Screen, val mouseX: Double, val mouseY: Double, val scrollDeltaX: Double, val scrollDeltaY: Double) : ScreenEvent(screen) {
        class Pre(screen: Screen, mouseX: Double, mouseY: Double, scrollDeltaX: Double, scrollDeltaY: Double) :
            MouseScrolled(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY), ICancellableEvent { override var isCanceled = false }
    }

    sealed class KeyPressed(screen: Screen, val keyCode: Int, val scanCode: Int, val modifiers: Int) : ScreenEvent(screen) {
        class Pre(screen: Screen, keyCode: Int, scanCode: Int, modifiers: Int) : KeyPressed(screen, keyCode, scanCode, modifiers), ICancellableEvent { override var isCanceled = false }
    }
}

/** Raw input, before the game or a screen sees it. */
sealed class InputEvent : Event() {
    /** A mouse button pressed or released (GLFW button and action); cancelled, the game ignores it. */
    sealed class MouseButton(val button: Int, val action: Int, val modifiers: Int) : InputEvent() {
        class Pre(button: Int, action: Int, modifiers: Int) : MouseButton(button, action, modifiers), ICancellableEvent { override var isCanceled = false }
    }
}

/** Asks whether an entity's name tag is drawn above it; [canRender] FALSE hides it, TRUE shows it, DEFAULT lets the game decide. */
class RenderNameTagEvent(val entity: Entity, val content: Component) : Event() {
    var canRender = TriState.DEFAULT
}
