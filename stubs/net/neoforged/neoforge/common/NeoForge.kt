// Stand-in for NeoForge's game event bus holder.
package net.neoforged.neoforge.common

import net.neoforged.bus.api.IEventBus

object NeoForge {
    @JvmField val EVENT_BUS = IEventBus()
}
