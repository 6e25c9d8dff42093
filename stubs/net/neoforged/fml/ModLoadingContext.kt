// Stand-in for NeoForge's ModLoadingContext and ModContainer: the mod being loaded and its mod event bus.
package net.neoforged.fml

import net.neoforged.bus.api.IEventBus

class ModContainer(val eventBus: IEventBus?)

class ModLoadingContext private constructor() {
    /** The stand-in host loads this mod alone, so its container is the active one throughout. */
    val activeContainer = ModContainer(IEventBus())

    companion object {
        private val context = ModLoadingContext()

        @JvmStatic fun get(): ModLoadingContext = context
    }
}
