// Stand-in for the NeoForge client events the mod listens to: client ticks, the HUD drawn each frame, key mapping
// registration and leaving a world. The stand-in host posts them on the game bus.
package net.neoforged.neoforge.client.event

import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.GuiGraphics
import net.neoforged.bus.api.Event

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
    class LoggingOut : ClientPlayerNetworkEvent()
}
