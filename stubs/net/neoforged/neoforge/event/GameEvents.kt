// Stand-in for the NeoForge game events the mod listens to: server life cycle and ticks, player
// join, leave and death, and using an entity. The stand-in host posts them.
package net.neoforged.neoforge.event

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.packs.resources.ResourceManager
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent

class ServerStartingEvent(val server: MinecraftServer) : Event()
class ServerStoppingEvent(val server: MinecraftServer) : Event()
class ServerTickEvent(val server: MinecraftServer) : Event()

/** The server's data packs were loaded: as the server starts, and again on each reload. */
class ServerDataReloadEvent(val server: MinecraftServer, val resourceManager: ResourceManager) : Event()
class PlayerLoggedInEvent(val entity: ServerPlayer) : Event()
class PlayerLoggedOutEvent(val entity: ServerPlayer) : Event()
class LivingDeathEvent(val entity: Entity) : Event()

/** A player uses (right-clicks) an entity with the main hand. */
class EntityInteractEvent(val entity: ServerPlayer, val target: Entity) : Event(), ICancellableEvent {
    override var isCanceled = false
}
